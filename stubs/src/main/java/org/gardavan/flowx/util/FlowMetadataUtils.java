// Stand-in for the maker's FlowMetadataUtils: only the members this project calls.
package org.gardavan.flowx.util;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.gardavan.configx.parameter.util.ParameterUtils;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.metadata.PortType;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a flow graph:
 *
 * <pre>
 * &lt;node id="p" alias="demo" class="org.gardavan.oyez.op.ProcessOperator"&gt;
 *   &lt;parameters&gt;...parameter XML...&lt;/parameters&gt;           (optional)
 *   &lt;port name="inport1" type="input" portType="general" flowDataType="/"/&gt;  (optional)
 *   &lt;node id="gen" class="..."&gt;...&lt;/node&gt;                    (children)
 *   &lt;connection from="gen.outport" to="out.inport"&gt;
 *     &lt;tag name="..." value="..."/&gt;                              (optional)
 *   &lt;/connection&gt;
 * &lt;/node&gt;
 * </pre>
 *
 * Node attributes: id and class are required; alias defaults to the id; stackMode="true" marks a
 * stack node; any other attribute is kept in the metadata's attributes. Port attributes: name and
 * type (input|output) are required; portType (general|internal|external|through), flowDataType,
 * alias and extendable are optional; others are kept (e.g. flowChannel). A connection end is
 * "nodeId.portName" (split at the last dot); the node id is a child's or the enclosing node's own.
 * Node ids must be unique in the graph.
 */
public abstract class FlowMetadataUtils {

    public static FlowNodeMetadata loadFlowNodeMetadataFromString(String graph) throws FlowxException {
        if (graph == null || graph.trim().isEmpty()) {
            throw new FlowxException("The flow graph is empty!");
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(graph)));
        } catch (Exception e) {
            throw new FlowxException("Invalid flow graph xml: " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        if (!"node".equals(root.getTagName())) {
            throw new FlowxException(String.format("The root element should be <node>, not <%s>!",
                    root.getTagName()));
        }
        return readNode(root, new HashSet<String>());
    }

    protected static FlowNodeMetadata readNode(Element e, Set<String> ids) throws FlowxException {
        String id = required(e, "id");
        String clazz = required(e, "class");
        if (!ids.add(id)) {
            throw new FlowxException(String.format("Duplicated node id '%s'!", id));
        }
        FlowNodeMetadata metadata = new FlowNodeMetadata(id, clazz);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String n = attr.getName();
            if (n.equals("alias")) {
                metadata.setAlias(attr.getValue());
            } else if (n.equals("stackMode")) {
                metadata.setStackMode(Boolean.parseBoolean(attr.getValue().trim()));
            } else if (!n.equals("id") && !n.equals("class")) {
                metadata.getAttributes().put(n, attr.getValue());
            }
        }
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) n;
            String tag = child.getTagName();
            if (tag.equals("parameters")) {
                try {
                    metadata.setParameters(ParameterUtils.fromXmlElement(child));
                } catch (Exception ex) {
                    throw new FlowxException(String.format("Invalid parameters of node '%s': %s", id,
                            ex.getMessage()), ex);
                }
            } else if (tag.equals("port")) {
                readPort(metadata, child);
            } else if (tag.equals("node")) {
                metadata.getChildren().add(readNode(child, ids));
            } else if (tag.equals("connection")) {
                metadata.getConnections().add(readConnection(id, child));
            } else {
                throw new FlowxException(String.format("Unknown element <%s> in node '%s'!", tag, id));
            }
        }
        return metadata;
    }

    protected static void readPort(FlowNodeMetadata metadata, Element e) throws FlowxException {
        FlowPortMetadata port = new FlowPortMetadata(required(e, "name"));
        String type = required(e, "type");
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String n = attr.getName();
            String v = attr.getValue();
            if (n.equals("portType")) {
                try {
                    port.setType(PortType.valueOf(v.trim().toUpperCase()));
                } catch (IllegalArgumentException ex) {
                    throw new FlowxException(String.format("Invalid portType '%s' of port '%s.%s'!", v,
                            metadata.getId(), port.getName()));
                }
            } else if (n.equals("flowDataType")) {
                port.setFlowDataType(v);
            } else if (n.equals("alias")) {
                port.setAlias(v);
            } else if (n.equals("extendable")) {
                port.setExtendable(Boolean.parseBoolean(v.trim()));
            } else if (!n.equals("name") && !n.equals("type")) {
                port.getAttributes().put(n, v);
            }
        }
        if (type.equals("input")) {
            metadata.getInputPorts().add(port);
        } else if (type.equals("output")) {
            metadata.getOutputPorts().add(port);
        } else {
            throw new FlowxException(String.format("Port '%s.%s' should have type input or output, not '%s'!",
                    metadata.getId(), port.getName(), type));
        }
    }

    protected static FlowNodeMetadata.ConnectionMetadata readConnection(String ownerId, Element e)
            throws FlowxException {
        String from = required(e, "from");
        String to = required(e, "to");
        int f = from.lastIndexOf('.');
        int t = to.lastIndexOf('.');
        if (f <= 0 || f == from.length() - 1 || t <= 0 || t == to.length() - 1) {
            throw new FlowxException(String.format(
                    "Connection '%s -> %s' in node '%s' should join nodeId.port to nodeId.port!", from, to, ownerId));
        }
        FlowNodeMetadata.ConnectionMetadata c = new FlowNodeMetadata.ConnectionMetadata(
                from.substring(0, f), from.substring(f + 1), to.substring(0, t), to.substring(t + 1));
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element tag = (Element) n;
            if (!tag.getTagName().equals("tag")) {
                throw new FlowxException(String.format("Unknown element <%s> in connection '%s -> %s'!",
                        tag.getTagName(), from, to));
            }
            c.getTags().put(required(tag, "name"), tag.getAttribute("value"));
        }
        return c;
    }

    protected static String required(Element e, String attr) throws FlowxException {
        String v = e.getAttribute(attr).trim();
        if (v.isEmpty()) {
            throw new FlowxException(String.format("Element <%s> needs the attribute '%s'!", e.getTagName(), attr));
        }
        return v;
    }
}
