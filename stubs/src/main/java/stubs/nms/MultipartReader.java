/*
 * Part of the local stand-in for the carrier's NMS message store: reads the MIME multipart bodies
 * (RFC 2046) that the app uploads greetings with. A part whose own type is multipart is read in
 * turn, so leaves() gives the parts that carry content, whatever the nesting.
 */
package stubs.nms;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class MultipartReader {

    /** One body part: its headers (names in any case) and its content as sent. */
    static final class Part {
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;

        String header(String name) {
            return headers.get(name);
        }

        String contentType() {
            String type = headers.get("Content-Type");
            return type == null ? "text/plain" : type;
        }

        /** The content with its Content-Transfer-Encoding undone (base64; the identity encodings as they are). */
        byte[] decoded() {
            String encoding = headers.get("Content-Transfer-Encoding");
            if (encoding != null && encoding.trim().equalsIgnoreCase("base64")) {
                return Base64.getMimeDecoder().decode(body);
            }
            return body;
        }
    }

    private MultipartReader() {
    }

    /** The leaf parts of a multipart body of the given Content-Type, nested multiparts flattened. */
    static List<Part> leaves(byte[] body, String contentType) {
        List<Part> result = new ArrayList<>();
        for (Part part : parse(body, contentType)) {
            if (isMultipart(part.contentType())) {
                result.addAll(leaves(part.body, part.contentType()));
            } else {
                result.add(part);
            }
        }
        return result;
    }

    static boolean isMultipart(String contentType) {
        return contentType != null && contentType.trim().toLowerCase(Locale.US).startsWith("multipart/");
    }

    /** The direct parts of a multipart body; IllegalArgumentException when it is not well formed. */
    static List<Part> parse(byte[] body, String contentType) {
        String boundary = parameter(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart body without delimiter");
        }
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            int lineEnd = indexOf(body, new byte[]{'\r', '\n'}, pos);
            if (lineEnd < 0) {
                throw new IllegalArgumentException("multipart body ends without closing delimiter");
            }
            int start = lineEnd + 2;
            int end = indexOf(body, nextDelimiter, start);
            if (end < 0) {
                throw new IllegalArgumentException("multipart part without delimiter after it");
            }
            parts.add(readPart(Arrays.copyOfRange(body, start, end)));
            pos = end + 2;
        }
    }

    private static Part readPart(byte[] bytes) {
        Part part = new Part();
        int bodyStart;
        if (bytes.length >= 2 && bytes[0] == '\r' && bytes[1] == '\n') {
            bodyStart = 2;
        } else {
            int headerEnd = indexOf(bytes, new byte[]{'\r', '\n', '\r', '\n'}, 0);
            if (headerEnd < 0) {
                throw new IllegalArgumentException("multipart part without header end");
            }
            String[] lines = new String(bytes, 0, headerEnd, StandardCharsets.ISO_8859_1).split("\r\n");
            String last = null;
            for (String line : lines) {
                if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                    part.headers.put(last, part.headers.get(last) + " " + line.trim());
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    last = line.substring(0, colon).trim();
                    part.headers.put(last, line.substring(colon + 1).trim());
                }
            }
            bodyStart = headerEnd + 4;
        }
        part.body = Arrays.copyOfRange(bytes, bodyStart, bytes.length);
        return part;
    }

    /** A parameter of a header value such as {@code form-data; name="root-fields"}, unquoted; null when absent. */
    static String parameter(String headerValue, String name) {
        if (headerValue == null) {
            return null;
        }
        for (String item : headerValue.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = item.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
