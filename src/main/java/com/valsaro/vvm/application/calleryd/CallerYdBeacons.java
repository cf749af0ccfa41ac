/*
 * Constants for beacon reporting: five event IDs from 0x100 to 0x104, followed by status codes
 * grouped per event, each group starting at 0x00. Status values repeat across groups, so a code
 * only has meaning together with the event ID sent alongside it.
 */
package com.valsaro.vvm.application.calleryd;

public final class CallerYdBeacons {

    public static final int WELCOME_PAGE_EVENT_ID = 0x100;
    public static final int WHATS_NEW_PAGE_EVENT_ID = 0x101;
    public static final int SETTINGS_TOGGLE_EVENT_ID = 0x102;
    public static final int INBOX_WELCOME_MESSAGE_EVENT_ID = 0x104;
    /**
     * Declared last but numbered between SETTINGS_TOGGLE_EVENT_ID and
     * INBOX_WELCOME_MESSAGE_EVENT_ID.
     */
    public static final int ECI_SUPPORT_CLICKED_EVENT_ID = 0x103;

    //Welcome Page Beacons
    public static final int WPE_WELCOME_PAGE_SHOWN = 0x00;

    //Whats New Page Beacons
    public static final int WNPE_ECI_ENABLED = 0x00;
    public static final int WNPE_ECI_NOT_ENABLED = 0x01;
    public static final int WNPE_FROM_NOTIFICATION = 0x02;
    public static final int WNPE_ENABLE_CLICKED = 0x03;
    public static final int WNPE_MAYBE_LATER_CLICKED = 0x04;

    //Settings Toggle Beacons
    public static final int ESC_GENERAL_STATUS = 0x00;
    /**
     * Shares 0x00 with ESC_GENERAL_STATUS within the same group.
     */
    public static final int STE_DISABLED = 0x00;
    public static final int STE_R_U_SURE_NO_CLICKED = 0x01;
    public static final int STE_R_U_SURE_YES_CLICKED = 0x02;
    public static final int STE_ATTEMPT_TURN_TO_ENABLED = 0x03;
    public static final int STE_ECI_SETTINGS_CLICKED = 0x04;

    //Inbox Welcome Message Beacons
    public static final int IWME_OPENED = 0x00;
    public static final int IWME_ENABLE_NOW_CLICKED = 0x01;
}
