/*
 * Part of the local stand-in for the carrier's voicemail IMAP server: the MIME structure of a
 * stored message, for BODYSTRUCTURE and BODY[section] answers.
 */
package stubs.imap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class MimePart {
    /** Offsets into the message bytes: headers start, body start (after the blank line), end. */
    final byte[] data;
    int headerStart;
    int bodyStart;
    int end;
    final List<String[]> headers = new ArrayList<String[]>();
    String type = "text";
    String subtype = "plain";
    final Map<String, String> params = new LinkedHashMap<String, String>();
    String disposition;
    final Map<String, String> dispositionParams = new LinkedHashMap<String, String>();
    final List<MimePart> children = new ArrayList<MimePart>();

    private MimePart(byte[] data) {
        this.data = data;
    }

    static MimePart parse(byte[] data, int start, int end) {
        MimePart p = new MimePart(data);
        p.headerStart = start;
        p.end = end;
        int pos = start;
        // headers run up to the first empty line
        StringBuilder current = null;
        while (pos < end) {
            int eol = indexOf(data, (byte) '\n', pos, end);
            int lineEnd = eol < 0 ? end : eol;
            int next = eol < 0 ? end : eol + 1;
            int contentEnd = lineEnd > pos && data[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd;
            String line = new String(data, pos, contentEnd - pos, StandardCharsets.ISO_8859_1);
            pos = next;
            if (line.isEmpty()) {
                break;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && current != null) {
                current.append(' ').append(line.trim());
            } else {
                if (current != null) {
                    p.addHeader(current.toString());
                }
                current = new StringBuilder(line);
            }
        }
        if (current != null) {
            p.addHeader(current.toString());
        }
        p.bodyStart = Math.min(pos, end);

        String contentType = p.header("Content-Type");
        if (contentType != null) {
            List<String> fields = splitParams(contentType);
            String[] ts = fields.get(0).trim().toLowerCase(Locale.US).split("/", 2);
            if (ts.length == 2 && !ts[0].isEmpty() && !ts[1].isEmpty()) {
                p.type = ts[0];
                p.subtype = ts[1];
            }
            putParams(fields, p.params);
        }
        if (!p.params.containsKey("charset") && "text".equals(p.type)) {
            p.params.put("charset", "us-ascii");
        }
        String disposition = p.header("Content-Disposition");
        if (disposition != null) {
            List<String> fields = splitParams(disposition);
            p.disposition = fields.get(0).trim().toLowerCase(Locale.US);
            putParams(fields, p.dispositionParams);
        }
        String boundary = p.params.get("boundary");
        if ("multipart".equals(p.type) && boundary != null) {
            p.parseParts(boundary);
        }
        return p;
    }

    private void parseParts(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = -1;
        int pos = bodyStart;
        while (pos < end) {
            int eol = indexOf(data, (byte) '\n', pos, end);
            int lineEnd = eol < 0 ? end : eol;
            int next = eol < 0 ? end : eol + 1;
            if (startsWith(data, pos, lineEnd, delimiter)) {
                int after = pos + delimiter.length;
                boolean last = after + 2 <= lineEnd && data[after] == '-' && data[after + 1] == '-';
                if (partStart >= 0) {
                    // the line break before the delimiter belongs to the delimiter
                    int partEnd = pos;
                    if (partEnd > partStart && data[partEnd - 1] == '\n') {
                        partEnd--;
                        if (partEnd > partStart && data[partEnd - 1] == '\r') {
                            partEnd--;
                        }
                    }
                    children.add(parse(data, partStart, partEnd));
                }
                if (last) {
                    return;
                }
                partStart = next;
            }
            pos = next;
        }
        if (partStart >= 0 && partStart < end) {
            children.add(parse(data, partStart, end));
        }
    }

    private void addHeader(String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
        }
    }

    String header(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    boolean isMultipart() {
        return "multipart".equals(type) && !children.isEmpty();
    }

    int bodySize() {
        return end - bodyStart;
    }

    private int lineCount() {
        int lines = 0;
        for (int i = bodyStart; i < end; i++) {
            if (data[i] == '\n') {
                lines++;
            }
        }
        if (end > bodyStart && data[end - 1] != '\n') {
            lines++;
        }
        return lines;
    }

    /** Finds the part of a section number ("1", "2.1"); "1" of a single part message is itself. */
    MimePart part(String section) {
        MimePart p = this;
        for (String s : section.split("\\.")) {
            int n;
            try {
                n = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return null;
            }
            if (p.isMultipart()) {
                if (n < 1 || n > p.children.size()) {
                    return null;
                }
                p = p.children.get(n - 1);
            } else if (n != 1) {
                return null;
            }
        }
        return p;
    }

    byte[] headerBytes() {
        return slice(headerStart, bodyStart);
    }

    byte[] bodyBytes() {
        return slice(bodyStart, end);
    }

    byte[] headerFields(List<String> names, boolean not) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] h : headers) {
            boolean listed = false;
            for (String n : names) {
                if (n.equalsIgnoreCase(h[0])) {
                    listed = true;
                    break;
                }
            }
            if (listed != not) {
                byte[] line = (h[0] + ": " + h[1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                out.write(line, 0, line.length);
            }
        }
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    private byte[] slice(int from, int to) {
        byte[] b = new byte[Math.max(0, to - from)];
        System.arraycopy(data, from, b, 0, b.length);
        return b;
    }

    /** The RFC 3501 BODYSTRUCTURE (extensible) or BODY (non-extensible) form of this part. */
    void bodyStructure(StringBuilder sb, boolean extensible) {
        sb.append('(');
        if (isMultipart()) {
            for (MimePart child : children) {
                child.bodyStructure(sb, extensible);
            }
            sb.append(' ').append(quote(subtype.toUpperCase(Locale.US)));
            if (extensible) {
                sb.append(' ');
                paramList(sb, params);
                sb.append(' ');
                dispositionList(sb);
                sb.append(" NIL");
            }
        } else {
            // Every non-multipart part, message/rfc822 included, gets the basic field list here.
            // RFC 3501 adds an envelope, a nested body structure and a line count after the size
            // for a MESSAGE/RFC822 part, and this stub never writes them.
            sb.append(quote(type.toUpperCase(Locale.US))).append(' ').append(quote(subtype.toUpperCase(Locale.US)));
            sb.append(' ');
            paramList(sb, params);
            sb.append(' ').append(nstring(header("Content-ID")));
            sb.append(' ').append(nstring(header("Content-Description")));
            String encoding = header("Content-Transfer-Encoding");
            sb.append(' ').append(quote(encoding != null ? encoding.toUpperCase(Locale.US) : "7BIT"));
            sb.append(' ').append(bodySize());
            if ("text".equals(type)) {
                sb.append(' ').append(lineCount());
            }
            if (extensible) {
                sb.append(" NIL ");
                dispositionList(sb);
                sb.append(" NIL");
            }
        }
        sb.append(')');
    }

    private void dispositionList(StringBuilder sb) {
        if (disposition == null) {
            sb.append("NIL");
            return;
        }
        sb.append('(').append(quote(disposition)).append(' ');
        paramList(sb, dispositionParams);
        sb.append(')');
    }

    private static void paramList(StringBuilder sb, Map<String, String> params) {
        if (params.isEmpty()) {
            sb.append("NIL");
            return;
        }
        sb.append('(');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                sb.append(' ');
            }
            first = false;
            sb.append(quote(e.getKey().toUpperCase(Locale.US))).append(' ').append(quote(e.getValue()));
        }
        sb.append(')');
    }

    static String nstring(String s) {
        return s == null ? "NIL" : quote(s);
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            if (c != '\r' && c != '\n') {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Splits "value; a=b; c=\"d;e\"" at the semicolons outside quotes. */
    private static List<String> splitParams(String value) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    private static void putParams(List<String> fields, Map<String, String> into) {
        for (int i = 1; i < fields.size(); i++) {
            String f = fields.get(i);
            int eq = f.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = f.substring(0, eq).trim().toLowerCase(Locale.US);
            String v = f.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            into.put(name, v);
        }
    }

    private static int indexOf(byte[] data, byte b, int from, int to) {
        for (int i = from; i < to; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int from, int to, byte[] prefix) {
        if (to - from < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
