/*
 * Constants shared across the app: content URIs for the voicemail provider, the current and legacy
 * attachment providers and the sync status provider. The Inbox and Usermessages URIs are built by
 * appending a path to the voicemail provider URI. A list of home-network PLMN codes and the
 * supported language codes complete the set.
 */
package com.gardeza.service.vvm;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public interface VVMConstants {
    
    public static final Uri VVM_CONTENT_PROVIDER_CONTENT_URI = Uri.parse
        ("content://com.gardeza.service.vvm.voicemailprovider");
    
    public static final Uri LEGACY_ATTACHMENT_PROVIDER_CONTENT_URI = Uri.parse
        ("content://com.oz.mobile.android.voicemail.attachmentprovider");
    
    public static final Uri ATTACHMENT_PROVIDER_CONTENT_URI = Uri.parse
        ("content://com.gardeza.service.vvm.attachmentprovider");
    
    public static final Uri SYNC_STATUS_PROVIDER_URI = Uri.parse
            ("content://com.gardeza.service.vvm.syncstatusprovider");
    
    public static final Uri MESSAGE_URI = Uri.withAppendedPath
        (VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
    
    public static final Uri USER_GROUP_URI = Uri.withAppendedPath
        (VVM_CONTENT_PROVIDER_CONTENT_URI, "Usermessages");
    
    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException even though the field itself is final.
     */
    public static final List<String> HOME_NETWORK_PLMN_NUMBERS = Arrays.asList
       (     "310160",
             "310200",
             "310210",
             "310220",
             "310230",
             "310240",
             "310250",
             "310260",
             "310270",
             "310310",
             "310490",
             "310660",
             "310800",
             "311660");
    
    /**
     * Utility.getEnumValue parses these names case-sensitively: "ES" gives ES, while "es" gives
     * null.
     */
    public enum VVMLanguages {
        EN,
        ES;
    }
}
