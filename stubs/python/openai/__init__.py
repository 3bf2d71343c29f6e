# Stand-in for the openai Python package (not served here): the calls the project's scripts make, sent over
# HTTP to the same API (through `proxy` when set), JSON in and out. The model API stand-in's certificate is
# trusted from OYEZ_MODELAPI_CA (default: conf/modelapi/server.pem of this checkout).
import json
import os
import ssl
import urllib.error
import urllib.request
import uuid

api_key = None
api_base = "https://api.openai.com/v1"
proxy = None
_CA = os.environ.get("OYEZ_MODELAPI_CA") or os.path.join(
    os.path.dirname(os.path.abspath(__file__)), "..", "..", "..", "conf", "modelapi", "server.pem")


class OpenAIError(Exception):
    pass


def _opener():
    handlers = [urllib.request.HTTPSHandler(context=ssl.create_default_context(cafile=_CA))]
    if proxy:
        handlers.append(urllib.request.ProxyHandler(proxy if isinstance(proxy, dict) else {"http": proxy, "https": proxy}))
    else:
        handlers.append(urllib.request.ProxyHandler({}))
    return urllib.request.build_opener(*handlers)


def _post(path, body, content_type):
    request = urllib.request.Request(api_base + path, data=body, method="POST", headers={
        "Authorization": "Bearer %s" % (api_key or ""), "Content-Type": content_type})
    try:
        with _opener().open(request, timeout=120) as response:
            return json.loads(response.read().decode("utf-8"))
    except urllib.error.HTTPError as e:
        try:
            message = json.loads(e.read().decode("utf-8"))["error"]["message"]
        except Exception:
            message = str(e)
        raise OpenAIError(message)


class Audio:
    @staticmethod
    def transcribe(model, file, prompt=None, temperature=0, **kwargs):
        boundary = uuid.uuid4().hex
        fields = {"model": str(model).strip(), "prompt": prompt or "", "temperature": str(temperature or 0)}
        body = b""
        for name, value in fields.items():
            body += ("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n" % (boundary, name, value)).encode("utf-8")
        data = file.read() if hasattr(file, "read") else open(file, "rb").read()
        filename = os.path.basename(getattr(file, "name", None) or str(file))
        body += ("--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n"
                 "Content-Type: application/octet-stream\r\n\r\n" % (boundary, filename)).encode("utf-8")
        body += data + ("\r\n--%s--\r\n" % boundary).encode("utf-8")
        return _post("/audio/transcriptions", body, "multipart/form-data; boundary=%s" % boundary)


class Image:
    @staticmethod
    def create(prompt, n=1, size="256x256", response_format="b64_json", **kwargs):
        body = json.dumps({"prompt": prompt, "n": int(n), "size": size, "response_format": response_format})
        return _post("/images/generations", body.encode("utf-8"), "application/json")
