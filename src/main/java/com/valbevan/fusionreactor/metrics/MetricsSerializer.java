/*
 * Builds the XML transfer by hand in a StringBuilder and reads it back with a DOM parser.
 * serialize writes the newest snapshot's toMap entries, then the notifications, then the history
 * entries, each value as an escaped name attribute and escaped text. deserialize and readHistory
 * share parse and readValues to turn a section back into a name-to-text map for
 * MetricsImpl.fromMap.
 */
package com.valbevan.fusionreactor.metrics;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XML metrics transfer: &lt;FusionReactorFederatedDataTransfer&gt; with &lt;metrics&gt; and
 * &lt;history&gt; of &lt;value name=".."&gt;text&lt;/value&gt;, and &lt;notifications&gt; of
 * &lt;notification title=".." severity=".."&gt;message&lt;/notification&gt;.
 */
public final class MetricsSerializer {
    private MetricsSerializer() {
    }

    /** @return the transfer of the newest snapshot (the last) with the history of them all */
    public static String serialize(Metrics[] history) {
        // Needs a non-empty array whose last element is a MetricsImpl; an empty one throws
        // ArrayIndexOutOfBoundsException.
        Metrics latest = history[history.length - 1];
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FusionReactorFederatedDataTransfer>");
        values(sb, "metrics", ((MetricsImpl) latest).toMap());
        sb.append("<notifications>");
        for (Map<String, String> n : MetricsImpl.notificationsToList(latest.getNotifications())) {
            // Severity is decimal text from notificationsToList and is written unescaped; title
            // and message pass through escape, so a null one becomes empty.
            sb.append("<notification title=\"").append(escape(n.get("title"))).append("\" severity=\"").append(n.get("severity"))
                    .append("\">").append(escape(n.get("message"))).append("</notification>");
        }
        sb.append("</notifications>");
        values(sb, "history", new MetricHistoricalValues(history).getAsMap());
        return sb.append("</FusionReactorFederatedDataTransfer>").toString();
    }

    /** Reads the snapshot into target, or into a new one when target is null. */
    public static Metrics deserialize(String xml, MetricsImpl target) throws IOException {
        Element root = parse(xml);
        // A missing metrics section gives an empty map, so a supplied target comes back unchanged
        // apart from its notifications.
        MetricsImpl metrics = MetricsImpl.fromMap(readValues(root, "metrics"), target);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Searches the whole document at any depth, not only inside the notifications element.
        NodeList nodes = root.getElementsByTagName("notification");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Map<String, String> n = new LinkedHashMap<String, String>();
            n.put("title", e.getAttribute("title"));
            n.put("message", e.getTextContent());
            n.put("severity", e.getAttribute("severity"));
            list.add(n);
        }
        // Always replaces the target's notifications, with an empty array when the transfer has
        // none.
        metrics.setNotifications(MetricsImpl.notificationsFromList(list));
        return metrics;
    }

    static Map<String, String> readHistory(String xml) throws IOException {
        return readValues(parse(xml), "history");
    }

    private static void values(StringBuilder sb, String section, Map<String, String> values) {
        sb.append('<').append(section).append('>');
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append("<value name=\"").append(escape(e.getKey())).append("\">").append(escape(e.getValue())).append("</value>");
        }
        sb.append("</").append(section).append('>');
    }

    private static Map<String, String> readValues(Element root, String section) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        NodeList sections = root.getElementsByTagName(section);
        if (sections.getLength() > 0) {
            // Only the first element with the section's name is read. Its value elements count at
            // any depth, and a repeated name keeps the last text.
            NodeList nodes = ((Element) sections.item(0)).getElementsByTagName("value");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                values.put(e.getAttribute("name"), e.getTextContent());
            }
        }
        return values;
    }

    private static Element parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration fails to parse; if the parser lacks this
            // feature, setFeature throws and the catch below wraps it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (IOException e) {
            // An IOException passes through unchanged; parser errors, such as SAXException, become
            // an IOException carrying the parser's message.
            throw e;
        } catch (Exception e) {
            throw new IOException("Not an XML metrics transfer: " + e.getMessage(), e);
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first so that the ampersands of entities added afterwards are
        // not escaped again, e.g. a<b&c becomes a&lt;b&amp;c.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
