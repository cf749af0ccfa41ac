/*
 * Represents a whole mail message: an ordered MimeHeader, a Body, and cached parsed forms of From,
 * To, CC, BCC and Date. Parsing feeds the input to mime4j with bare LF turned into CRLF. A
 * MimeMessageBuilder turns the parser's events into a tree of messages, multiparts and body parts
 * with decoded leaf bodies. Readers parse header fields lazily and keep the result until setHeader
 * on the same name clears it, so every header change must go through setHeader to keep the caches
 * right. writeTo serialises the header, a blank line and the body; a separate extended header set
 * is kept locally and never written.
 */
package com.valsaro.vvm.application.mail.internet;

import com.valsaro.vvm.application.mail.Address;
import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.BodyPart;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Multipart;
import com.valsaro.vvm.application.mail.Part;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;

/**
 * An implementation of Message that stores all of its metadata in RFC 822 and
 * RFC 2045 style headers.
 */
public class MimeMessage extends Message {

    /**
     * Matches CRLF or a bare LF. It strips line breaks from extended values and splits extended
     * header text into lines.
     */
    static final Pattern END_OF_LINE = Pattern.compile("\r?\n");

    /** Header of the length of a voice message in seconds (RFC 3803), on the message or its audio part. */
    private static final String[] DURATION_HEADERS = { "Content-Duration", "X-Content-Duration" };

    /** Formats tried, in order, when reading the Date field. */
    private static final String[] DATE_FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm:ss z",
    };

    protected MimeHeader mHeader = new MimeHeader();

    /**
     * Local-only name/value pairs, null until a value is first set. writeTo never emits them;
     * getExtendedHeaders and setExtendedHeaders move them as CRLF-separated text.
     */
    protected MimeHeader mExtendedHeader;

    /**
     * Parsed From addresses, filled lazily by getFrom and cleared by setHeader for From or Sender.
     */
    protected Address[] mFrom;
    protected Address[] mTo;
    protected Address[] mCc;
    protected Address[] mBcc;

    /**
     * Cache of the parsed Date field; null means not yet parsed, or not parseable.
     */
    protected Date mSentDate;

    /** The content; not kept in exports. */
    protected transient Body mBody;

    /**
     * Set only through setSize; nothing here computes it.
     */
    protected int mSize;

    public MimeMessage() {
    }

    /**
     * Parse the given InputStream using Apache Mime4J to build a MimeMessage.
     */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        parse(in);
    }

    /**
     * Reads header fields and body from an RFC 822 stream, replacing what this message held.
     * Leaf bodies are decoded into temporary file bodies.
     */
    protected void parse(InputStream in) throws IOException, MessagingException {
        // Old state is cleared first so that caches from a previous parse cannot outlive the new
        // header fields.
        mHeader.clear();
        mFrom = null;
        mTo = null;
        mCc = null;
        mBcc = null;
        mSentDate = null;
        mBody = null;

        // A value of -1 lifts mime4j's limits on line length, header length and field count, so
        // long or numerous header fields do not abort the parse.
        MimeConfig config = new MimeConfig.Builder()
                .setMaxLineLen(-1)
                .setMaxHeaderLen(-1)
                .setMaxHeaderCount(-1)
                .build();
        MimeStreamParser parser = new MimeStreamParser(config);
        // The builder is an inner class, so its first startMessage pushes this message as the root
        // of the tree.
        parser.setContentHandler(new MimeMessageBuilder());
        try {
            parser.parse(new EOLConvertingInputStream(in));
        } catch (MimeException me) {
            throw new MessagingException(me.getMessage(), me);
        }
    }

    /**
     * The sent date from the Date field, or null when it is missing or cannot be read.
     */
    @Override
    public Date getSentDate() throws MessagingException {
        // Parsed once and cached. A missing or unreadable Date leaves the cache null, so each call
        // tries again.
        if (mSentDate == null) {
            String date = getFirstHeader("Date");
            if (date != null) {
                date = MimeUtility.unfold(date).trim();
                // drop a trailing comment such as "(UTC)"
                date = date.replaceAll("\\s*\\(.*\\)\\s*$", "");
                for (String format : DATE_FORMATS) {
                    try {
                        // Formats are tried in order and the first that parses wins. Locale.US
                        // makes day and month names match the English forms in mail headers. If
                        // none parses, mSentDate stays null.
                        mSentDate = new SimpleDateFormat(format, Locale.US).parse(date);
                        break;
                    } catch (ParseException e) {
                        // try the next format
                    }
                }
            }
        }
        return mSentDate;
    }

    public void setSentDate(Date sentDate) throws MessagingException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // setHeader clears mSentDate, so the field is assigned only afterwards; a null date
        // removes the Date field.
        setHeader("Date", sentDate == null ? null : dateFormat.format(sentDate));
        this.mSentDate = sentDate;
    }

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

    @Override
    public String getContentId() throws MessagingException {
        String contentId = getFirstHeader(MimeHeader.HEADER_CONTENT_ID);
        if (contentId == null) {
            return null;
        }
        return MimeUtility.unfold(contentId).trim().replaceAll("^<|>$", "");
    }

    @Override
    public String getMimeType() throws MessagingException {
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }

    @Override
    public int getSize() throws MessagingException {
        return mSize;
    }

    public void setSize(int size) {
        this.mSize = size;
    }

    /**
     * Returns a list of the given recipient type from this message. If no addresses are
     * found the method returns an empty array.
     */
    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        // Each type is parsed from its first field once and cached; setHeader or setRecipients for
        // the same name clears or replaces the cache.
        if (type == RecipientType.TO) {
            if (mTo == null) {
                mTo = Address.parse(MimeUtility.unfold(getFirstHeader("To")));
            }
            return mTo;
        } else if (type == RecipientType.CC) {
            if (mCc == null) {
                mCc = Address.parse(MimeUtility.unfold(getFirstHeader("CC")));
            }
            return mCc;
        } else if (type == RecipientType.BCC) {
            if (mBcc == null) {
                mBcc = Address.parse(MimeUtility.unfold(getFirstHeader("BCC")));
            }
            return mBcc;
        } else {
            throw new MessagingException("Unrecognized recipient type.");
        }
    }

    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        final String name;
        if (type == RecipientType.TO) {
            name = "To";
        } else if (type == RecipientType.CC) {
            name = "CC";
        } else if (type == RecipientType.BCC) {
            name = "BCC";
        } else {
            throw new MessagingException("Unrecognized recipient type.");
        }
        // An empty array removes the field just as null does.
        if (addresses == null || addresses.length == 0) {
            removeHeader(name);
        } else {
            setHeader(name, Address.toString(addresses));
        }
        // Assigned after the header write, because setHeader has just cleared this cache. With
        // null the cache stays cleared and the next read parses the now missing field; with an
        // empty array the next read returns that array without parsing.
        if (type == RecipientType.TO) {
            mTo = addresses;
        } else if (type == RecipientType.CC) {
            mCc = addresses;
        } else {
            mBcc = addresses;
        }
    }

    public void setRecipient(RecipientType type, Address address) throws MessagingException {
        setRecipients(type, address == null ? null : new Address[] { address });
    }

    /**
     * Returns the unfolded, decoded value of the Subject header.
     */
    @Override
    public String getSubject() throws MessagingException {
        return MimeUtility.unfoldAndDecode(getFirstHeader("Subject"));
    }

    @Override
    public void setSubject(String subject) throws MessagingException {
        setHeader("Subject", MimeUtility.foldAndEncode(subject));
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        if (mFrom == null) {
            String list = MimeUtility.unfold(getFirstHeader("From"));
            // A missing or empty From falls back to the Sender field.
            if (list == null || list.length() == 0) {
                list = MimeUtility.unfold(getFirstHeader("Sender"));
            }
            mFrom = Address.parse(list);
        }
        return mFrom;
    }

    public void setFrom(Address from) throws MessagingException {
        if (from != null) {
            // setHeader clears mFrom, so the cache is set only after it.
            setHeader("From", from.toString());
            this.mFrom = new Address[] { from };
        } else {
            this.mFrom = null;
            removeHeader("From");
        }
    }

    /**
     * The Message-ID field as it is, angle brackets included, or null when the message has none.
     */
    public String getMessageId() throws MessagingException {
        String messageId = getFirstHeader("Message-ID");
        return messageId == null ? null : MimeUtility.unfold(messageId).trim();
    }

    public void setMessageId(String messageId) throws MessagingException {
        setHeader("Message-ID", messageId);
    }

    /**
     * A new unique Message-ID for a message made on this device.
     */
    public static String generateMessageId() {
        // A random UUID makes each id unique without a counter; the angle brackets match the form
        // getMessageId returns.
        return "<" + UUID.randomUUID().toString() + "@vvm.local>";
    }

    /**
     * The length of the voice message in seconds, from a Content-Duration field of the message or
     * of one of its parts; 0 when none is present or readable.
     */
    @Override
    public int getMessageLength() throws MessagingException {
        Integer duration = findDuration(this);
        return duration == null ? 0 : duration;
    }

    private static Integer findDuration(Part part) throws MessagingException {
        // The part's own fields come first, Content-Duration before X-Content-Duration, and only
        // the first value of each is read. A value that is not an integer, such as "12s", is
        // skipped and the next name is tried, while " 12 " gives 12.
        for (String name : DURATION_HEADERS) {
            String[] values = part.getHeader(name);
            if (values != null) {
                try {
                    return Integer.parseInt(MimeUtility.unfold(values[0]).trim());
                } catch (NumberFormatException e) {
                    // not a number, look further
                }
            }
        }
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            // Parts are searched depth first in order, and the first readable duration wins; only
            // multipart bodies are descended into.
            for (int i = 0; i < multipart.getCount(); i++) {
                Integer duration = findDuration(multipart.getBodyPart(i));
                if (duration != null) {
                    return duration;
                }
            }
        }
        return null;
    }

    @Override
    public Body getBody() throws MessagingException {
        return mBody;
    }

    /**
     * Sets the body. A multipart body also sets the message's Content-Type to the multipart's and
     * marks it as a MIME 1.0 message.
     */
    @Override
    public void setBody(Body body) throws MessagingException {
        this.mBody = body;
        if (body instanceof Multipart) {
            Multipart multipart = ((Multipart) body);
            multipart.setParent(this);
            setHeader(MimeHeader.HEADER_CONTENT_TYPE, multipart.getContentType());
            setHeader("MIME-Version", "1.0");
        }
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
        // the parsed forms of these fields are read again from the new value
        if ("From".equalsIgnoreCase(name) || "Sender".equalsIgnoreCase(name)) {
            mFrom = null;
        } else if ("To".equalsIgnoreCase(name)) {
            mTo = null;
        } else if ("CC".equalsIgnoreCase(name)) {
            mCc = null;
        } else if ("BCC".equalsIgnoreCase(name)) {
            mBcc = null;
        } else if ("Date".equalsIgnoreCase(name)) {
            mSentDate = null;
        }
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return mHeader.getHeader(name);
    }

    public void removeHeader(String name) throws MessagingException {
        // Goes through setHeader so the cached parsed form of the field is cleared as well;
        // MimeHeader.setHeader with a null value only removes.
        setHeader(name, null);
    }

    /**
     * Set extended header
     *
     * @param name Extended header name
     * @param value header value - flattened by removing CR-NL if any; remove header if value is
     *            null
     */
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
        // Line breaks are stripped so each value stays on one line when the set is written as
        // CRLF-separated text.
        mExtendedHeader.setHeader(name, END_OF_LINE.matcher(value).replaceAll(""));
    }

    /**
     * Get extended header
     *
     * @param name Extended header name
     * @return header value - null if header does not exist
     */
    @Override
    public String getExtendedHeader(String name) throws MessagingException {
        if (mExtendedHeader == null) {
            return null;
        }
        return mExtendedHeader.getFirstHeader(name);
    }

    /**
     * Set entire extended headers from String
     *
     * @param headers Extended header and its value - "CR-NL-separated pairs
     *            if null or empty, remove entire extended headers
     */
    public void setExtendedHeaders(String headers) throws MessagingException {
        if (headers == null || headers.length() == 0) {
            mExtendedHeader = null;
        } else {
            mExtendedHeader = new MimeHeader();
            // Each line splits at its first colon only, so "a: b:c" gives name "a" and value
            // "b:c". A repeated name keeps its last value, and a line without a colon, including
            // an empty line between others, throws. Pattern.split drops trailing empty strings, so
            // text ending in CRLF, as getExtendedHeaders returns it, reads back unchanged.
            for (String header : END_OF_LINE.split(headers)) {
                String[] tokens = header.split(":", 2);
                if (tokens.length != 2) {
                    throw new MessagingException("Illegal extended headers: " + headers);
                }
                mExtendedHeader.setHeader(tokens[0].trim(), tokens[1].trim());
            }
        }
    }

    /**
     * Get entire extended headers as String
     *
     * @return "CR-NL-separated extended headers - null if extended header does not exist
     */
    public String getExtendedHeaders() {
        if (mExtendedHeader != null) {
            // Also null when the set exists but is empty, because writeToString returns null then.
            return mExtendedHeader.writeToString();
        }
        return null;
    }

    /**
     * Write message header and body to output stream
     *
     * @param out Output steam to write message header and body.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 1024);
        // Header bytes go straight to out and are flushed by MimeHeader.writeTo. The blank line is
        // flushed before the body writes to out, so the three pieces stay in order; out itself is
        // never closed here.
        mHeader.writeTo(out);
        writer.write("\r\n");
        writer.flush();
        if (mBody != null) {
            mBody.writeTo(out);
        }
    }

    /**
     * A message has no content stream of its own; read its body instead.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        return null;
    }

    /**
     * Builds the message structure from the parser's events.
     */
    class MimeMessageBuilder implements ContentHandler {
        /**
         * Holds the path from the root message to the part being built. Messages and body parts
         * take headers and bodies, and multiparts take new body parts. Each start event pushes and
         * each end event pops.
         */
        private final Stack<Object> stack = new Stack<Object>();

        public MimeMessageBuilder() {
        }

        private void expect(Class<?> c) {
            // Guards the event order: an event that arrives with the wrong kind of object on top
            // fails with IllegalStateException.
            if (!c.isInstance(stack.peek())) {
                throw new IllegalStateException("Internal stack error: " + "Expected '"
                        + c.getName() + "' found '" + stack.peek().getClass().getName() + "'");
            }
        }

        @Override
        public void startMessage() throws MimeException {
            // Only the first message is the root; any later one is an embedded message that
            // becomes the body of the part on top.
            if (stack.isEmpty()) {
                stack.push(MimeMessage.this);
            } else {
                expect(Part.class);
                try {
                    MimeMessage m = new MimeMessage();
                    ((Part) stack.peek()).setBody(m);
                    stack.push(m);
                } catch (MessagingException me) {
                    throw new MimeException(me);
                }
            }
        }

        @Override
        public void endMessage() throws MimeException {
            expect(MimeMessage.class);
            stack.pop();
        }

        @Override
        public void startHeader() throws MimeException {
            expect(Part.class);
        }

        @Override
        public void field(Field field) throws MimeException {
            expect(Part.class);
            try {
                ((Part) stack.peek()).addHeader(field.getName(), field.getBody());
            } catch (MessagingException me) {
                throw new MimeException(me);
            }
        }

        @Override
        public void endHeader() throws MimeException {
            expect(Part.class);
        }

        @Override
        public void startMultipart(BodyDescriptor bd) throws MimeException {
            expect(Part.class);

            // The multipart is built from the part's Content-Type, and setBody on a MimeBodyPart
            // or MimeMessage then writes the multipart's type back into that part.
            Part e = (Part) stack.peek();
            try {
                MimeMultipart multiPart = new MimeMultipart(e.getContentType());
                e.setBody(multiPart);
                stack.push(multiPart);
            } catch (MessagingException me) {
                throw new MimeException(me);
            }
        }

        @Override
        public void body(BodyDescriptor bd, InputStream in) throws MimeException, IOException {
            expect(Part.class);
            // Decoded using the transfer encoding the parser reports for this part; the resulting
            // body replaces any body set before.
            Body body = MimeUtility.decodeBody(in, bd.getTransferEncoding());
            try {
                ((Part) stack.peek()).setBody(body);
            } catch (MessagingException me) {
                throw new MimeException(me);
            }
        }

        @Override
        public void endMultipart() throws MimeException {
            // No type check here; the top is expected to be the multipart that startMultipart
            // pushed.
            stack.pop();
        }

        @Override
        public void startBodyPart() throws MimeException {
            // A new part is added to the multipart on top and then becomes the top itself, so the
            // fields and body that follow land on it.
            expect(MimeMultipart.class);

            try {
                MimeBodyPart bodyPart = new MimeBodyPart();
                ((MimeMultipart) stack.peek()).addBodyPart(bodyPart);
                stack.push(bodyPart);
            } catch (MessagingException me) {
                throw new MimeException(me);
            }
        }

        @Override
        public void endBodyPart() throws MimeException {
            expect(BodyPart.class);
            stack.pop();
        }

        @Override
        public void epilogue(InputStream is) throws MimeException, IOException {
            expect(MimeMultipart.class);
            // the epilogue is not kept
            IOUtils.toByteArray(is);
        }

        @Override
        public void preamble(InputStream is) throws MimeException, IOException {
            expect(MimeMultipart.class);
            // Read as US-ASCII text, since a preamble is plain text before the first boundary.
            String preamble = IOUtils.toString(is, "US-ASCII");
            try {
                ((MimeMultipart) stack.peek()).setPreamble(preamble);
            } catch (MessagingException me) {
                throw new MimeException(me);
            }
        }

        @Override
        public void raw(InputStream is) throws MimeException, IOException {
            // parse never switches the parser to raw mode, so this event is not expected.
            throw new UnsupportedOperationException("Not supported");
        }
    }

    /**
     * Turns bare LF line ends into CRLF, as the parser expects.
     */
    static class EOLConvertingInputStream extends java.io.FilterInputStream {
        /**
         * A '\n' still to be returned after the '\r' inserted in front of it; -1 when there is
         * none.
         */
        private int mPending = -1;
        /**
         * The last byte returned, so an LF that already follows a CR is not doubled.
         */
        private int mLast = -1;

        EOLConvertingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b;
            if (mPending != -1) {
                b = mPending;
                mPending = -1;
            } else {
                b = in.read();
                // Example: input "a\nb" comes out as "a\r\nb", because the LF is held in mPending
                // and a CR is returned first. Input "a\r\nb" passes through unchanged.
                if (b == '\n' && mLast != '\r') {
                    mPending = '\n';
                    b = '\r';
                }
            }
            mLast = b;
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            int count = 0;
            while (count < length) {
                int b = read();
                if (b == -1) {
                    // Returns the bytes read before end of stream, and -1 only when none were
                    // read.
                    return count == 0 ? -1 : count;
                }
                buffer[offset + count++] = (byte) b;
                // Stops once the underlying stream has nothing ready and no LF is pending, so a
                // read returns what is available instead of blocking for a full buffer. A pending
                // LF is delivered in the same call whenever room remains.
                if (mPending == -1 && in.available() <= 0) {
                    break;
                }
            }
            return count;
        }

        @Override
        public boolean markSupported() {
            // Mark and reset are not offered, since mPending and mLast could not be restored.
            return false;
        }
    }
}
