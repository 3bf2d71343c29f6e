# Transcribes audio files through the OpenAI API (openai.Audio.transcribe).
# OpenAISpeechToText runs it as `python openaiAudioTrans.py <gateway port> <operator id>` and exchanges data
# through the engine's py4j gateway; OpenAIAudioTranscription (jep) calls processRow(context, row, dataListener).
import sys
import time

import openai


def transcribe(path, api_key, https_proxy, model, prompt, temperature):
    openai.api_key = api_key
    openai.proxy = https_proxy
    with open(path, "rb") as f:
        return openai.Audio.transcribe(model, f, prompt=prompt, temperature=temperature)["text"]


def processRow(context, row, dataListener):
    path = context["file"]
    text = transcribe(path, context["apiKey"], context.get("https_proxy"), context["model"],
                      context.get("prompt"), context.get("temperature"))
    dataListener.onData("blockOut", {"streamName": path, "text": text})


def main(port, operator_id):
    from py4j.java_gateway import GatewayParameters, JavaGateway
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = entry.getRunningParameters(operator_id)
    try:
        while True:
            path = entry.readData(operator_id, "streamIn")
            if path is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            text = transcribe(path, params.get("token"), params.get("https_proxy"), params.get("model"),
                              params.get("prompt"), params.get("temperature"))
            row = gateway.new_array(gateway.jvm.java.lang.Object, 6)
            row[0], row[1], row[2] = path, text, len(text)
            rows = gateway.jvm.java.util.ArrayList()
            rows.add(row)
            entry.writeOut(operator_id, "dataOut", rows)
    finally:
        gateway.close()


if __name__ == "__main__" and len(sys.argv) == 3:
    main(sys.argv[1], sys.argv[2])
