// Stand-in for the maker's ParameterUtils: only the members this project calls.
package org.gardavan.configx.parameter.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableHead;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.util.xml.XmlAccessException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the parameter XML:
 *
 * <pre>
 * &lt;parameters&gt;
 *   &lt;parameter name="size" value="5"/&gt;               (or the value as element text)
 *   &lt;parametergroup name="variables"&gt; ...parameters... &lt;/parametergroup&gt;
 *   &lt;parametertable name="fileSet"&gt;
 *     &lt;head&gt;&lt;parameter name="path"/&gt;&lt;/head&gt;
 *     &lt;row&gt;&lt;parameter name="path" value="/data/a.csv"/&gt;&lt;/row&gt;
 *   &lt;/parametertable&gt;
 * &lt;/parameters&gt;
 * </pre>
 *
 * Other attributes (labels such as c_Alias) are ignored.
 */
public abstract class ParameterUtils {
    public static final String TAG_PARAMETERS = "parameters";
    public static final String TAG_PARAMETER = "parameter";
    public static final String TAG_GROUP = "parametergroup";
    public static final String TAG_TABLE = "parametertable";
    public static final String TAG_HEAD = "head";
    public static final String TAG_ROW = "row";

    /**
     * Writes the parameters as one {@code <parameters>} document that {@link #fromXmlString}
     * reads back.
     */
    public static String toXmlString(List<Parameterization> parameters) throws XmlAccessException {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(TAG_PARAMETERS).append('>');
        for (Parameterization p : parameters) {
            appendXml(sb, p);
        }
        sb.append("</").append(TAG_PARAMETERS).append('>');
        return sb.toString();
    }

    protected static void appendXml(StringBuilder sb, Parameterization p) throws XmlAccessException {
        if (p instanceof Parameter) {
            sb.append('<').append(TAG_PARAMETER).append(" name=\"").append(escape(p.getName())).append('"');
            String v = ((Parameter) p).getValue();
            if (v != null) {
                sb.append(" value=\"").append(escape(v)).append('"');
            }
            sb.append("/>");
        } else if (p instanceof TableParameter) {
            TableParameter table = (TableParameter) p;
            sb.append('<').append(TAG_TABLE).append(" name=\"").append(escape(p.getName())).append("\">");
            appendChildren(sb, TAG_HEAD, table.getHead());
            for (RowParameter row : table.getParameters()) {
                appendChildren(sb, TAG_ROW, row);
            }
            sb.append("</").append(TAG_TABLE).append('>');
        } else if (p instanceof GroupParameter) {
            sb.append('<').append(TAG_GROUP).append(" name=\"").append(escape(p.getName())).append("\">");
            for (Parameterization child : ((GroupParameter) p).getParameters()) {
                appendXml(sb, child);
            }
            sb.append("</").append(TAG_GROUP).append('>');
        } else {
            throw new XmlAccessException(String.format("Unsupported parameter type '%s'!",
                    p == null ? "null" : p.getClass().getName()));
        }
    }

    protected static void appendChildren(StringBuilder sb, String tag, GroupParameter group)
            throws XmlAccessException {
        sb.append('<').append(tag).append('>');
        for (Parameterization child : group.getParameters()) {
            appendXml(sb, child);
        }
        sb.append("</").append(tag).append('>');
    }

    protected static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses a {@code <parameters>} document. A blank string gives an empty group.
     */
    public static GroupParameter fromXmlString(String xml) throws XmlAccessException {
        if (xml == null || xml.trim().isEmpty()) {
            return new GroupParameter();
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            return fromXmlElement(doc.getDocumentElement());
        } catch (XmlAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlAccessException("Invalid parameter xml: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the children of a {@code <parameters>} (or {@code <parametergroup>}) element into a
     * group named by the element's name attribute.
     */
    public static GroupParameter fromXmlElement(Element element) throws XmlAccessException {
        String name = element.hasAttribute("name") ? element.getAttribute("name") : null;
        GroupParameter group = new GroupParameter(name);
        readChildren(element, group);
        return group;
    }

    protected static void readChildren(Element element, GroupParameter group) throws XmlAccessException {
        for (Element child : childElements(element)) {
            group.getParameters().add(readParameterization(child));
        }
    }

    protected static Parameterization readParameterization(Element e) throws XmlAccessException {
        String tag = e.getTagName();
        String name = e.getAttribute("name");
        if (name.isEmpty()) {
            throw new XmlAccessException(String.format("Element <%s> has no name!", tag));
        }
        if (TAG_PARAMETER.equals(tag)) {
            String value;
            if (e.hasAttribute("value")) {
                value = e.getAttribute("value");
            } else {
                value = e.getTextContent();
                if (value != null && value.trim().isEmpty()) {
                    value = null;
                }
            }
            return new Parameter(name, value);
        }
        if (TAG_GROUP.equals(tag)) {
            return fromXmlElement(e);
        }
        if (TAG_TABLE.equals(tag)) {
            TableHead head = new TableHead();
            TableParameter table = new TableParameter(name, head);
            for (Element part : childElements(e)) {
                if (TAG_HEAD.equals(part.getTagName())) {
                    readChildren(part, head);
                } else if (TAG_ROW.equals(part.getTagName())) {
                    RowParameter row = new RowParameter();
                    readChildren(part, row);
                    table.getParameters().add(row);
                } else {
                    throw new XmlAccessException(String.format(
                            "Unknown element <%s> in parameter table '%s'!", part.getTagName(), name));
                }
            }
            return table;
        }
        throw new XmlAccessException(String.format("Unknown parameter element <%s>!", tag));
    }

    protected static List<Element> childElements(Element element) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
