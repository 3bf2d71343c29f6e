# Stand-in for the whisper package (not served here): load_model(name).transcribe(path) with the calls the
# project's scripts make. The transcript comes from Debian's pocketsphinx (pocketsphinx_continuous) on the WAV
# file itself; no model weights are loaded.
import subprocess
import wave


class Model:
    def __init__(self, name):
        self.name = name

    def transcribe(self, audio, language=None, temperature=0.0, **kwargs):
        with wave.open(audio, "rb") as w:
            rate = w.getframerate()
            duration = w.getnframes() / float(rate)
        out = subprocess.run(
            ["pocketsphinx_continuous", "-infile", audio, "-samprate", str(rate), "-logfn", "/dev/null"],
            stdout=subprocess.PIPE, stderr=subprocess.DEVNULL, check=True)
        text = " ".join(line.strip() for line in out.stdout.decode("utf-8").splitlines() if line.strip())
        lang = language or "en"
        return {"text": text, "language": lang,
                "segments": [{"id": 0, "start": 0.0, "end": round(duration, 2), "text": text}]}


def load_model(name="base", **kwargs):
    return Model(name)
