// Stand-in for the maker's MortenNode: only the members this project calls (plain stand-in for the node container).
package org.gardavan.morten.node.leaf;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameter;
import org.gardavan.morten.component.AbstractTenonService;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.util.bizo.UUIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the components a properties file names, and a line-based shell on loopback.
 * <pre>
 * morten.node.id=...                     the container id (a new one when empty)
 * morten.shell.address=127.0.0.1         the shell's address (default 127.0.0.1)
 * morten.shell.port=32023                the shell's port (default 32023)
 * morten.service.a.interface=...         a service, registered before the components start (by
 *                                        id order) under the type it is looked up by
 * morten.service.a.class=...             its class: a (Properties) constructor gets the
 * morten.service.a.param.name=value      service's params, otherwise the no-arg one is used
 * morten.components=x,y                  the components, in start order:
 * morten.component.x.class=...           an AbstractTenonService with an
 * morten.component.x.param.name=value    (id, GroupParameter, ContainerContext) constructor
 * </pre>
 * Each shell line "command args" runs a command registered through the context; every answer
 * ends with a line holding a single ".". "help" lists the commands; "stop" ends waitShell().
 */
public class MortenNode {

    protected static Logger logger = LoggerFactory.getLogger(MortenNode.class);

    public static final String PROP_NODE_ID = "morten.node.id";
    public static final String PROP_SHELL_ADDRESS = "morten.shell.address";
    public static final String PROP_SHELL_PORT = "morten.shell.port";
    public static final String PROP_SERVICE_PREFIX = "morten.service.";
    public static final String PROP_COMPONENTS = "morten.components";
    public static final String PROP_COMPONENT_PREFIX = "morten.component.";
    public static final String DEF_SHELL_ADDRESS = "127.0.0.1";
    public static final int DEF_SHELL_PORT = 32023;
    public static final String END_OF_REPLY = ".";

    protected final Properties properties;
    protected final SimpleShellServer shellServer;
    protected final ContainerContext containerContext;
    protected final List<AbstractTenonService> components = new ArrayList<AbstractTenonService>();
    protected final CountDownLatch stopLatch = new CountDownLatch(1);

    public MortenNode(Properties properties) {
        this.properties = properties;
        String nodeId = properties.getProperty(PROP_NODE_ID);
        if (nodeId == null || nodeId.trim().isEmpty()) {
            nodeId = UUIDUtils.compressedUUID();
        }
        String address = properties.getProperty(PROP_SHELL_ADDRESS, DEF_SHELL_ADDRESS).trim();
        int port = Integer.parseInt(properties.getProperty(PROP_SHELL_PORT,
                String.valueOf(DEF_SHELL_PORT)).trim());
        shellServer = new SimpleShellServer(address, port);
        shellServer.setEndOfReply(END_OF_REPLY);
        shellServer.registerCommand("stop", new StopCommand());
        containerContext = new ContainerContext(nodeId.trim(), shellServer);
        registServices();
        createComponents();
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    protected static List<String> splitIds(String value) {
        List<String> ids = new ArrayList<String>();
        if (value != null) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    protected String requiredProperty(String key) {
        String value = properties.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new MortenRuntimeException(String.format("There is no property '%s'!", key));
        }
        return value.trim();
    }

    protected void registServices() {
        // Every "morten.service.<id>.class" names one service, registered in the order of the ids.
        java.util.SortedSet<String> ids = new java.util.TreeSet<String>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(PROP_SERVICE_PREFIX) && key.endsWith(".class")) {
                ids.add(key.substring(PROP_SERVICE_PREFIX.length(), key.length() - ".class".length()));
            }
        }
        for (String id : ids) {
            String prefix = PROP_SERVICE_PREFIX + id + ".";
            String interfaceName = requiredProperty(prefix + "interface");
            String className = requiredProperty(prefix + "class");
            Properties params = new Properties();
            String paramPrefix = prefix + "param.";
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(paramPrefix)) {
                    params.setProperty(key.substring(paramPrefix.length()),
                            properties.getProperty(key));
                }
            }
            try {
                Class<?> serviceClass = Class.forName(interfaceName);
                Class<?> implClass = Class.forName(className);
                Object service;
                try {
                    service = implClass.getConstructor(Properties.class).newInstance(params);
                } catch (NoSuchMethodException e) {
                    service = implClass.getConstructor().newInstance();
                }
                containerContext.registService(serviceClass, service);
                logger.info("Service '{}' registered as {}", id, interfaceName);
            } catch (MortenServiceException e) {
                throw new MortenRuntimeException(e.getMessage(), e);
            } catch (ReflectiveOperationException e) {
                throw new MortenRuntimeException(String.format("Create service '%s' (%s) failed!",
                        id, className), e);
            }
        }
    }

    protected void createComponents() {
        for (String id : splitIds(properties.getProperty(PROP_COMPONENTS))) {
            String prefix = PROP_COMPONENT_PREFIX + id + ".";
            String className = requiredProperty(prefix + "class");
            GroupParameter settings = new GroupParameter(id);
            String paramPrefix = prefix + "param.";
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(paramPrefix)) {
                    settings.addParameter(new Parameter(key.substring(paramPrefix.length()),
                            properties.getProperty(key).trim()));
                }
            }
            try {
                Class<?> componentClass = Class.forName(className);
                Constructor<?> constructor = componentClass.getConstructor(String.class,
                        GroupParameter.class, ContainerContext.class);
                components.add((AbstractTenonService) constructor.newInstance(id, settings,
                        containerContext));
            } catch (ReflectiveOperationException | ClassCastException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new MortenRuntimeException(String.format(
                        "Create component '%s' (%s) failed!", id, className), cause);
            }
        }
    }

    /** Initializes all components, then starts them, in the configured order. */
    public void start() {
        for (AbstractTenonService component : components) {
            logger.info("Initialize component '{}'", component.getId());
            component.initialize();
        }
        for (AbstractTenonService component : components) {
            logger.info("Start component '{}'", component.getId());
            component.start();
        }
        logger.info("Node '{}' started with {} component(s)", containerContext.getContainerId(),
                components.size());
    }

    /** Serves the shell until a client sends "stop". */
    public void waitShell() {
        try {
            shellServer.open();
        } catch (IOException e) {
            throw new MortenRuntimeException(String.format("Open node shell on port %d failed!",
                    shellServer.getPort()), e);
        }
        try {
            stopLatch.await();
            // Lets the "stop" session finish its answer before the connections are closed.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            shellServer.close();
        }
    }

    /** Stops, then destroys the components in reverse order; a failure is logged and skipped. */
    public void stop() {
        for (int i = components.size() - 1; i >= 0; i--) {
            AbstractTenonService component = components.get(i);
            try {
                component.stop();
            } catch (Throwable t) {
                logger.warn(String.format("Stop component '%s' failed!", component.getId()), t);
            }
        }
        for (int i = components.size() - 1; i >= 0; i--) {
            AbstractTenonService component = components.get(i);
            try {
                component.destroy();
            } catch (Throwable t) {
                logger.warn(String.format("Destroy component '%s' failed!", component.getId()), t);
            }
        }
        logger.info("Node '{}' stopped", containerContext.getContainerId());
    }

    protected class StopCommand implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "stop: stop the node!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            netTerminal.writeLine("Stopping the node!");
            stopLatch.countDown();
        }
    }
}
