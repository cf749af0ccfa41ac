/*
 * Static helper that flattens transcription text into one paragraph by turning each line break,
 * with the blanks around it, into a single space.
 */
package com.valsaro.vvm.application;

/**
 * Text helpers for message transcriptions.
 */
public final class MessageTextUtil {

    private MessageTextUtil() {
    }

    /**
     * Replaces every run of line breaks (CR LF, LF or CR), together with the blanks around it, with a
     * single space, so a transcription reads as one paragraph. Leading and trailing blanks are dropped.
     *
     * @param text the text, may be null
     * @return the text without line breaks, or null when text is null
     */
    public static String removeNewLineSigns(String text) {
        if (text == null) {
            return null;
        }
        // Example: "Hi \r\n\r\n  there\n" gives "Hi there": the whole middle run is one match, and
        // trim() drops the space left by the final break.
        return text.replaceAll("[ \\t]*[\\r\\n]\\s*", " ").trim();
    }
}
