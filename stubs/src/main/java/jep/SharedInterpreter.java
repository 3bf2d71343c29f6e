// Stand-in for jep's SharedInterpreter: runs the code in a python3 subprocess (jep's native library can't be had here).
package jep;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.Cleaner;
import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Each interpreter is one python3 process (system property oyez.python, else /usr/bin/python3 or
 * python3 on the PATH) running the bridge jep/bridge.py, with the stand-in modules' folder
 * (system property oyez.python.path, default stubs/python) on its PYTHONPATH. The two sides
 * exchange one JSON message a line over the process's stdin and stdout; what the Python code
 * prints goes to the JVM's stderr.
 * <p>
 * Values: null, booleans, numbers, strings, byte arrays, lists, arrays and maps go as data (a map
 * becomes a dict, which the Python code may change freely; hand it back to change the Java side).
 * Any other Java object goes as a reference: Python sees a proxy whose method calls come back here
 * and run on the object. Java classes are imported the same way ({@code from java.lang import
 * System}): calling the class proxy constructs an object, its attributes are static fields and
 * methods.
 */
public class SharedInterpreter implements Interpreter {
    private static final Cleaner CLEANER = Cleaner.create();
    private static final Object NO = new Object();

    protected final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    protected final List<Object> refs = new ArrayList<Object>();
    protected final Process process;
    protected final BufferedWriter out;
    protected final BufferedReader in;

    public SharedInterpreter() throws JepException {
        String python = System.getProperty("oyez.python",
                new File("/usr/bin/python3").isFile() ? "/usr/bin/python3" : "python3");
        ProcessBuilder pb = new ProcessBuilder(python, "-u", "-c", readBridge());
        String path = new File(System.getProperty("oyez.python.path", "stubs/python")).getAbsolutePath();
        String old = System.getenv("PYTHONPATH");
        pb.environment().put("PYTHONPATH", old == null ? path : path + File.pathSeparator + old);
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            process = pb.start();
        } catch (IOException e) {
            throw new JepException("Can't start " + python + "!", e);
        }
        Process p = process;
        CLEANER.register(this, p::destroy);
        out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    protected static String readBridge() {
        try (InputStream is = SharedInterpreter.class.getResourceAsStream("bridge.py")) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JepException("Can't read jep/bridge.py!", e);
        }
    }

    @Override
    public synchronized void exec(String code) throws JepException {
        request(message("exec", "code", code));
    }

    @Override
    public synchronized void set(String name, Object value) throws JepException {
        Map<String, Object> msg = message("set", "name", name);
        msg.put("value", encode(value));
        request(msg);
    }

    @Override
    public synchronized void close() throws JepException {
        try {
            if (process.isAlive()) {
                send(message("close", null, null));
                process.waitFor(5, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // the process is destroyed below in any case
        } finally {
            process.destroy();
        }
    }

    protected Map<String, Object> message(String op, String key, Object value) {
        Map<String, Object> msg = new LinkedHashMap<String, Object>();
        msg.put("op", op);
        if (key != null) {
            msg.put(key, value);
        }
        return msg;
    }

    protected void send(Map<String, Object> msg) throws IOException {
        out.write(gson.toJson(msg));
        out.write('\n');
        out.flush();
    }

    /**
     * Sends a request and serves Python's calls into the JVM until its answer comes.
     */
    @SuppressWarnings("unchecked")
    protected void request(Map<String, Object> msg) {
        try {
            send(msg);
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    throw new JepException("python3 ended" + (process.isAlive() ? "!" : " with " + process.waitFor() + "!"));
                }
                Map<String, Object> m = gson.fromJson(line, Map.class);
                String op = (String) m.get("op");
                if ("ok".equals(op)) {
                    return;
                } else if ("error".equals(op)) {
                    throw new JepException((String) m.get("message"));
                }
                Map<String, Object> answer;
                try {
                    answer = serve(op, m);
                } catch (Throwable t) {
                    Throwable c = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                    answer = message("error", "message", String.valueOf(c));
                }
                send(answer);
            }
        } catch (IOException | InterruptedException e) {
            throw new JepException("Lost the python3 process!", e);
        }
    }

    /**
     * class: a Java class by name (null if there is none); attr: a static field's value or, for a
     * method, method=true; call: a method on an object, a static method on a class, or the
     * constructor for the method name "new".
     */
    protected Map<String, Object> serve(String op, Map<String, Object> m) throws Exception {
        Map<String, Object> answer = message("ok", null, null);
        if ("class".equals(op)) {
            Class<?> cls = null;
            try {
                cls = Class.forName((String) m.get("name"), true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                // answered as null: there is no such class
            }
            answer.put("value", encode(cls));
        } else if ("attr".equals(op)) {
            Class<?> cls = (Class<?>) decode(m.get("target"));
            String name = (String) m.get("name");
            for (Field f : cls.getFields()) {
                if (f.getName().equals(name) && Modifier.isStatic(f.getModifiers())) {
                    answer.put("value", encode(f.get(null)));
                    return answer;
                }
            }
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
                    answer.put("method", true);
                    return answer;
                }
            }
            throw new NoSuchFieldException(cls.getName() + "." + name);
        } else if ("call".equals(op)) {
            Object target = decode(m.get("target"));
            String name = (String) m.get("method");
            List<?> args = (List<?>) decode(m.get("args"));
            answer.put("value", encode(invoke(target, name, args)));
        } else {
            throw new IllegalArgumentException("Unknown request '" + op + "'!");
        }
        return answer;
    }

    protected Object invoke(Object target, String name, List<?> args) throws Exception {
        boolean statics = target instanceof Class && !"new".equals(name);
        List<Executable> candidates = new ArrayList<Executable>();
        if ("new".equals(name)) {
            for (Executable e : ((Class<?>) target).getConstructors()) {
                candidates.add(e);
            }
        } else {
            Class<?> cls = statics ? (Class<?>) target : target.getClass();
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == statics) {
                    candidates.add(method);
                }
            }
        }
        for (Executable e : candidates) {
            Object[] values = convertArgs(e.getParameterTypes(), args);
            if (values == null) {
                continue;
            }
            if (!Modifier.isPublic(e.getDeclaringClass().getModifiers())) {
                e.trySetAccessible();
            }
            if (e instanceof Method) {
                return ((Method) e).invoke(statics ? null : target, values);
            }
            return ((java.lang.reflect.Constructor<?>) e).newInstance(values);
        }
        throw new NoSuchMethodException(String.format("%s.%s with %d fitting arguments",
                statics || "new".equals(name) ? ((Class<?>) target).getName() : target.getClass().getName(),
                name, args.size()));
    }

    protected Object[] convertArgs(Class<?>[] types, List<?> args) {
        if (types.length != args.size()) {
            return null;
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
            if (values[i] == NO) {
                return null;
            }
        }
        return values;
    }

    /** The value as the type, or NO where it doesn't fit. */
    protected Object convert(Object v, Class<?> type) {
        if (type.isPrimitive()) {
            if (v == null) {
                return NO;
            }
            type = Array.get(Array.newInstance(type, 1), 0).getClass();
        }
        if (v == null || type.isInstance(v)) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.class) {
                return n.intValue();
            } else if (type == Long.class) {
                return n.longValue();
            } else if (type == Double.class) {
                return n.doubleValue();
            } else if (type == Float.class) {
                return n.floatValue();
            } else if (type == Short.class) {
                return n.shortValue();
            } else if (type == Byte.class) {
                return n.byteValue();
            }
        } else if (v instanceof String && type == Character.class && ((String) v).length() == 1) {
            return ((String) v).charAt(0);
        } else if (v instanceof List && type.isArray()) {
            List<?> list = (List<?>) v;
            Object array = Array.newInstance(type.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object e = convert(list.get(i), type.getComponentType());
                if (e == NO) {
                    return NO;
                }
                Array.set(array, i, e);
            }
            return array;
        }
        return NO;
    }

    /** Java to JSON: data as data, other objects as references ({"$ref": n}). */
    protected Object encode(Object v) {
        if (v == null || v instanceof Boolean || v instanceof Number || v instanceof String) {
            return v;
        } else if (v instanceof Character) {
            return v.toString();
        } else if (v instanceof byte[]) {
            return Map.of("$bytes", Base64.getEncoder().encodeToString((byte[]) v));
        } else if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), encode(e.getValue()));
            }
            return map;
        } else if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            if (v instanceof Collection) {
                for (Object e : (Collection<?>) v) {
                    list.add(encode(e));
                }
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    list.add(encode(Array.get(v, i)));
                }
            }
            return list;
        }
        Map<String, Object> ref = new LinkedHashMap<String, Object>();
        ref.put("$ref", refs.size());
        ref.put(v instanceof Class ? "cls" : "type", v instanceof Class ? ((Class<?>) v).getName() : v.getClass().getName());
        refs.add(v);
        return ref;
    }

    /** JSON to Java: references back to their objects, dicts to maps, lists to lists. */
    protected Object decode(Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.containsKey("$ref")) {
                return refs.get(((Number) m.get("$ref")).intValue());
            } else if (m.containsKey("$bytes")) {
                return Base64.getDecoder().decode((String) m.get("$bytes"));
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                map.put((String) e.getKey(), decode(e.getValue()));
            }
            return map;
        } else if (v instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object e : (List<?>) v) {
                list.add(decode(e));
            }
            return list;
        }
        return v;
    }
}
