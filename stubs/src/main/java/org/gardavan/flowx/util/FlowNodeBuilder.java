// Stand-in for the maker's FlowNodeBuilder: only the members this project calls.
package org.gardavan.flowx.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.util.cntr.IsolatedComponentLoader;

/**
 * Builds the node tree a {@link FlowNodeMetadata} describes. Each node's class is loaded through
 * the component loader (from the component its "component" attribute names, if any) and
 * constructed with the given constructor parameter types; the metadata and parent arguments are
 * replaced for every node. Children are built depth first and added to their parent, then the
 * parent's connections are made.
 *
 * Ports: for a direction (input/output) in which the graph lists no port, the node gets the ports
 * of its class's {@link OpDefiner}. A connection naming a missing port whose name differs from an
 * extendable port only in its trailing number (result2 for result1) gets a copy of that port.
 */
public class FlowNodeBuilder {
    protected IsolatedComponentLoader componentLoader;

    public FlowNodeBuilder(IsolatedComponentLoader componentLoader) {
        this.componentLoader = componentLoader;
    }

    /**
     * @param parameterTypes the node constructor's parameter types; one must be
     *                       FlowNodeMetadata and one FlowNode (the parent)
     * @param parameters     the arguments: the root's metadata, its parent (usually null) and the
     *                       rest, passed unchanged to every node
     */
    public FlowNode buildFlowNode(Class[] parameterTypes, Object[] parameters) throws FlowxException {
        int metadataIndex = indexOf(parameterTypes, FlowNodeMetadata.class);
        int parentIndex = indexOf(parameterTypes, FlowNode.class);
        if (metadataIndex < 0 || parentIndex < 0 || parameters.length != parameterTypes.length) {
            throw new FlowxException("The constructor should take a FlowNodeMetadata and a parent FlowNode!");
        }
        FlowNodeMetadata root = (FlowNodeMetadata) parameters[metadataIndex];
        if (root == null) {
            throw new FlowxException("The flow node metadata is null!");
        }
        return build(root, null, parameterTypes, parameters.clone(), metadataIndex, parentIndex);
    }

    protected FlowNode build(FlowNodeMetadata metadata, FlowNodeMetadata parentMetadata, Class[] parameterTypes,
            Object[] parameters, int metadataIndex, int parentIndex) throws FlowxException {
        Class<?> clazz = loadClass(metadata);
        preparePorts(metadata, parentMetadata, clazz);
        FlowNode node;
        try {
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            parameters[metadataIndex] = metadata;
            node = (FlowNode) constructor.newInstance(parameters);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new FlowxException(String.format("Create node '%s' (%s) failed: %s", metadata.getId(),
                    metadata.getName(), cause), cause);
        } catch (Exception e) {
            throw new FlowxException(String.format("Create node '%s' (%s) failed: %s", metadata.getId(),
                    metadata.getName(), e), e);
        }
        for (FlowNodeMetadata childMetadata : metadata.getChildren()) {
            Object[] childParameters = parameters.clone();
            childParameters[parentIndex] = node;
            node.addChild(build(childMetadata, metadata, parameterTypes, childParameters, metadataIndex,
                    parentIndex));
        }
        connect(node, metadata);
        return node;
    }

    protected Class<?> loadClass(FlowNodeMetadata metadata) throws FlowxException {
        String component = metadata.getAttributes().get("component");
        try {
            if (componentLoader == null) {
                return Class.forName(metadata.getName(), true, ClassLoaderUtils.getDefaultClassLoader());
            }
            return componentLoader.loadComponentClass(component, metadata.getName());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new FlowxException(String.format("Class '%s' of node '%s' not found!", metadata.getName(),
                    metadata.getId()), e);
        }
    }

    protected void preparePorts(FlowNodeMetadata metadata, FlowNodeMetadata parentMetadata, Class<?> clazz) {
        OpDefiner definer = clazz.getAnnotation(OpDefiner.class);
        if (definer != null) {
            if (metadata.getInputPorts().isEmpty()) {
                addDeclaredPorts(metadata.getInputPorts(), definer.inputPorts());
            }
            if (metadata.getOutputPorts().isEmpty()) {
                addDeclaredPorts(metadata.getOutputPorts(), definer.outputPorts());
            }
        }
        String id = metadata.getId();
        if (parentMetadata != null) {
            for (FlowNodeMetadata.ConnectionMetadata c : parentMetadata.getConnections()) {
                if (c.getFromNode().equals(id)) {
                    extendPort(metadata.getOutputPorts(), c.getFromPort());
                }
                if (c.getToNode().equals(id)) {
                    extendPort(metadata.getInputPorts(), c.getToPort());
                }
            }
        }
        for (FlowNodeMetadata.ConnectionMetadata c : metadata.getConnections()) {
            if (c.getFromNode().equals(id)) {
                extendPort(metadata.getInputPorts(), c.getFromPort());
            }
            if (c.getToNode().equals(id)) {
                extendPort(metadata.getOutputPorts(), c.getToPort());
            }
        }
    }

    protected void addDeclaredPorts(List<FlowPortMetadata> ports, Port[] declared) {
        for (Port port : declared) {
            FlowPortMetadata portMetadata = new FlowPortMetadata(port.name());
            portMetadata.setFlowDataType(port.flowDataType());
            portMetadata.setType(port.type());
            portMetadata.setExtendable(port.extendable());
            ports.add(portMetadata);
        }
    }

    protected void extendPort(List<FlowPortMetadata> ports, String portName) {
        String base = stripNumber(portName);
        if (base.equals(portName)) {
            return;
        }
        FlowPortMetadata prototype = null;
        for (FlowPortMetadata port : ports) {
            if (port.getName().equals(portName)) {
                return;
            }
            if (prototype == null && port.isExtendable() && stripNumber(port.getName()).equals(base)) {
                prototype = port;
            }
        }
        if (prototype != null) {
            ports.add(prototype.copyAs(portName));
        }
    }

    protected static String stripNumber(String name) {
        int end = name.length();
        while (end > 0 && Character.isDigit(name.charAt(end - 1))) {
            end--;
        }
        return name.substring(0, end);
    }

    protected void connect(FlowNode node, FlowNodeMetadata metadata) throws FlowxException {
        for (FlowNodeMetadata.ConnectionMetadata c : metadata.getConnections()) {
            FlowPort from = findPort(node, c.getFromNode(), c.getFromPort(), c);
            FlowPort to = findPort(node, c.getToNode(), c.getToPort(), c);
            FlowxUtils.addFlowConnection(c.getTags(), from, to);
        }
    }

    protected FlowPort findPort(FlowNode node, String nodeId, String portName,
            FlowNodeMetadata.ConnectionMetadata c) throws FlowxException {
        FlowNode target = null;
        if (node.getId().equals(nodeId)) {
            target = node;
        } else {
            for (Object child : node.getChildren()) {
                if (((FlowNode) child).getId().equals(nodeId)) {
                    target = (FlowNode) child;
                    break;
                }
            }
        }
        if (target == null) {
            throw new FlowxException(String.format("Connection %s in node '%s': no node '%s'!", c, node.getId(),
                    nodeId));
        }
        FlowPort port = target.getPortByName(portName);
        if (port == null) {
            throw new FlowxException(String.format("Connection %s in node '%s': node '%s' has no port '%s'!", c,
                    node.getId(), nodeId, portName));
        }
        return port;
    }

    protected static int indexOf(Class[] types, Class<?> type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Releases the component loader.
     */
    public void close() {
        if (componentLoader != null) {
            componentLoader.close();
        }
    }
}
