# OpenAIWhisper's command: python openaiWhisperCmd.py <param file> <data file> <result file>.
# Transcribes the audio data file with whisper and writes the text, its language and its time span as JSON.
# 089's OpenAIWhisper runs it as `python openaiWhisperCmd.py <gateway port> <operator id>` instead: the audio files
# come through the engine's py4j gateway and [streamName, text, length, position, page, meta] rows go back.
import json
import sys
import time

import whisper


def main(param_file, data_file, result_file):
    with open(param_file, encoding="utf-8") as f:
        params = json.load(f)
    options = {"temperature": params.get("temperature") or 0.0}
    if params.get("audioLang"):
        options["language"] = params["audioLang"]
    model = whisper.load_model(params.get("model") or "base")
    result = model.transcribe(data_file, **options)
    segments = result.get("segments") or []
    row = {
        "text": result["text"].strip(),
        "language": result.get("language"),
        "start": segments[0]["start"] if segments else 0.0,
        "end": segments[-1]["end"] if segments else 0.0,
    }
    with open(result_file, "w", encoding="utf-8") as f:
        json.dump(row, f)


def serve(port, operator_id):
    from py4j.java_gateway import GatewayParameters, JavaGateway
    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=int(port), auto_convert=True))
    entry = gateway.entry_point
    params = dict(entry.getRunningParameters(operator_id).items())
    model = whisper.load_model(params.get("modelName") or "small")
    try:
        while True:
            data = entry.readData(operator_id, "streamIn")
            if data is None:
                if entry.isFinished(operator_id):
                    break
                time.sleep(0.1)
                continue
            # a path, or in audioColumnMode the rows, each naming its language in audioLangColumn
            files = [(data, params.get("audioLang"))] if isinstance(data, str) else \
                [(row["streamName"], row.get(params.get("audioLangColumn"))) for row in data]
            rows = gateway.jvm.java.util.ArrayList()
            for position, (path, lang) in enumerate(files):
                options = {"temperature": params.get("temperature") or 0.0}
                if lang:
                    options["language"] = lang
                result = model.transcribe(path, **options)
                text = result["text"].strip()
                row = gateway.new_array(gateway.jvm.java.lang.Object, 6)
                row[0], row[1], row[2], row[3], row[4] = path, text, len(text), position, 0
                row[5] = {"language": result.get("language")}
                rows.add(row)
            entry.writeOut(operator_id, "dataOut", rows)
    finally:
        gateway.close()


if __name__ == "__main__" and len(sys.argv) == 3:
    serve(sys.argv[1], sys.argv[2])
elif __name__ == "__main__":
    main(*sys.argv[1:4])
