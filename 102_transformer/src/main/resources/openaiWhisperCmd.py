# OpenAIWhisper's command: python openaiWhisperCmd.py <param file> <data file> <result file>.
# Transcribes the audio data file with whisper and writes the text, its language and its time span as JSON.
import json
import sys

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


if __name__ == "__main__":
    main(*sys.argv[1:4])
