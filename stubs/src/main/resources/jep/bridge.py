# The Python side of the jep stand-in (jep.SharedInterpreter): runs the code the JVM sends and
# hands calls on Java objects and classes back to the JVM. One JSON message a line; this
# process's stdout is the channel, so what the code prints goes to stderr.
import base64
import importlib.abc
import importlib.util
import json
import sys
import traceback

_chan = sys.stdout
sys.stdout = sys.stderr
scope = {'__name__': '__main__', '__builtins__': __builtins__}


class JavaException(Exception):
    pass


def _request(msg):
    _chan.write(json.dumps(msg) + '\n')
    _chan.flush()
    answer = json.loads(sys.stdin.readline() or '{"op": "error", "message": "JVM gone"}')
    if answer['op'] == 'error':
        raise JavaException(answer['message'])
    return answer


def _enc(v):
    if v is None or isinstance(v, (bool, int, float, str)):
        return v
    if isinstance(v, JavaObject):
        return {'$ref': v._ref}
    if isinstance(v, (bytes, bytearray)):
        return {'$bytes': base64.b64encode(v).decode()}
    if isinstance(v, dict):
        return {str(k): _enc(x) for k, x in v.items()}
    if isinstance(v, (list, tuple, set)):
        return [_enc(x) for x in v]
    if hasattr(v, 'tolist'):
        return _enc(v.tolist())
    return str(v)


def _dec(v):
    if isinstance(v, dict):
        if '$ref' in v:
            return JavaClass(v['$ref'], v['cls']) if 'cls' in v else JavaObject(v['$ref'], v['type'])
        if '$bytes' in v:
            return base64.b64decode(v['$bytes'])
        return {k: _dec(x) for k, x in v.items()}
    if isinstance(v, list):
        return [_dec(x) for x in v]
    return v


def _call(ref, method, args):
    return _dec(_request({'op': 'call', 'target': {'$ref': ref}, 'method': method, 'args': _enc(list(args))})['value'])


class JavaObject:
    """A Java object: each method call runs on the object in the JVM."""

    def __init__(self, ref, type):
        self._ref = ref
        self._type = type

    def __getattr__(self, name):
        if name.startswith('__'):
            raise AttributeError(name)
        return lambda *args: _call(self._ref, name, args)

    def __str__(self):
        return _call(self._ref, 'toString', ())

    __repr__ = __str__


class JavaClass(JavaObject):
    """A Java class: calling it constructs an object; attributes are static fields and methods."""

    def __call__(self, *args):
        return _call(self._ref, 'new', args)

    def __getattr__(self, name):
        if name.startswith('__'):
            raise AttributeError(name)
        try:
            answer = _request({'op': 'attr', 'target': {'$ref': self._ref}, 'name': name})
        except JavaException as e:
            raise AttributeError(str(e))
        if answer.get('method'):
            return lambda *args: _call(self._ref, name, args)
        return _dec(answer['value'])


class _JavaPackages(importlib.abc.MetaPathFinder, importlib.abc.Loader):
    """Java packages as modules: 'from java.lang import System' asks the JVM for the class."""

    def find_spec(self, name, path, target=None):
        parts = name.split('.')
        if parts[0] in ('java', 'javax', 'org') and not parts[-1][:1].isupper():
            return importlib.util.spec_from_loader(name, self, is_package=True)
        return None

    def create_module(self, spec):
        return None

    def exec_module(self, module):
        def getattr_(attr, package=module.__name__):
            if attr.startswith('__'):
                raise AttributeError(attr)
            cls = _dec(_request({'op': 'class', 'name': package + '.' + attr}).get('value'))
            if cls is None:
                raise AttributeError(attr)
            return cls
        module.__getattr__ = getattr_


sys.meta_path.append(_JavaPackages())

while True:
    line = sys.stdin.readline()
    if not line:
        break
    msg = json.loads(line)
    op = msg['op']
    if op == 'close':
        break
    try:
        if op == 'exec':
            exec(compile(msg['code'], '<script>', 'exec'), scope)
        elif op == 'set':
            scope[msg['name']] = _dec(msg['value'])
        answer = {'op': 'ok'}
    except BaseException as e:
        traceback.print_exc()
        answer = {'op': 'error', 'message': ''.join(traceback.format_exception_only(type(e), e)).strip()}
    _chan.write(json.dumps(answer) + '\n')
    _chan.flush()
