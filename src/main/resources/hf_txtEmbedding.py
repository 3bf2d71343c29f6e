# HuggingFacePteTextEmbedding's script, run as `python hf_txtEmbedding.py <gateway port> <operator id>`: reads [id, text] pairs through the engine's py4j
# gateway, embeds each text with the pipeline "feature-extraction" (the mean of its token vectors), and writes [id, embedding] rows back.
import sys
import time

from py4j.java_gateway import GatewayParameters, JavaGateway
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


def main(port, operator_id):
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = dict(entry.getRunningParameters(operator_id).items())
    model = params.get("model") or params.get("modelName")
    pipe = pipeline("feature-extraction", model=model, **{k: params[k] for k in ("tokenizer", "framework", "device") if k in params})
    try:
        while True:
            data = entry.readData(operator_id, "dataIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = []
            for id_, text in data:
                tokens = pipe(text)[0]
                mean = [sum(t[i] for t in tokens) / len(tokens) for i in range(len(tokens[0]))]
                embedding = gateway.new_array(gateway.jvm.float, len(mean))
                for i, value in enumerate(mean):
                    embedding[i] = value
                rows.append([id_, embedding])
            entry.writeOut(operator_id, "embeddingOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
