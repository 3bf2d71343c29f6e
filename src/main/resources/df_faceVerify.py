# DeepFaceVerify's script, run as `python df_faceVerify.py <gateway port> <operator id>`: reads the source image (srcIn) and then [name, image bytes] of each image through the engine's py4j
# gateway, compares each image's face with the source's by DeepFace.verify, and writes [srcName, dstName, distance] rows back.
import sys
import time

from py4j.java_gateway import GatewayParameters, JavaGateway
import os
import tempfile

from deepface import DeepFace

# The operator's python fragment (parameter pythonFragment), run before the model is built.
FRAGMENT = r"""@{pythonFragment}"""
if not FRAGMENT.startswith("@{"):
    exec(FRAGMENT)


def to_java_rows(gateway, rows):
    java_rows = gateway.jvm.java.util.ArrayList()
    for row in rows:
        array = gateway.new_array(gateway.jvm.java.lang.Object, len(row))
        for i, value in enumerate(row):
            array[i] = value
        java_rows.add(array)
    return java_rows


def image_file(name, content):
    """DeepFace reads image files: the bytes go to a temporary file named like the stream."""
    fd, path = tempfile.mkstemp(suffix=os.path.splitext(name)[1] or ".png")
    with os.fdopen(fd, "wb") as f:
        f.write(bytes(content))
    return path


def main(port, operator_id):
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = dict(entry.getRunningParameters(operator_id).items())
    model = params.get("model") or params.get("modelName")
    kwargs = {k: params[k] for k in ("detector_backend", "enforce_detection", "align") if k in params}
    kwargs.update({k: params[k] for k in ("distance_metric", "normalization") if k in params})
    source = None
    while source is None:
        source = entry.readData(operator_id, "srcIn")
        time.sleep(0.1) if source is None else None
    src_name, src_path = source[0], image_file(source[0], source[1])
    try:
        while True:
            data = entry.readData(operator_id, "streamIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = []
            name, content = data
            path = image_file(name, content)
            try:
                result = DeepFace.verify(img1_path=src_path, img2_path=path, model_name=model or "VGG-Face", **kwargs)
            finally:
                os.remove(path)
            rows.append([src_name, name, float(result["distance"])])
            entry.writeOut(operator_id, "dataOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
