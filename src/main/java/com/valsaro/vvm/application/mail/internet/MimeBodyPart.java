/*
 * Represents one MIME part inside a multipart: an ordered MimeHeader of fields, a Body, and a size
 * that callers set. The header readers take the first field of a name and unfold it, falling back
 * to a default when the field is absent. setBody links a multipart body back to this part and
 * copies the multipart's Content-Type into it. writeTo emits the header, a blank line and then
 * whatever the body writes, all on the caller's stream. A second header set holds extra name/value
 * pairs that writeTo never emits.
 */
package com.valsaro.vvm.application.mail.internet;

import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.BodyPart;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Multipart;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

/**
 * A MIME body part: its header fields and its body. The body of a leaf part holds the decoded
 * content and writes it base64 encoded, so such parts carry "Content-Transfer-Encoding: base64".
 */
public class MimeBodyPart extends BodyPart {

    /**
     * Matches an optional '<' at the start and an optional '>' at the end, so "<part1>" and
     * "part1" both come out as "part1".
     */
    private static final Pattern REMOVE_ANGLE_BRACKETS = Pattern.compile("^<?|>?$");

    protected MimeHeader mHeader = new MimeHeader();

    /**
     * Local-only extras, created on the first non-null setExtendedHeader and left out of writeTo.
     */
    protected MimeHeader mExtendedHeader;

    protected Body mBody;

    /**
     * Holds only what setSize stored; nothing here measures the body, so the value stays 0 unless
     * it is set.
     */
    protected int mSize;

    public MimeBodyPart() throws MessagingException {
        this(null);
    }

    public MimeBodyPart(Body body) throws MessagingException {
        this(body, null);
    }

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        // The type is set before the body, so a multipart body's own Content-Type replaces the one
        // passed here.
        if (mimeType != null) {
            setHeader(MimeHeader.HEADER_CONTENT_TYPE, mimeType);
        }
        setBody(body);
    }

    protected String getFirstHeader(String name) throws MessagingException {
        return mHeader.getFirstHeader(name);
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        mHeader.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return mHeader.getHeader(name);
    }

    public void removeHeader(String name) throws MessagingException {
        mHeader.removeHeader(name);
    }

    @Override
    public Body getBody() throws MessagingException {
        return mBody;
    }

    /**
     * Sets the body. A multipart body also sets this part's Content-Type to the multipart's.
     */
    @Override
    public void setBody(Body body) throws MessagingException {
        this.mBody = body;
        if (body instanceof Multipart) {
            Multipart multipart = ((Multipart) body);
            multipart.setParent(this);
            setHeader(MimeHeader.HEADER_CONTENT_TYPE, multipart.getContentType());
        }
    }

    /**
     * The Content-Type field, "text/plain" when the part has none.
     */
    @Override
    public String getContentType() throws MessagingException {
        String contentType = getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        if (contentType == null) {
            return "text/plain";
        }
        return MimeUtility.unfold(contentType);
    }

    @Override
    public String getDisposition() throws MessagingException {
        String contentDisposition = getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION);
        if (contentDisposition == null) {
            return null;
        }
        return MimeUtility.unfold(contentDisposition);
    }

    /**
     * The Content-ID without its angle brackets, or null.
     */
    @Override
    public String getContentId() throws MessagingException {
        String contentId = getFirstHeader(MimeHeader.HEADER_CONTENT_ID);
        if (contentId == null) {
            return null;
        }
        // The value is unfolded and trimmed before the brackets come off, so a field read as "
        // <part1> " still gives "part1".
        return REMOVE_ANGLE_BRACKETS.matcher(MimeUtility.unfold(contentId).trim()).replaceAll("");
    }

    @Override
    public String getMimeType() throws MessagingException {
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }

    public void setSize(int size) {
        this.mSize = size;
    }

    @Override
    public int getSize() throws MessagingException {
        return mSize;
    }

    /**
     * Writes the header fields, an empty line and the body.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 1024);
        // The header writes straight to out and flushes its own writer. The blank line goes
        // through this writer and is flushed before the body writes to out, which keeps the bytes
        // in order.
        mHeader.writeTo(out);
        writer.write("\r\n");
        writer.flush();
        if (mBody != null) {
            mBody.writeTo(out);
        }
    }

    @Override
    public void setExtendedHeader(String name, String value) throws MessagingException {
        if (value == null) {
            if (mExtendedHeader != null) {
                mExtendedHeader.removeHeader(name);
            }
            return;
        }
        if (mExtendedHeader == null) {
            mExtendedHeader = new MimeHeader();
        }
        // Line breaks are removed so each value stays on one line; for example "a\r\nb" is stored
        // as "ab".
        mExtendedHeader.setHeader(name, MimeMessage.END_OF_LINE.matcher(value).replaceAll(""));
    }

    @Override
    public String getExtendedHeader(String name) throws MessagingException {
        if (mExtendedHeader == null) {
            return null;
        }
        return mExtendedHeader.getFirstHeader(name);
    }
}
