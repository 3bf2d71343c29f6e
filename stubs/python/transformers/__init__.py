# Stand-in for the transformers package (not served here): pipeline(task, ...) with the tasks the operators'
# scripts run. No model weights are loaded: every answer is computed from the input itself (labels scored from
# the words or pixels, embeddings hashed from the words, speech through Debian's espeak-ng, text from audio
# through Debian's pocketsphinx).
import hashlib
import math
import re
import subprocess
import wave

WORD = re.compile(r"\w+", re.UNICODE)
POSITIVE = set("good great excellent happy love like nice fine best wonderful fast clean glad".split())
NEGATIVE = set("bad poor terrible sad hate awful worst slow dirty broken angry wrong".split())
COLOURS = ["red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta", "black", "white", "grey"]
WORDS = {"de": {"the": "der", "cat": "Katze", "dog": "Hund", "house": "Haus", "is": "ist", "red": "rot", "green": "grün",
                "big": "groß", "small": "klein", "and": "und", "a": "ein", "blue": "blau", "sun": "Sonne"},
         "fr": {"the": "le", "cat": "chat", "dog": "chien", "house": "maison", "is": "est", "red": "rouge",
                "green": "vert", "big": "grand", "small": "petit", "and": "et", "a": "un", "blue": "bleu", "sun": "soleil"}}


def _softmax(values):
    m = max(values)
    e = [math.exp(v - m) for v in values]
    return [v / sum(e) for v in e]


def embed(text, dim=8):
    """A unit vector of the words' hashes."""
    vector = [0.0] * dim
    for word in WORD.findall(text.lower()):
        h = hashlib.md5(word.encode("utf-8")).digest()
        for i in range(dim):
            vector[i] += (h[i] - 127.5) / 127.5
    norm = math.sqrt(sum(v * v for v in vector)) or 1.0
    return [v / norm for v in vector]


def _overlap(text, label):
    a, b = embed(text), embed(label)
    words = set(WORD.findall(text.lower()))
    return sum(x * y for x, y in zip(a, b)) + 2.0 * len(words & set(WORD.findall(label.lower())))


def _image(image):
    from PIL import Image
    if isinstance(image, str):
        image = Image.open(image)
    return image.convert("RGB")


def colour_scores(image):
    """One score a colour of COLOURS: the share of the image's pixels nearest to it."""
    counts = [0.0] * len(COLOURS)
    for pixel in _image(image).resize((32, 32)).getdata():
        counts[colour_scores_pixel(pixel)] += 1
    return [c / 1024.0 for c in counts]


def _top(labels, scores, top_k):
    ranked = sorted(zip(labels, scores), key=lambda p: -p[1])[:top_k or len(labels)]
    return [{"label": l, "score": round(s, 6)} for l, s in ranked]


def _wav(path):
    with wave.open(path, "rb") as w:
        rate, n, width = w.getframerate(), w.getnframes(), w.getsampwidth()
        frames = w.readframes(n)
    samples = [int.from_bytes(frames[i:i + width], "little", signed=True) / float(2 ** (8 * width - 1))
               for i in range(0, len(frames) - width + 1, width)]
    return rate, samples


def transcribe(path):
    rate, _ = _wav(path)
    out = subprocess.run(["pocketsphinx_continuous", "-infile", path, "-samprate", str(rate), "-logfn", "/dev/null"],
                         stdout=subprocess.PIPE, stderr=subprocess.DEVNULL, check=True)
    return " ".join(l.strip() for l in out.stdout.decode("utf-8").splitlines() if l.strip())


class Pipeline(object):
    def __init__(self, task, model=None, **kwargs):
        self.task, self.model, self.kwargs = task, model, kwargs

    def __call__(self, inputs, **kw):
        if isinstance(inputs, list):
            return [self(i, **kw) for i in inputs]
        return getattr(self, "_" + self.task.replace("-", "_"))(inputs, **dict(self.kwargs, **kw))

    def _text_classification(self, text, top_k=1, function_to_apply=None, **kw):
        words = WORD.findall(text.lower())
        pos, neg = sum(w in POSITIVE for w in words), sum(w in NEGATIVE for w in words)
        scores = _softmax([float(pos), float(neg)])
        return _top(["POSITIVE", "NEGATIVE"], scores, top_k)

    def _token_classification(self, text, aggregation_strategy="none", **kw):
        tokens, previous = [], ""
        for i, m in enumerate(re.finditer(r"\w+", text)):
            word = m.group(0)
            if word[0].isupper() and (m.start() > 0 and not text[:m.start()].rstrip().endswith(".")):
                label = "LOC" if previous in ("in", "at", "from", "to") else "ORG" if word.isupper() else "PER"
                score = round(0.5 + 0.5 * len(word) / (len(word) + 2), 6)
                entity = {"entity": "B-" + label, "score": score, "index": i + 1, "word": word,
                          "start": m.start(), "end": m.end()}
                if aggregation_strategy not in (None, "none"):
                    entity = {"entity_group": label, "score": score, "word": word, "start": m.start(), "end": m.end()}
                tokens.append(entity)
            previous = word.lower()
        return tokens

    def _zero_shot_classification(self, text, candidate_labels=(), hypothesis_template="This example is {}.",
                                  multi_label=False, **kw):
        if isinstance(candidate_labels, str):
            candidate_labels = [l.strip() for l in candidate_labels.split(",")]
        raw = [_overlap(text, hypothesis_template.format(l)) for l in candidate_labels]
        scores = [1 / (1 + math.exp(-r)) for r in raw] if multi_label else _softmax(raw)
        ranked = sorted(zip(candidate_labels, scores), key=lambda p: -p[1])
        return {"sequence": text, "labels": [l for l, _ in ranked], "scores": [s for _, s in ranked]}

    def _feature_extraction(self, text, **kw):
        return [[embed(w) for w in WORD.findall(text)] or [embed(text)]]

    def _fill_mask(self, text, top_k=5, **kw):
        mask = "[MASK]" if "[MASK]" in text else "<mask>"
        if mask not in text:
            raise ValueError("No mask_token (%s) found on the input" % mask)
        words = [w for w in WORD.findall(text.replace(mask, " ")) if len(w) > 1]
        candidates = list(dict.fromkeys(sorted(words, key=lambda w: (-len(w), w)))) or ["it"]
        scores = _softmax([float(len(c)) for c in candidates])
        return [{"score": round(s, 6), "token": int(hashlib.md5(c.encode()).hexdigest()[:4], 16), "token_str": c,
                 "sequence": text.replace(mask, c, 1)} for c, s in list(zip(candidates, scores))[:top_k]]

    def _text_generation(self, text, max_new_tokens=8, num_return_sequences=1, return_full_text=True, **kw):
        words = WORD.findall(text)
        results = []
        for n in range(num_return_sequences or 1):
            more = " ".join((words[::-1] * (max_new_tokens or 8))[n:n + (max_new_tokens or 8)])
            results.append({"generated_text": (text + " " + more) if return_full_text else more})
        return results

    def _summarization(self, text, max_length=30, **kw):
        sentences = [s.strip() for s in re.split(r"(?<=[.!?])\s+", text) if s.strip()]
        freq = {}
        for w in WORD.findall(text.lower()):
            freq[w] = freq.get(w, 0) + 1
        best = max(sentences, key=lambda s: sum(freq[w] for w in WORD.findall(s.lower())) / (1 + len(s.split())))
        return [{"summary_text": " ".join(best.split()[:max_length])}]

    def _translation(self, text, src_lang="en", tgt_lang="de", **kw):
        table = WORDS.get((tgt_lang or "de")[:2], {})
        out = re.sub(r"\w+", lambda m: table.get(m.group(0).lower(), m.group(0)), text)
        return [{"translation_text": out}]

    def _text_to_speech(self, text, **kw):
        wav = subprocess.run(["espeak-ng", "--stdout", text], stdout=subprocess.PIPE, check=True).stdout
        import io
        with wave.open(io.BytesIO(wav), "rb") as w:
            rate, frames = w.getframerate(), w.readframes(w.getnframes())
        samples = [int.from_bytes(frames[i:i + 2], "little", signed=True) / 32768.0 for i in range(0, len(frames), 2)]
        return {"audio": samples, "sampling_rate": rate}

    _text_to_audio = _text_to_speech

    def _automatic_speech_recognition(self, path, **kw):
        return {"text": transcribe(path)}

    def _audio_classification(self, path, top_k=5, **kw):
        rate, samples = _wav(path)
        n = max(len(samples), 1)
        energy = math.sqrt(sum(s * s for s in samples) / n)
        crossings = sum(1 for a, b in zip(samples, samples[1:]) if (a < 0) != (b < 0)) / n
        scores = _softmax([-energy * 50 + 1, energy * 20 * (1 - abs(crossings - 0.1) * 5), energy * 20 * crossings * 5])
        return _top(["silence", "speech", "noise"], scores, top_k)

    def _image_classification(self, image, top_k=5, **kw):
        return _top(["LABEL_%d" % i for i in range(len(COLOURS))], colour_scores(image), top_k)

    def _zero_shot_image_classification(self, image, candidate_labels=(), hypothesis_template="This is a photo of {}.",
                                        **kw):
        if isinstance(candidate_labels, str):
            candidate_labels = [l.strip() for l in candidate_labels.split(",")]
        colours = colour_scores(image)
        raw = [sum(colours[i] * 10 for i, c in enumerate(COLOURS) if c in hypothesis_template.format(l).lower())
               for l in candidate_labels]
        return _top(list(candidate_labels), _softmax(raw), None)

    def _object_detection(self, image, threshold=0.9, **kw):
        """One box a colour that covers a tenth of the image at least: the bounding box of its pixels."""
        img = _image(image)
        small, (w, h) = img.resize((32, 32)), img.size
        boxes = {}
        for idx, pixel in enumerate(small.getdata()):
            x, y, i = idx % 32, idx // 32, colour_scores_pixel(pixel)
            if i >= 8:
                continue
            c = COLOURS[i]
            x0, y0, x1, y1, n = boxes.get(c, (x, y, x, y, 0))
            boxes[c] = (min(x0, x), min(y0, y), max(x1, x), max(y1, y), n + 1)
        result = []
        for c, (x0, y0, x1, y1, n) in boxes.items():
            score = n / float((x1 - x0 + 1) * (y1 - y0 + 1))
            if n >= 102 and score >= min(threshold, 0.99):
                result.append({"score": round(score, 6), "label": c + " object",
                               "box": {"xmin": x0 * w // 32, "ymin": y0 * h // 32,
                                       "xmax": (x1 + 1) * w // 32, "ymax": (y1 + 1) * h // 32}})
        return result

    def _image_feature_extraction(self, image, **kw):
        return [[colour_scores(image)]]

    def _image_segmentation(self, image, threshold=0.9, **kw):
        """A mask a colour of the image: white where the pixel is nearest to it."""
        from PIL import Image
        img = _image(image)
        result = []
        for i, share in enumerate(colour_scores(img)):
            if share <= 0:
                continue
            mask = Image.new("L", img.size)
            mask.putdata([255 if colour_scores_pixel(p) == i else 0 for p in img.getdata()])
            result.append({"score": round(share, 6), "label": COLOURS[i], "mask": mask})
        return result

    def _image_to_text(self, image, max_new_tokens=20, **kw):
        scores = colour_scores(image)
        names = [COLOURS[i] for i in sorted(range(len(scores)), key=lambda i: -scores[i]) if scores[i] > 0.1]
        w, h = _image(image).size
        text = "a %s picture of %s" % ("wide" if w > h else "tall" if h > w else "square", " and ".join(names))
        return [{"generated_text": " ".join(text.split()[:max_new_tokens])}]

    def _video_classification(self, path, top_k=5, num_frames=8, **kw):
        import cv2
        from PIL import Image
        video = cv2.VideoCapture(path)
        total, frames = int(video.get(cv2.CAP_PROP_FRAME_COUNT)), []
        for i in range(num_frames or 8):
            video.set(cv2.CAP_PROP_POS_FRAMES, i * max(total, 1) // (num_frames or 8))
            ok, frame = video.read()
            if ok:
                frames.append(colour_scores(Image.fromarray(cv2.cvtColor(frame, cv2.COLOR_BGR2RGB))))
        video.release()
        if not frames:
            raise ValueError("Cannot read frames of '%s'" % path)
        mean = [sum(f[i] for f in frames) / len(frames) for i in range(len(COLOURS))]
        return _top(["%s scene" % c for c in COLOURS], mean, top_k)


def colour_scores_pixel(pixel):
    """The index in COLOURS of the colour nearest to an (r, g, b) pixel."""
    import colorsys
    r, g, b = pixel
    h, s, v = colorsys.rgb_to_hsv(r / 255.0, g / 255.0, b / 255.0)
    if v < 0.2:
        return 8
    if s < 0.2:
        return 9 if v > 0.8 else 10
    degrees = h * 360
    for i, upper in enumerate((15, 45, 70, 160, 200, 250, 290, 345)):
        if degrees < upper:
            return i
    return 0


TASKS = {"sentiment-analysis": "text-classification", "ner": "token-classification", "text-to-audio": "text-to-speech"}


def pipeline(task=None, model=None, **kwargs):
    task = TASKS.get(task, task)
    if task.startswith("translation"):
        parts = task.split("_")
        kwargs.setdefault("tgt_lang", parts[-1] if len(parts) == 4 else "de")
        task = "translation"
    p = Pipeline(task, model, **kwargs)
    if not hasattr(p, "_" + task.replace("-", "_")):
        raise KeyError("Unknown task %s" % task)
    return p
