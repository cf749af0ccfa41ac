/*
 * Holds the parts of a multipart body and writes them out. Each part follows a "--boundary" line,
 * and the body ends with "--boundary--". A new body gets a random boundary and the type
 * multipart/mixed. A parsed body takes its boundary from the given Content-Type and fails without
 * one. The boundary must be set before setSubType builds the Content-Type from it.
 */
package com.valsaro.vvm.application.mail.internet;

import com.valsaro.vvm.application.mail.BodyPart;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Multipart;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Random;

/**
 * A multipart body (RFC 2046): body parts separated by a boundary line.
 */
public class MimeMultipart extends Multipart {

    /**
     * Text written before the first boundary line, or null for none; a non-null value is followed
     * by a CRLF.
     */
    protected String mPreamble;

    protected String mBoundary;

    /**
     * A new multipart/mixed body with a fresh boundary.
     */
    public MimeMultipart() throws MessagingException {
        // Comes before setSubType, which puts mBoundary into the Content-Type; in the other order
        // the header would read boundary="null".
        mBoundary = generateBoundary();
        setSubType("mixed");
    }

    /**
     * A multipart body for a parsed Content-Type, which must name its boundary.
     */
    public MimeMultipart(String contentType) throws MessagingException {
        this.mContentType = contentType;
        mBoundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        if (mBoundary == null) {
            throw new MessagingException("MultiPart does not contain boundary: " + contentType);
        }
    }

    /**
     * Four dashes, then 30 random base-36 digits, upper-cased, for 34 characters drawn from 0-9
     * and A-Z after the dashes.
     */
    public String generateBoundary() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        sb.append("----");
        for (int i = 0; i < 30; i++) {
            sb.append(Integer.toString(random.nextInt(36), 36));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    public void setPreamble(String preamble) throws MessagingException {
        this.mPreamble = preamble;
    }

    public void setSubType(String subType) throws MessagingException {
        mContentType = String.format("multipart/%s; boundary=\"%s\"", subType, mBoundary);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 1024);

        if (mPreamble != null) {
            writer.write(mPreamble + "\r\n");
        }

        for (int i = 0, count = mParts.size(); i < count; i++) {
            BodyPart bodyPart = mParts.get(i);
            writer.write("--" + mBoundary + "\r\n");
            // Flushes the boundary line out of the writer's buffer before the part writes straight
            // to out, so the bytes reach the stream in order.
            writer.flush();
            bodyPart.writeTo(out);
            // This CRLF stays buffered and goes out with the next boundary line; the final flush
            // sends the last one together with the closing delimiter.
            writer.write("\r\n");
        }

        writer.write("--" + mBoundary + "--\r\n");
        writer.flush();
    }

    /**
     * A multipart has no content stream of its own; read its parts instead.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        return null;
    }
}
