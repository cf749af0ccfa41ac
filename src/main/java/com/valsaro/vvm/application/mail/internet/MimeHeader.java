/*
 * Keeps a part's header fields as an ordered list of name/value pairs, allowing duplicate names.
 * Lookups and removals compare names ignoring case and return values in insertion order, and
 * setHeader is a removal followed by one add. Writing turns the list into CRLF-terminated lines,
 * skipping fields marked local-only, and puts them on the caller's stream without closing it.
 */
package com.valsaro.vvm.application.mail.internet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The header fields of a MIME message or body part, in their order. Values are kept as they
 * were set or parsed (possibly folded); readers unfold and decode them.
 */
public class MimeHeader {

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_CONTENT_ID = "Content-ID";

    /**
     * Where a store keeps the location of a part's content (for IMAP the part number), so the
     * part can be fetched later. Kept locally only, never written out.
     */
    public static final String HEADER_ANDROID_ATTACHMENT_STORE_DATA = "X-Android-Attachment-StoreData";

    /** Fields that are never written out. */
    private static final String[] WRITE_OMIT_FIELDS = {
        HEADER_ANDROID_ATTACHMENT_STORE_DATA
    };

    /**
     * Kept in insertion order, which is also the order in which fields are written and in which
     * getHeader returns them.
     */
    protected final ArrayList<Field> mFields = new ArrayList<Field>();

    public void clear() {
        mFields.clear();
    }

    public boolean isEmpty() {
        return mFields.isEmpty();
    }

    /**
     * @return the first value of this field (name compared ignoring case), or null
     */
    public String getFirstHeader(String name) {
        String[] header = getHeader(name);
        if (header == null) {
            return null;
        }
        // The earliest field of the name, since getHeader keeps list order.
        return header[0];
    }

    public void addHeader(String name, String value) {
        mFields.add(new Field(name, value));
    }

    /**
     * Replaces every field of this name with one field. A null value only removes them.
     */
    public void setHeader(String name, String value) {
        // A null name removes nothing, because equalsIgnoreCase(null) is false, and then adds
        // nothing either.
        removeHeader(name);
        if (name != null && value != null) {
            addHeader(name, value);
        }
    }

    /**
     * @return all values of this field in order, or null when there are none
     */
    public String[] getHeader(String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (Field field : mFields) {
            if (field.name.equalsIgnoreCase(name)) {
                values.add(field.value);
            }
        }
        if (values.size() == 0) {
            return null;
        }
        return values.toArray(new String[values.size()]);
    }

    public void removeHeader(String name) {
        for (Iterator<Field> it = mFields.iterator(); it.hasNext();) {
            if (it.next().name.equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /**
     * The fields as "Name: value" lines ending with CRLF, leaving out the local-only ones, or
     * null when none is written.
     */
    public String writeToString() {
        StringBuilder builder = new StringBuilder();
        for (Field field : mFields) {
            if (!isWriteOmitField(field.name)) {
                builder.append(field.name).append(": ").append(field.value).append("\r\n");
            }
        }
        // Example: a Content-Type field plus a store-data field gives only "Content-Type:
        // ...\r\n". With only the store-data field present, the result is null.
        return builder.length() == 0 ? null : builder.toString();
    }

    public void writeTo(OutputStream out) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 1024);
        String fields = writeToString();
        if (fields != null) {
            writer.write(fields);
        }
        // Flushed, not closed, so the bytes reach out before the caller writes the blank line and
        // body, and out stays open.
        writer.flush();
    }

    private static boolean isWriteOmitField(String name) {
        for (String omit : WRITE_OMIT_FIELDS) {
            if (omit.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Debug text such as "[Content-Type=text/plain]", built from Field.toString.
        return mFields.toString();
    }

    /**
     * One header field.
     */
    static class Field {
        final String name;
        final String value;

        Field(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
