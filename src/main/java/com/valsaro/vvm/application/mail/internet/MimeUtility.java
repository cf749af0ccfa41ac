/*
 * Reads and writes MIME header values and part bodies. getHeaderParameter, built on unfold and a
 * quote-aware split at ';', is the base for the charset, transfer-encoding and disposition lookups
 * here. Bodies are read by wrapping the raw stream in a decoder for their
 * Content-Transfer-Encoding. collectParts walks nested multiparts and attached messages depth
 * first, sorting each leaf into the viewables or attachments list the caller passes in. All
 * methods are static and keep no state.
 */
package com.valsaro.vvm.application.mail.internet;

import android.text.TextUtils;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Multipart;
import com.valsaro.vvm.application.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

/**
 * Helpers for MIME header values (RFC 2045, 2047, 2231) and for walking the parts of a message.
 */
public class MimeUtility {

    private static final String TAG = "MimeUtility";

    private static final Pattern PATTERN_CR_OR_LF = Pattern.compile("\r|\n");

    /**
     * Replaces each line break of a folded header value (CRLF followed by white space) with
     * nothing, as RFC 2822 2.2.3 describes.
     */
    public static String unfold(String s) {
        if (s == null) {
            return null;
        }
        // Every CR and every LF is removed on its own, and the white space after a break stays, so
        // "a;\r\n filename=x" becomes "a; filename=x".
        return PATTERN_CR_OR_LF.matcher(s).replaceAll("");
    }

    /**
     * Decodes RFC 2047 encoded words ("=?UTF-8?B?...?="); other text is returned as it is.
     * Null gives null.
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        // With DecodeMonitor.SILENT, problems in malformed encoded words are not reported.
        return DecoderUtil.decodeEncodedWords(s, DecodeMonitor.SILENT);
    }

    public static String unfoldAndDecode(String s) {
        return decode(unfold(s));
    }

    /**
     * Encodes a header value as RFC 2047 encoded words when it holds characters that need it.
     */
    public static String foldAndEncode(String s) {
        if (s == null) {
            return null;
        }
        return EncoderUtil.encodeIfNecessary(s, EncoderUtil.Usage.TEXT_TOKEN, 0);
    }

    /**
     * Returns a parameter of a header value such as Content-Type or Content-Disposition. A null
     * name returns the value before the first ';' (for example the MIME type). Parameter names
     * compare ignoring case, and quotes around the value are removed. For
     * {@code attachment; filename="a.amr"} and "filename" this returns "a.amr".
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        // Unfolds first, so a parameter continued on the next header line is still found and no CR
        // or LF ends up in the returned value.
        header = unfold(header);
        String[] parts = splitParameters(header);
        if (name == null) {
            // splitParameters always returns at least one element, so parts[0] exists even for an
            // empty header, which gives "".
            return parts[0].trim();
        }
        String lowerName = name.toLowerCase(Locale.US);
        // Starts at 1 because element 0 is the main value, never a parameter.
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            // Skips pieces with no '=' or with nothing before it, such as an empty piece after a
            // trailing ';'.
            if (eq <= 0) {
                continue;
            }
            String parameterName = part.substring(0, eq).trim().toLowerCase(Locale.US);
            // When a name appears twice, the first one wins.
            if (parameterName.equals(lowerName)) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    // Removes one pair of surrounding quotes and turns each \" back into a plain
                    // quote; a value quoted on one side only keeps its quote.
                    value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Splits a header value at the ';' characters that are not inside quotes.
     */
    private static String[] splitParameters(String header) {
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            // A quote preceded by a backslash does not toggle the quoted state, so in
            // filename="a\";b" the ';' still counts as inside quotes.
            if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            // For attachment; filename="a;b.amr" this yields "attachment" and the filename piece,
            // keeping the quoted ';' inside it.
            if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last piece is added even when empty, so "text/plain;" gives two elements, the second
        // one "".
        parts.add(current.toString());
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * True when the MIME type matches the pattern, which may use '*' as a wildcard
     * ("audio/*"). Both are compared ignoring case.
     */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        Pattern p = Pattern.compile(Pattern.quote(matchAgainst).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        return p.matcher(mimeType).matches();
    }

    public static boolean mimeTypeMatches(String mimeType, String[] matchAgainst) {
        // An empty array matches nothing and gives false.
        for (String matchType : matchAgainst) {
            if (mimeTypeMatches(mimeType, matchType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a text part's body as a string in the charset of its Content-Type (UTF-8 when none
     * is named). Returns null when the part has no body or is not text.
     */
    public static String getTextFromPart(Part part) {
        try {
            // A null part or a part without a body returns null without reading anything.
            if (part != null && part.getBody() != null) {
                InputStream in = part.getBody().getInputStream();
                String mimeType = part.getMimeType();
                if (in != null && mimeType != null && mimeTypeMatches(mimeType, "text/*")) {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        IOUtils.copy(in, out);
                        String charset = getHeaderParameter(part.getContentType(), "charset");
                        // A missing charset parameter and an empty one both fall back to UTF-8.
                        if (TextUtils.isEmpty(charset)) {
                            charset = "UTF-8";
                        }
                        try {
                            return new String(out.toByteArray(), charset);
                        } catch (java.io.UnsupportedEncodingException e) {
                            // A charset Java does not support is decoded as UTF-8 instead of
                            // failing.
                            return new String(out.toByteArray(), "UTF-8");
                        }
                    } finally {
                        // Closes the body's stream whether copying worked or threw.
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged and end in the null return below, so callers see the same
            // result as for a non-text part.
            VVMLog.e(TAG, "Unable to read text part", e);
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Unable to read text part", e);
        }
        return null;
    }

    /**
     * Wraps the stream so it yields the decoded content of the given Content-Transfer-Encoding
     * (base64 or quoted-printable); other encodings are read as they are.
     */
    public static InputStream getInputStreamForContentTransferEncoding(InputStream in, String contentTransferEncoding) {
        if (contentTransferEncoding != null) {
            // Drops any parameters and trims, so " Base64 " still selects the base64 decoder.
            String encoding = getHeaderParameter(contentTransferEncoding, null);
            if ("quoted-printable".equalsIgnoreCase(encoding)) {
                return new QuotedPrintableInputStream(in);
            } else if ("base64".equalsIgnoreCase(encoding)) {
                return new Base64InputStream(in);
            }
        }
        return in;
    }

    /**
     * Reads an encoded body into a temporary file body holding the decoded content.
     */
    public static Body decodeBody(InputStream in, String contentTransferEncoding) throws IOException {
        InputStream decoded = getInputStreamForContentTransferEncoding(in, contentTransferEncoding);
        BinaryTempFileBody tempBody = new BinaryTempFileBody();
        OutputStream out = tempBody.getOutputStream();
        try {
            IOUtils.copy(decoded, out);
        } finally {
            // Closing the file's output stream in finally ends the write even when copying fails;
            // the input stream is not closed here.
            out.close();
        }
        return tempBody;
    }

    /**
     * Sorts the leaf parts of a message into viewables (inline text/plain and text/html that are
     * not attachments) and attachments (everything else, such as the voicemail audio, a fax image
     * or a transcription sent as an attachment). A part counts as an attachment when its
     * disposition is "attachment", or when it names a file and is not "inline". A text part whose
     * content is not loaded yet is listed with the attachments, so the caller fetches it; once
     * loaded it is a viewable.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables, ArrayList<Part> attachments)
            throws MessagingException {
        String disposition = part.getDisposition();
        String dispositionType = null;
        String dispositionFilename = null;
        if (disposition != null) {
            // For attachment; filename="msg.amr", dispositionType is "attachment" and
            // dispositionFilename is "msg.amr".
            dispositionType = getHeaderParameter(disposition, null);
            dispositionFilename = getHeaderParameter(disposition, "filename");
        }
        // For example, "attachment" alone is an attachment, "inline; filename=a.txt" is not, and a
        // part with no disposition at all is not, so a plain text part without that header stays a
        // viewable.
        boolean attachment = "attachment".equalsIgnoreCase(dispositionType)
                || (dispositionFilename != null && !"inline".equalsIgnoreCase(dispositionType));

        Body body = part.getBody();
        // The attachment flag is not used for containers; a multipart or attached message is
        // always opened and its own parts are sorted.
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0, count = multipart.getCount(); i < count; i++) {
                collectParts(multipart.getBodyPart(i), viewables, attachments);
            }
        } else if (body instanceof Message) {
            // An attached message is walked as a Part, so its text parts join the same viewables
            // list as those of the outer message.
            collectParts((Message) body, viewables, attachments);
        } else if (!attachment && body != null && (mimeTypeMatches(part.getMimeType(), "text/plain")
                || mimeTypeMatches(part.getMimeType(), "text/html"))) {
            // Reached only for a text/plain or text/html part that is not an attachment and has a
            // body.
            viewables.add(part);
        } else {
            // Everything else lands here, including parts whose body is null because it is not
            // fetched yet.
            attachments.add(part);
        }
    }
}
