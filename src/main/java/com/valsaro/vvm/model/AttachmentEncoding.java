/*
 * Converts attachment encodings between the enum, the integer stored in each row and the
 * transfer-encoding name. Both lookups fall back to a constant instead of throwing, so unexpected
 * input never stops an attachment from being read or classified.
 */
package com.valsaro.vvm.model;

/**
 * Content transfer encoding of a stored attachment, kept as an integer in attachments.content_encoding.
 * {@link #value} is the stored integer and {@link #stringValue} the encoding name used on the wire
 * (NMS payload parts); NONE has no name, since its content is stored as it is.
 */
public enum AttachmentEncoding {

    BASE64(0, "base64"),
    UNKNOWN(1, "unknown"),
    NONE(2, null);

    public final int value;
    public final String stringValue;

    AttachmentEncoding(int value, String stringValue) {
        this.value = value;
        this.stringValue = stringValue;
    }

    /**
     * Maps a stored integer back to its encoding. Values that were never stored give UNKNOWN.
     */
    public static AttachmentEncoding valueOf(int value) {
        // Scans the three constants in declaration order: a stored 2 gives NONE, while 7 or -1
        // matches no constant and falls through to UNKNOWN.
        for (AttachmentEncoding encoding : values()) {
            if (encoding.value == value) {
                return encoding;
            }
        }
        return UNKNOWN;
    }

    /**
     * Maps a Content-Transfer-Encoding name (any case) to an encoding: "base64" gives BASE64, a
     * missing name or an identity encoding (7bit, 8bit, binary) gives NONE, anything else UNKNOWN.
     */
    public static AttachmentEncoding valueOfString(String encoding) {
        if (encoding == null) {
            return NONE;
        }
        // Trimming lets " Base64 " match BASE64, and a blank header becomes empty and counts as
        // NONE.
        String name = encoding.trim();
        if (name.length() == 0 || name.equalsIgnoreCase("7bit") || name.equalsIgnoreCase("8bit")
                || name.equalsIgnoreCase("binary") || name.equalsIgnoreCase("none")) {
            return NONE;
        }
        if (name.equalsIgnoreCase(BASE64.stringValue)) {
            return BASE64;
        }
        return UNKNOWN;
    }
}
