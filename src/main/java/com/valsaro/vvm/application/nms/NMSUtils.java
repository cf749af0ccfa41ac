/*
 * Helpers that translate between NMS server values and local mail data. It maps the two fixed
 * folder names to their server folder ids and back, strips flags from a comma-separated flag
 * string, and cuts the domain off a sender address. It also parses server dates in two formats and
 * formats dates as UTC strings that the first parser accepts again.
 */
package com.valsaro.vvm.application.nms;

import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.MessagingException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class NMSUtils {

    /**
     * Package-private set of MIME types accepted for attachments; lookups are exact and
     * case-sensitive.
     */
    static final Set<String> ACCEPTED_ATTACHMENT_TYPES = new HashSet<String>(Arrays.asList(
            "audio/amr",
            "text/plain",
            "image/tiff",
            "image/pdf",
            "application/pdf"
    ));

    public static final String AUDIO_AMR = "audio/amr";

    // Fixed NMS folder ids by folder name
    private static final Map<String, String> FOLDER_IDS = MapBuilder
            .of("INBOX", "27a29814-dd8f-43ee-b768-19af98bf1d07")
            .and("Greetings", "c1a7c823-fdd1-4857-8d44-b315444d2a83")
            .<String, String>immutable();

    /**
     * If the flag's text is followed by a comma, every "flag," is removed; otherwise every bare
     * occurrence is. For example, removing SEEN from "SEEN,DELETED" gives "DELETED". A null string
     * stays null.
     */
    public static String removeFlag(Flag flag, String flags) {
        if (flags == null) {
            return null;
        }
        if (flags.contains(flag.toString() + ",")) {
            return flags.replace(flag.toString() + ",", "");
        } else {
            return flags.replace(flag.toString(), "");
        }
    }

    public static String getNMSFolderId(String folder) {
        return FOLDER_IDS.get(folder);
    }

    /**
     * Keeps the part before the first '@', so "12345@host" becomes "12345"; text without '@' comes
     * back unchanged, and null becomes "".
     */
    public static String getSenderPhoneNumber(String sender) {
        if (sender == null) {
            return "";
        }

        int atIndex = sender.indexOf('@');
        if (atIndex != -1) {
            sender = sender.substring(0, atIndex);
        }

        return sender;
    }


    /**
     * Matches by substring, so a full resource URL that contains a folder id resolves to that
     * folder's name; null means no known id was found. parentFolder must not be null.
     */
    public static String getFolderNameFromUrl(String parentFolder) {
        for (Map.Entry<String, String> folder : FOLDER_IDS.entrySet()) {
            if (parentFolder.contains(folder.getValue())) {
                return folder.getKey();
            }
        }

        return null;
    }

    public static Date stringToDate(final String isoDateTime) throws MessagingException {
        String nmsDateFormatString = isoDateTime;
        // Dates are either of the form yyyy-MM-dd'T'HH:mm:ss'Z' or dd-MMM-yyyy HH:mm:ss +[0-9]{4}
        nmsDateFormatString = nmsDateFormatString.replaceAll("Z$", "+0000");
        SimpleDateFormat nmsFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            Date date = nmsFormatter.parse(nmsDateFormatString);
            return date;
        } catch (ParseException e){
            //ignore
        }

        // Fall back to the dd-MMM-yyyy format
        return stringToDateProdFormat(nmsDateFormatString);
    }

    /**
     * Parses the day-month-name-year form with an English month abbreviation and a numeric offset;
     * on failure it throws MessagingException wrapping the ParseException.
     */
    public static Date stringToDateProdFormat(final String isoDateTime) throws MessagingException {
        String pattern = "dd-MMM-yyyy HH:mm:ss Z";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        try {
            Date date = format.parse(isoDateTime);
            return date;
        } catch (ParseException e) {
            throw new MessagingException("Unable to parse NMS datetime", e);
        }
    }

    /**
     * Always formats in UTC, and the Z pattern writes "+0000" rather than a literal 'Z';
     * stringToDate reads this form back on its first attempt. Null gives null.
     */
    public static String dateToString(Date date) {
        if (date == null)
            return null;
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String dateString;

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        dateString = formatter.format(date);

        return dateString;

    }


}
