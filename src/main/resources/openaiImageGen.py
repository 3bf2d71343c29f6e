# Generates images from prompts through the OpenAI API (openai.Image.create, PNG as base64).
# OpenAITextToImage runs it as `python openaiImageGen.py <gateway port> <operator id>` and exchanges data
# through the engine's py4j gateway; OpenAIImageGenerator (jep) calls processRow(context, row, dataListener).
import base64
import sys
import time

import openai


def generate(prompt, api_key, https_proxy, n, size):
    openai.api_key = api_key
    openai.proxy = https_proxy
    result = openai.Image.create(prompt=prompt, n=n, size=size, response_format="b64_json")
    return [base64.b64decode(item["b64_json"]) for item in result["data"]]


def processRow(context, row, dataListener):
    images = generate(context["prompt"], context["apiKey"], context.get("https_proxy"), context.get("n") or 1,
                      context.get("size") or "256x256")
    for i, png in enumerate(images):
        path = context["outPath"] if i == 0 else "%s_%d" % (context["outPath"], i)
        with open(path, "wb") as f:
            f.write(png)
        dataListener.onData("streamOut", {"streamName": path})


def main(port, operator_id):
    from py4j.java_gateway import GatewayParameters, JavaGateway
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = entry.getRunningParameters(operator_id)
    try:
        while True:
            prompts = entry.readData(operator_id, "dataIn")
            if prompts is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            rows = gateway.jvm.java.util.ArrayList()
            for prompt_and_name in prompts:
                prompt, name = prompt_and_name[0], prompt_and_name[1]
                for i, png in enumerate(generate(prompt, params.get("token"), params.get("https_proxy"),
                                                 params.get("maxNewImages"), params.get("imgSize"))):
                    row = gateway.new_array(gateway.jvm.java.lang.Object, 6)
                    row[0], row[1] = name if i == 0 else "%s_%d" % (name, i), bytearray(png)
                    rows.add(row)
            entry.writeOut(operator_id, "streamOut", rows)
    finally:
        gateway.close()


if __name__ == "__main__" and len(sys.argv) == 3:
    main(sys.argv[1], sys.argv[2])
