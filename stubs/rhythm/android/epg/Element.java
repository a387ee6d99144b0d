/*
 * Stand-in for the maker's client library (rhythm.android.epg), written from the app's calls:
 * one element of a parsed guide document, with its live attribute map and child list.
 */
package rhythm.android.epg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element implements EpgEntity {
    private final String elementName;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Element> elements = new ArrayList<Element>();
    private String body = "";
    private String pubdate;

    public Element(String elementName) {
        this.elementName = elementName;
    }

    /** Parses an XML document into its root element, or null when the document is empty. */
    public static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        org.w3c.dom.Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        return root == null ? null : fromDom(root);
    }

    private static Element fromDom(org.w3c.dom.Element node) {
        Element e = new Element(node.getTagName());
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            Node a = node.getAttributes().item(i);
            e.attributes.put(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node c = children.item(i);
            if (c instanceof org.w3c.dom.Element) {
                e.elements.add(fromDom((org.w3c.dom.Element) c));
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        e.body = text.toString();
        return e;
    }

    /** Writes this element and its children back as XML. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<").append(elementName);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        sb.append('>').append(escape(body));
        for (Element c : elements) {
            sb.append(c.toXml());
        }
        return sb.append("</").append(elementName).append('>').toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String getElementName() {
        return elementName;
    }

    public List<Element> getElements() {
        return elements;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getElementBody() {
        return body;
    }

    public String getStringAttribute(String name) {
        return attributes.get(name);
    }

    public Double getNumericAttribute(String name) {
        String v = attributes.get(name);
        if (v == null) {
            return null;
        }
        try {
            return Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getId() {
        return attributes.get("id");
    }

    /** The content id; a link item without one takes its first content's. */
    public String getContentId() {
        String id = attributes.get("content_id");
        if (id == null && !getContentEntities().isEmpty()) {
            id = getContentEntities().get(0).getContentId();
        }
        return id;
    }

    public String getName() {
        return attributes.get("name");
    }

    public String getDescription() {
        return attributes.get("description");
    }

    public String getThumbnailUrl() {
        return attributes.get("thumbnail");
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public List<EpgEntity> getContentEntities() {
        List<EpgEntity> list = new ArrayList<EpgEntity>();
        for (Element e : elements) {
            if ("content".equals(e.elementName)) {
                list.add(e);
            }
        }
        return list;
    }
}
