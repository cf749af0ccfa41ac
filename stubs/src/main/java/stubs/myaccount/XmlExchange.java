/*
 * Part of the local stand-ins for the carrier's MyAccount (user-status) and voicemail-to-email web
 * services: reading an XML request body and writing an XML answer over com.sun.net.httpserver.
 */
package stubs.myaccount;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

final class XmlExchange {

    private XmlExchange() {
    }

    /** Parses the request body; null when it is no well-formed XML (DOCTYPEs are refused). */
    static Document readXml(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    /** The trimmed texts of all elements of that name, in document order. */
    static List<String> texts(Document document, String tag) {
        List<String> result = new ArrayList<String>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent().trim());
        }
        return result;
    }

    static String text(Document document, String tag) {
        List<String> all = texts(document, tag);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Appends {@code <tag>value</tag>}; nothing when the value is null or empty (the app's parsers
     * would give an empty element the text of the one before it).
     */
    static StringBuilder element(StringBuilder xml, String tag, Object value) {
        if (value != null && !String.valueOf(value).isEmpty()) {
            xml.append('<').append(tag).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(tag).append('>');
        }
        return xml;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Sends the XML document (one line, as the app joins the lines it reads anyway). */
    static void send(HttpExchange exchange, int status, CharSequence xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
