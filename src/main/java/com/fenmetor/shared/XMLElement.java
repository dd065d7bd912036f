/*
 * Builds a tree of elements from an XML string and writes it back out as text. parseString must
 * run first; it walks the DOM recursively to fill the name, the attributes in document order, the
 * trimmed text and the children. Attribute lookup and replacement ignore case, while each stored
 * key keeps the spelling it was given.
 */
package com.fenmetor.shared;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML element with its attributes, text and child elements, read with the JDK's parser.
 * Attribute names are matched without regard to case.
 */
public class XMLElement {

    private String name;
    private String content;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final ArrayList<XMLElement> children = new ArrayList<>();

    public void parseString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Uses the default factory settings; the DOM is read into this tree and not kept.
        read(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    private void read(Element element) {
        name = element.getTagName();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        // Text and CDATA pieces from between child elements are joined into one string, so their
        // position relative to the children is lost; comments and processing instructions are
        // dropped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                XMLElement child = new XMLElement();
                child.read((Element) node);
                children.add(child);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        // Trimming turns whitespace-only text, such as indentation between children, into an empty
        // string.
        content = text.toString().trim();
    }

    public String getName() {
        return name;
    }

    public ArrayList<XMLElement> getChildren() {
        return children;
    }

    public String getContent() {
        return content;
    }

    public String getAttribute(String key) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // Returns the first key that matches ignoring case, e.g. getAttribute("HREF") finds
            // href; null when none does.
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getStringAttribute(String key) {
        return getAttribute(key);
    }

    public void setAttribute(String key, Object value) {
        // Every case variant is removed first so the map never holds two spellings of one name;
        // the new entry goes to the end of the order, and a null value is stored as the text null.
        attributes.keySet().removeIf(existing -> existing.equalsIgnoreCase(key));
        attributes.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            xml.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
        }
        // An element with neither children nor text is written self-closed, e.g. <jar href="a"/>.
        if (children.isEmpty() && (content == null || content.isEmpty())) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        if (content != null) {
            xml.append(escape(content));
        }
        for (XMLElement child : children) {
            // Each child starts on its own line, so the output's whitespace can differ from the
            // parsed input.
            xml.append('\n').append(child);
        }
        if (!children.isEmpty()) {
            xml.append('\n');
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the ampersands added by the later replacements are
        // not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
