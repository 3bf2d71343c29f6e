// Stand-in for the maker's MortenNode: only the members this project calls (plain stand-in for the node container).
package org.gardavan.morten.node.leaf;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.gardavan.base.types.DataType;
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
 * <p>
 * The remote-service layer, plainly: "call &lt;serviceName&gt; &lt;method&gt; [json args...]" invokes
 * a method of the type a named service was registered as, with the JSON arguments converted to
 * the parameter types, and answers the result as JSON ("OK" for void). An interface parameter
 * given as "callback" gets a collector of the service's calls back (a listener), which
 * "callbacks &lt;serviceName&gt;" prints and empties, one "method args" line per call.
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
    protected final Map<String, List<String>> callbacks = new ConcurrentHashMap<String, List<String>>();
    protected final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(DataType.class,
                    (JsonSerializer<DataType>) (t, type, c) -> new JsonPrimitive(t.toString()))
            .create();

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
        shellServer.registerCommand("call", new CallCommand());
        shellServer.registerCommand("callbacks", new CallbacksCommand());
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

    protected class CallCommand implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "call <serviceName> <method> [json args...]: call a method of a named service!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            String[] parts = args.split("\\s+", 3);
            Object service = null;
            Class<?> serviceType = null;
            try {
                service = containerContext.lookupNamedService(parts[0]);
                serviceType = containerContext.lookupNamedServiceType(parts[0]);
            } catch (MortenServiceException e) {
                // a null name cannot come from a shell line
            }
            if (parts.length < 2 || service == null) {
                netTerminal.writeLine(String.format("ERROR There is no service named '%s'!", parts[0]));
                return;
            }
            List<JsonElement> jsonArgs = new ArrayList<JsonElement>();
            JsonReader reader = new JsonReader(new StringReader(parts.length > 2 ? parts[2] : ""));
            reader.setLenient(true);
            while (parts.length > 2 && reader.peek() != JsonToken.END_DOCUMENT) {
                jsonArgs.add(JsonParser.parseReader(reader));
            }
            Method method = null;
            for (Method m : serviceType.getMethods()) {
                if (m.getName().equals(parts[1]) && m.getParameterCount() == jsonArgs.size()) {
                    method = m;
                }
            }
            if (method == null) {
                netTerminal.writeLine(String.format("ERROR '%s' has no method %s with %d argument(s)!",
                        parts[0], parts[1], jsonArgs.size()));
                return;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                JsonElement arg = jsonArgs.get(i);
                if (type.isInterface() && arg.isJsonPrimitive() && "callback".equals(arg.getAsString())) {
                    values[i] = collector(parts[0], type);
                } else {
                    values[i] = gson.fromJson(arg, types[i]);
                }
            }
            try {
                Object result = method.invoke(service, values);
                netTerminal.writeLine(method.getReturnType() == void.class ? "OK" : gson.toJson(result));
            } catch (IllegalAccessException e) {
                netTerminal.writeLine("ERROR " + e);
            } catch (InvocationTargetException e) {
                netTerminal.writeLine("ERROR " + e.getCause());
            }
        }

        /** A listener that keeps each call made on it as a line for "callbacks". */
        protected Object collector(String serviceName, Class<?> type) {
            List<String> lines = callbacks.computeIfAbsent(serviceName,
                    k -> Collections.synchronizedList(new ArrayList<String>()));
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, m, a) -> {
                        if (m.getDeclaringClass() == Object.class) {
                            return m.getName().equals("equals") ? proxy == a[0]
                                    : m.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                    : "callback of " + serviceName;
                        }
                        StringBuilder line = new StringBuilder(m.getName());
                        for (Object v : a == null ? new Object[0] : a) {
                            line.append(' ').append(v instanceof byte[]
                                    ? new String((byte[]) v, StandardCharsets.UTF_8).trim() : gson.toJson(v));
                        }
                        lines.add(line.toString());
                        return null;
                    });
        }
    }

    protected class CallbacksCommand implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "callbacks <serviceName>: print and clear the calls a named service made back!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal)
                throws IOException {
            List<String> lines = callbacks.getOrDefault(args, Collections.emptyList());
            synchronized (lines) {
                for (String line : lines) {
                    netTerminal.writeLine(line);
                }
                lines.clear();
            }
        }
    }
}
