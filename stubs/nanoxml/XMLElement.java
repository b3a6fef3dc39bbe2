/*
 * Stand-in for the NanoXML XMLElement the code was written against (the NanoXML that the
 * registry serves lacks the name and name-and-content constructors). Only the members the code
 * calls; parsing hands on to the JDK's XML parser. Tag names keep their case, attribute names
 * match whatever their case, and toString writes the element as XML on one line.
 */
package nanoxml;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLElement {

    private String name;
    private String content;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Vector<XMLElement> children = new Vector<XMLElement>();

    public XMLElement() {
    }

    public XMLElement(String name) {
        this.name = name;
    }

    public XMLElement(String name, String content) {
        this.name = name;
        this.content = content;
    }

    /** Reads the text as XML into this element (its root element). */
    public void parseString(String texto) {
        try {
            Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(texto))).getDocumentElement();
            copia(raiz, this);
        } catch (Exception e) {
            // NanoXML raises its own XMLParseException on bad input; this stub throws
            // IllegalArgumentException instead, so callers that catch only the NanoXML type will
            // not catch it here.
            throw new IllegalArgumentException("XML inválido: " + e.getMessage(), e);
        }
    }

    private static void copia(Element origem, XMLElement destino) {
        destino.name = origem.getTagName();
        NamedNodeMap atributos = origem.getAttributes();
        for (int i = 0; i < atributos.getLength(); i++) {
            destino.attributes.put(atributos.item(i).getNodeName(), atributos.item(i).getNodeValue());
        }
        StringBuilder texto = new StringBuilder();
        NodeList nos = origem.getChildNodes();
        for (int i = 0; i < nos.getLength(); i++) {
            Node no = nos.item(i);
            if (no.getNodeType() == Node.ELEMENT_NODE) {
                XMLElement filho = new XMLElement();
                copia((Element) no, filho);
                destino.children.addElement(filho);
            } else if (no.getNodeType() == Node.TEXT_NODE || no.getNodeType() == Node.CDATA_SECTION_NODE) {
                texto.append(no.getNodeValue());
            }
        }
        destino.content = destino.children.isEmpty() ? texto.toString() : null;
    }

    public String getName() {
        return name;
    }

    public Enumeration enumerateChildren() {
        return children.elements();
    }

    public int countChildren() {
        return children.size();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStringAttribute(String nome) {
        for (Map.Entry<String, String> atributo : attributes.entrySet()) {
            if (atributo.getKey().equalsIgnoreCase(nome)) {
                return atributo.getValue();
            }
        }
        return null;
    }

    public void setAttribute(String nome, Object valor) {
        // A null value is stored as the text "null" here, where NanoXML calls toString on the
        // value and fails.
        attributes.put(nome, String.valueOf(valor));
    }

    public void addChild(XMLElement filho) {
        children.addElement(filho);
    }

    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> atributo : attributes.entrySet()) {
            xml.append(' ').append(atributo.getKey()).append("=\"").append(escapa(atributo.getValue())).append('"');
        }
        xml.append('>');
        if (content != null) {
            xml.append(escapa(content));
        }
        for (XMLElement filho : children) {
            xml.append(filho);
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escapa(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
