/*
 * Mutable holder for unread and new message counts, both starting at zero.
 */
package com.valsaro.vvm.application.nms;

public class MessageCounters {
    public int unreadCount = 0;
    public int newCount = 0;
}
