# PaddleSpeech2Text's script, run as `python paddleASRCmd.py <gateway port> <operator id>`: reads the rows of each audio set (streamName: the WAV file's path) through the engine's py4j
# gateway, transcribes each file with PaddleSpeech's ASRExecutor, and writes [streamName, text, length, position, page, meta] rows back.
import sys
import time

from py4j.java_gateway import GatewayParameters, JavaGateway
from paddlespeech.cli.asr.infer import ASRExecutor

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
    asr = ASRExecutor()
    lang_column = params.get("audioColumnMode") and params.get("audioLang")
    try:
        while True:
            data = entry.readData(operator_id, "streamIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = []
            for position, row in enumerate(data):
                path = row["streamName"]
                lang = row.get(lang_column) if lang_column else params.get("audioLang")
                text = asr(audio_file=path, lang=lang or "en", sample_rate=params.get("sampleRate", 16000))
                rows.append([path, text, len(text), position, 0, {"lang": lang or "en"}])
            entry.writeOut(operator_id, "dataOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
