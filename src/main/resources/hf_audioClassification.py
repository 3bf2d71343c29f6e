# HuggingFacePteAudioClassification's script, run as `python hf_audioClassification.py <gateway port> <operator id>`: reads the path of each audio file (WAV) through the engine's py4j
# gateway, classifies it with the pipeline "audio-classification", and writes [name, label, score] rows back.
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
    pipe = pipeline("audio-classification", model=model, **{k: params[k] for k in ("tokenizer", "framework", "device") if k in params})
    try:
        while True:
            data = entry.readData(operator_id, "streamIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = []
            for result in pipe(data, top_k=params.get("top_k", 5)):
                rows.append([data, result["label"], result["score"]])
            entry.writeOut(operator_id, "dataOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
