# HuggingFacePteTextToSpeech's script, run as `python hf_txtToSpeech.py <gateway port> <operator id>`: reads [text, output file] pairs through the engine's py4j
# gateway, speaks each text with the pipeline "text-to-speech" into a 16-bit WAV file at sampling_rate, and writes [file, -, size, modified, owner, metas] rows back.
import sys
import time

from py4j.java_gateway import GatewayParameters, JavaGateway
import os
import wave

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


def resample(samples, rate, target):
    """The samples at the target rate (linear interpolation)."""
    if rate == target or not samples:
        return samples, rate
    n = int(len(samples) * target / rate)
    out = []
    for i in range(n):
        x = i * rate / float(target)
        j = min(int(x), len(samples) - 2)
        out.append(samples[j] + (samples[j + 1] - samples[j]) * (x - j))
    return out, target


def main(port, operator_id):
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = dict(entry.getRunningParameters(operator_id).items())
    model = params.get("model") or params.get("modelName")
    pipe = pipeline("text-to-speech", model=model, **{k: params[k] for k in ("tokenizer", "framework", "device") if k in params})
    try:
        while True:
            data = entry.readData(operator_id, "dataIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = []
            for text, path in data:
                speech = pipe(text)
                samples, rate = resample(speech["audio"], speech["sampling_rate"], params.get("sampling_rate") or 16000)
                with wave.open(path, "wb") as w:
                    w.setnchannels(1)
                    w.setsampwidth(2)
                    w.setframerate(rate)
                    w.writeframes(b"".join(int(max(-1.0, min(1.0, s)) * 32767).to_bytes(2, "little", signed=True)
                                           for s in samples))
                rows.append([path, None, os.path.getsize(path), int(os.path.getmtime(path) * 1000), None,
                             {"sampling_rate": rate, "text": text}])
            entry.writeOut(operator_id, "streamOut", to_java_rows(gateway, rows))
    finally:
        gateway.close()


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
