# HuggingFacePteImageEmbedding's script, run as `python hf_imgEmbedding.py <gateway port> <operator id>`: reads [name, image bytes] of each image through the engine's py4j
# gateway, embeds it with the pipeline "image-feature-extraction", and writes [name, embedding] rows back.
import sys
import time

from py4j.java_gateway import GatewayParameters, JavaGateway
import io
import os

from PIL import Image
from transformers import pipeline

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


def image_of(content):
    return Image.open(io.BytesIO(bytes(content))).convert("RGB")


def labels_of(params):
    """The class names of imagenet_classes.txt, which the operator copies to <cache>/dict/."""
    path = os.path.join(params.get("cachePath") or "./oyezcache/", "dict", "imagenet_classes.txt")
    with open(path, encoding="utf-8") as f:
        return [line.strip() for line in f if line.strip()]


def main(port, operator_id):
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = dict(entry.getRunningParameters(operator_id).items())
    model = params.get("model") or params.get("modelName")
    pipe = pipeline("image-feature-extraction", model=model, **{k: params[k] for k in ("tokenizer", "framework", "device") if k in params})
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
            vector = pipe(image_of(content))[0][0]
            embedding = gateway.new_array(gateway.jvm.float, len(vector))
            for i, value in enumerate(vector):
                embedding[i] = value
            rows.append([name, embedding])
            entry.writeOut(operator_id, "embeddingOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
