# Stand-in for py4j's java_gateway module: a client of the real Java GatewayServer (py4j from Maven),
# speaking its text protocol on one socket: calls on the entry point and on returned objects, constructors
# (gateway.jvm.java.util.ArrayList()), arrays (new_array, [i], len), lists and maps as Python sequences.
import base64
import socket


def _escape(s):
    return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")


def _unescape(s):
    out, i = [], 0
    while i < len(s):
        c = s[i]
        if c == "\\" and i + 1 < len(s):
            i += 1
            c = {"n": "\n", "r": "\r"}.get(s[i], s[i])
        out.append(c)
        i += 1
    return "".join(out)


class GatewayParameters(object):
    def __init__(self, address="127.0.0.1", port=25333, auto_convert=False, **kwargs):
        self.address, self.port, self.auto_convert = address, port, auto_convert


class JavaObject(object):
    def __init__(self, target_id, gateway):
        self._target_id, self._gateway = target_id, gateway

    def __getattr__(self, name):
        if name.startswith("_"):
            raise AttributeError(name)
        return lambda *args: self._gateway._command("c\n%s\n%s\n" % (self._target_id, name), args)

    def __str__(self):
        return self.toString()


class JavaList(JavaObject):
    def __len__(self):
        return self.size()

    def __getitem__(self, i):
        if i < 0:
            i += len(self)
        if not 0 <= i < len(self):
            raise IndexError(i)
        return self.get(i)

    def __iter__(self):
        return (self.get(i) for i in range(self.size()))


class JavaArray(JavaObject):
    def __len__(self):
        return self._gateway._command("a\ne\n%s\n" % self._ref(), ())

    def _ref(self):
        return self._target_id

    def __getitem__(self, i):
        if i < 0:
            i += len(self)
        if not 0 <= i < len(self):
            raise IndexError(i)
        return self._gateway._command("a\ng\n%s\ni%d\n" % (self._ref(), i), ())

    def __setitem__(self, i, value):
        self._gateway._command("a\ns\n%s\ni%d\n%s" % (self._ref(), i, self._gateway._part(value)), ())

    def __iter__(self):
        return (self[i] for i in range(len(self)))


class JavaMap(JavaObject):
    def __getitem__(self, key):
        return self.get(key)

    def __contains__(self, key):
        return self.containsKey(key)

    def keys(self):
        return list(self._gateway.jvm.java.util.ArrayList(self.keySet()))

    def items(self):
        return [(k, self.get(k)) for k in self.keys()]


class JavaMember(object):
    """A package or class path under gateway.jvm; calling it constructs the class."""

    def __init__(self, fqn, gateway):
        self._fqn, self._gateway = fqn, gateway

    def __getattr__(self, name):
        if name.startswith("_"):
            raise AttributeError(name)
        return JavaMember(self._fqn + "." + name, self._gateway)

    def __call__(self, *args):
        return self._gateway._command("i\n%s\n" % self._fqn, args)


class JVMView(object):
    def __init__(self, gateway):
        self._gateway = gateway

    def __getattr__(self, name):
        return JavaMember(name, self._gateway)


class Py4JJavaError(Exception):
    pass


class JavaGateway(object):
    def __init__(self, gateway_parameters=None, **kwargs):
        self.gateway_parameters = gateway_parameters or GatewayParameters()
        p = self.gateway_parameters
        self._socket = socket.create_connection((p.address, p.port))
        self._reader = self._socket.makefile("r", encoding="utf-8", newline="\n")
        self.entry_point = JavaObject("t", self)
        self.jvm = JVMView(self)

    def new_array(self, java_class, *dimensions):
        parts = "".join("i%d\n" % d for d in dimensions)
        return self._command("a\nc\ns%s\n%s" % (_escape(java_class._fqn), parts), ())

    def close(self, *args, **kwargs):
        try:
            self._socket.close()
        except OSError:
            pass

    shutdown = close

    def _part(self, value):
        if value is None:
            return "n\n"
        if isinstance(value, JavaObject):
            return "r%s\n" % value._target_id
        if isinstance(value, bool):
            return "b%s\n" % ("true" if value else "false")
        if isinstance(value, int):
            return ("i%d\n" if -2 ** 31 <= value < 2 ** 31 else "L%d\n") % value
        if isinstance(value, float):
            return "d%r\n" % value
        if isinstance(value, str):
            return "s%s\n" % _escape(value)
        if isinstance(value, (bytes, bytearray)):
            return "j%s\n" % base64.b64encode(bytes(value)).decode("ascii")
        if hasattr(value, "tolist"):  # numpy values and arrays
            return self._part(value.tolist())
        if isinstance(value, dict) and self.gateway_parameters.auto_convert:
            java_map = self.jvm.java.util.HashMap()
            for k, v in value.items():
                java_map.put(k, v)
            return self._part(java_map)
        if isinstance(value, (list, tuple, set)) and self.gateway_parameters.auto_convert:
            java_list = self.jvm.java.util.ArrayList()
            for v in value:
                java_list.add(v)
            return self._part(java_list)
        raise TypeError("Cannot send %r to the JVM" % type(value))

    def _command(self, head, args):
        command = head + "".join(self._part(a) for a in args) + "e\n"
        self._socket.sendall(command.encode("utf-8"))
        answer = self._reader.readline().rstrip("\n")
        if not answer.startswith("!"):
            raise Py4JJavaError("Unexpected answer: " + answer)
        status, kind, value = answer[1], answer[2:3], answer[3:]
        if status != "y":
            if kind == "r":  # the Java exception itself
                value = JavaObject(value, self).toString()
            raise Py4JJavaError("An error occurred while calling %s: %s" % (head.replace("\n", " "), _unescape(value)))
        return self._value(kind, value)

    def _value(self, kind, value):
        if kind in ("v", "n", ""):
            return None
        if kind == "s":
            return _unescape(value)
        if kind == "i" or kind == "L":
            return int(value)
        if kind == "d":
            return float(value)
        if kind == "D":
            return float(value)
        if kind == "b":
            return value.lower() == "true"
        if kind == "j":
            return base64.b64decode(value)
        if kind == "h":  # a set, as a list of its members
            return self.jvm.java.util.ArrayList(JavaObject(value, self))
        return {"l": JavaList, "t": JavaArray, "a": JavaMap}.get(kind, JavaObject)(value, self)
