# Stand-in for PaddleSpeech's ASRExecutor: the transcript of a WAV file comes from Debian's pocketsphinx (its
# English model); no Paddle model is loaded. A file at another sample rate than the one asked is refused, as
# PaddleSpeech refuses it without force_yes.
import wave

from transformers import transcribe


class ASRExecutor(object):
    def __call__(self, audio_file, model="conformer_wenetspeech", lang="zh", sample_rate=16000, force_yes=False,
                 **kwargs):
        with wave.open(audio_file, "rb") as w:
            rate = w.getframerate()
        if rate != int(sample_rate) and not force_yes:
            raise ValueError("The sample rate of '%s' is %d, not %s" % (audio_file, rate, sample_rate))
        return transcribe(audio_file)
