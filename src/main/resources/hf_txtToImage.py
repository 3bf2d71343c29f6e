# HuggingFacePteTextToImage's script, run as `python hf_txtToImage.py <gateway port> <operator id>`: reads [prompt, output file] pairs through the engine's py4j
# gateway, draws productCount images a prompt with a diffusers pipeline, and writes [file, PNG bytes, size, modified, owner, metas] rows back.
import sys
import time

from py4j.java_gateway import GatewayParameters, JavaGateway
import io
import os

from diffusers import DiffusionPipeline
from PIL import Image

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


def main(port, operator_id):
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = dict(entry.getRunningParameters(operator_id).items())
    model = params.get("model") or params.get("modelName")
    pipe = DiffusionPipeline.from_pretrained(model)
    try:
        while True:
            data = entry.readData(operator_id, "dataIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = []
            for prompt, path in data:
                for n, image in enumerate(pipe(prompt, num_images_per_prompt=params.get("productCount", 1)).images):
                    png = io.BytesIO()
                    image.save(png, format="PNG")
                    name = path if n == 0 else "%s_%d%s" % (os.path.splitext(path)[0], n, os.path.splitext(path)[1])
                    rows.append([name, png.getvalue(), len(png.getvalue()), None, None, {"prompt": prompt}])
            entry.writeOut(operator_id, "streamOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
