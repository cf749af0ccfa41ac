/*
 * Parses by recursive descent over a one-byte lookahead kept in mPeeked. readResponse decides from
 * the first byte whether a line is a continuation, an untagged response or a tagged response. It
 * then either reads a status line with its bracketed code and text, or hands the rest of the line
 * to readTokens. readTokens nests into lists and reads quoted strings, literals and atoms.
 * Literals can hold CRLF, so one response may span several physical lines and ends only at a line
 * break outside any literal or list. A parser holds lookahead from its stream, so it is used only
 * with that stream.
 */
package com.valsaro.vvm.application.mail.store;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads IMAP4rev1 server responses (RFC 3501) from a stream.
 *
 * Each response becomes an {@link ImapResponse}: a list of tokens where atoms and quoted strings
 * are Strings, NIL is null, literals are byte arrays and parenthesized lists are Lists. Atoms keep
 * bracketed sections whole ("BODY[HEADER.FIELDS (DATE)]"). Status responses (OK, NO, BAD, BYE,
 * PREAUTH) also carry their response code and text.
 */
class ImapResponseParser {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** One server response. */
    static class ImapResponse extends ArrayList<Object> {
        /** The tag of a tagged response, null for untagged ones. */
        String mTag;
        /** True for a continuation request ("+ ..."). */
        boolean mContinuation;
        /** OK, NO, BAD, BYE or PREAUTH for a status response, else null. */
        String mStatus;
        /** The response code inside the brackets of a status response ("APPENDUID 3 7"), or null. */
        String mCode;
        /** The human readable text of a status or continuation response. */
        String mText;

        boolean isTagged() {
            return mTag != null;
        }

        boolean isOk() {
            return "OK".equals(mStatus);
        }

        /** The token at index as a String (literals decoded as UTF-8), or null. */
        String getString(int index) {
            // An index past the end gives null, as do lists and NIL.
            return index < size() ? asString(get(index)) : null;
        }

        /** Whether token index is the given atom (case-insensitive). */
        boolean is(int index, String atom) {
            String s = getString(index);
            return s != null && s.equalsIgnoreCase(atom);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Continuations print as "+", untagged responses as "*".
            sb.append(mContinuation ? "+" : mTag != null ? mTag : "*");
            if (mStatus != null) {
                sb.append(' ').append(mStatus);
                if (mCode != null) {
                    sb.append(" [").append(mCode).append(']');
                }
                // Status responses print as "tag STATUS [code] text", for example "3 NO
                // [AUTHENTICATIONFAILED] bad password".
                sb.append(' ').append(mText);
            } else {
                for (Object o : this) {
                    sb.append(' ');
                    format(sb, o);
                }
                if (mText != null) {
                    sb.append(' ').append(mText);
                }
            }
            return sb.toString();
        }
    }

    /** Logs a token: literals by their size, lists in parentheses, NIL as NIL. */
    private static void format(StringBuilder sb, Object o) {
        // Literals show only their size, so logs never hold a message body or other literal data.
        if (o instanceof byte[]) {
            sb.append('{').append(((byte[]) o).length).append(" bytes}");
        } else if (o instanceof List) {
            sb.append('(');
            boolean first = true;
            for (Object item : (List<?>) o) {
                if (!first) {
                    sb.append(' ');
                }
                first = false;
                format(sb, item);
            }
            sb.append(')');
        } else {
            sb.append(o == null ? "NIL" : o);
        }
    }

    /**
     * Lists and null give null; literal bytes decode as UTF-8.
     */
    static String asString(Object o) {
        if (o instanceof byte[]) {
            return new String((byte[]) o, UTF_8);
        }
        return o instanceof String ? (String) o : null;
    }

    private final InputStream mIn;
    /**
     * -2 means nothing is held, -1 that end of stream was seen, and 0 to 255 a byte read ahead and
     * not yet consumed.
     */
    private int mPeeked = -2;

    ImapResponseParser(InputStream in) {
        mIn = in;
    }

    private int peek() throws IOException {
        if (mPeeked == -2) {
            // Blocks until a byte arrives or the socket's read timeout fires.
            mPeeked = mIn.read();
        }
        return mPeeked;
    }

    private int read() throws IOException {
        int c = peek();
        // Clears the lookahead even at end of stream, so the next peek reads from the stream
        // again.
        mPeeked = -2;
        if (c == -1) {
            // A stream that ends mid-response gives an EOFException, which is an IOException, so
            // callers treat it like any network failure.
            throw new EOFException("IMAP connection closed by the server");
        }
        return c;
    }

    private void expect(char expected) throws IOException {
        int c = read();
        if (c != expected) {
            throw new IOException("IMAP protocol error: expected '" + expected + "' but got '" + (char) c + "'");
        }
    }

    /** Reads the rest of the current line (without CRLF). */
    private String readLineRest() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int c = read();
            // Stops at LF and drops CRs wherever they are, so "ready\r\n" and "ready\n" both give
            // "ready".
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // Bytes are gathered first and decoded once, so multi-byte UTF-8 characters stay whole.
        return new String(line.toByteArray(), UTF_8);
    }

    private void skipSpaces() throws IOException {
        while (peek() == ' ') {
            read();
        }
    }

    /** Reads one response; blocks until a whole response has arrived. */
    ImapResponse readResponse() throws IOException {
        ImapResponse response = new ImapResponse();
        int first = peek();
        // Checked here, so an end of stream between responses gives a clear error rather than an
        // empty atom.
        if (first == -1) {
            throw new EOFException("IMAP connection closed by the server");
        }
        if (first == '+') {
            read();
            skipSpaces();
            // For "+ Ready for literal", mText is "Ready for literal" and the token list stays
            // empty.
            response.mContinuation = true;
            response.mText = readLineRest();
            return response;
        }
        if (first == '*') {
            read();
        } else {
            // A tagged line such as "12 OK done" gets mTag "12".
            response.mTag = readAtom();
        }
        skipSpaces();
        String word = readAtom();
        String upper = word.toUpperCase(Locale.US);
        if (upper.equals("OK") || upper.equals("NO") || upper.equals("BAD") || upper.equals("BYE")
                || upper.equals("PREAUTH")) {
            // Status words are stored upper-cased, so isOk and the BYE checks can compare exactly.
            response.mStatus = upper;
            skipSpaces();
            // A code such as "[APPENDUID 3 7]" is read raw, with brackets counted so that "[X
            // [Y]]" gives "X [Y]"; a line break inside it is a protocol error.
            if (peek() == '[') {
                read();
                StringBuilder code = new StringBuilder();
                int depth = 0;
                while (true) {
                    int c = read();
                    if (c == '\r' || c == '\n') {
                        throw new IOException("IMAP protocol error: unterminated response code");
                    }
                    if (c == '[') {
                        depth++;
                    } else if (c == ']') {
                        if (depth == 0) {
                            break;
                        }
                        depth--;
                    }
                    code.append((char) c);
                }
                response.mCode = code.toString();
                skipSpaces();
            }
            // The text is trimmed and has no CRLF; a status response gets no tokens.
            response.mText = readLineRest().trim();
            return response;
        }
        // A data line such as "* 3 EXISTS" becomes the tokens "3" and "EXISTS".
        response.add(word);
        readTokens(response, true);
        return response;
    }

    /** Reads tokens into list up to the end of the line (top) or the closing parenthesis. */
    private void readTokens(List<Object> list, boolean top) throws IOException {
        while (true) {
            int c = peek();
            if (c == -1) {
                throw new EOFException("IMAP connection closed by the server");
            }
            if (c == ' ') {
                read();
            } else if (c == '\r' || c == '\n') {
                // A line break inside an open parenthesis means the list never closed.
                if (!top) {
                    throw new IOException("IMAP protocol error: unterminated list");
                }
                read();
                // A bare LF also ends the line; after a CR only LF is accepted.
                if (c == '\r') {
                    expect('\n');
                }
                return;
            } else if (c == '(') {
                // Each nested list recurses, and each call returns at its own ')'.
                read();
                List<Object> inner = new ArrayList<Object>();
                readTokens(inner, false);
                list.add(inner);
            } else if (c == ')') {
                read();
                if (top) {
                    throw new IOException("IMAP protocol error: unexpected ')'");
                }
                return;
            } else if (c == '"') {
                list.add(readQuoted());
            } else if (c == '{') {
                // Literal bytes can contain CRLF, so they are read by count and never scanned for
                // a line end.
                list.add(readLiteral());
            } else {
                String atom = readAtom();
                // NIL in any case becomes null, so the atom NIL is never returned as a string.
                list.add("NIL".equalsIgnoreCase(atom) ? null : atom);
            }
        }
    }

    private String readAtom() throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = peek();
            if (c == -1 || c == '\r' || c == '\n') {
                break;
            }
            // Inside brackets the delimiters are kept, so "BODY[HEADER.FIELDS (DATE)]" stays one
            // atom; outside brackets they end the atom and are left for the caller to read.
            if (depth == 0 && (c == ' ' || c == '(' || c == ')' || c == '"' || c == '{')) {
                break;
            }
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            // Each byte becomes one char, without UTF-8 decoding.
            sb.append((char) read());
        }
        return sb.toString();
    }

    private String readQuoted() throws IOException {
        expect('"');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int c = read();
            // A backslash takes the next byte as it is, so \" and \\ become a quote and a
            // backslash.
            if (c == '\\') {
                out.write(read());
            } else if (c == '"') {
                break;
            } else if (c == '\r' || c == '\n') {
                throw new IOException("IMAP protocol error: unterminated string");
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), UTF_8);
    }

    private byte[] readLiteral() throws IOException {
        expect('{');
        StringBuilder size = new StringBuilder();
        int c;
        // Reads the size digits up to '}', as in "{5}"; the CRLF that follows is required.
        while ((c = read()) != '}') {
            size.append((char) c);
        }
        expect('\r');
        expect('\n');
        int length;
        try {
            // Spaces around the digits are trimmed; anything else that is not a number is a
            // protocol error.
            length = Integer.parseInt(size.toString().trim());
        } catch (NumberFormatException e) {
            throw new IOException("IMAP protocol error: bad literal size " + size);
        }
        byte[] data = new byte[length];
        int pos = 0;
        if (length > 0 && mPeeked >= 0) {
            data[pos++] = (byte) mPeeked;
            mPeeked = -2;
        }
        // Reads straight from the stream by count, since one read may return fewer bytes than
        // asked; a size of zero gives an empty array and reads nothing.
        while (pos < length) {
            int n = mIn.read(data, pos, length - pos);
            if (n < 0) {
                // A connection that ends before the count is reached fails the whole response.
                throw new EOFException("IMAP connection closed inside a literal");
            }
            pos += n;
        }
        return data;
    }
}
