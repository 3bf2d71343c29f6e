# Stand-in for deepface's DeepFace module (not served here): extract_faces, analyze, represent and verify with the
# calls the operators' scripts make. No face model is loaded: a face is a connected region of skin-coloured pixels
# (YCbCr bounds), its attributes and its embedding are computed from its pixels.
import math

from PIL import Image

GRID = 64


def _faces(img_path, enforce_detection=True, **kwargs):
    image = Image.open(img_path).convert("RGB")
    w, h = image.size
    ycc = image.resize((GRID, GRID)).convert("YCbCr")
    skin = [77 <= cb <= 127 and 133 <= cr <= 173 and y > 40 for y, cb, cr in ycc.getdata()]
    seen, faces = set(), []
    for start in range(GRID * GRID):
        if not skin[start] or start in seen:
            continue
        stack, cells = [start], []
        seen.add(start)
        while stack:
            c = stack.pop()
            cells.append(c)
            x, y = c % GRID, c // GRID
            for nx, ny in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
                n = ny * GRID + nx
                if 0 <= nx < GRID and 0 <= ny < GRID and skin[n] and n not in seen:
                    seen.add(n)
                    stack.append(n)
        if len(cells) < 24:
            continue
        xs, ys = [c % GRID for c in cells], [c // GRID for c in cells]
        x0, y0, x1, y1 = min(xs), min(ys), max(xs) + 1, max(ys) + 1
        area = {"x": x0 * w // GRID, "y": y0 * h // GRID, "w": (x1 - x0) * w // GRID, "h": (y1 - y0) * h // GRID}
        crop = image.crop((area["x"], area["y"], area["x"] + area["w"], area["y"] + area["h"]))
        faces.append((crop, area, round(len(cells) / float((x1 - x0) * (y1 - y0)), 4)))
    if not faces and enforce_detection:
        raise ValueError("Face could not be detected in %s. Please confirm that the picture is a face photo "
                         "or consider to set enforce_detection param to False." % img_path)
    if not faces:
        faces.append((image, {"x": 0, "y": 0, "w": w, "h": h}, 0.0))
    return faces


def extract_faces(img_path, target_size=(224, 224), detector_backend="opencv", enforce_detection=True, align=True,
                  grayscale=False, **kwargs):
    result = []
    for crop, area, confidence in _faces(img_path, enforce_detection):
        face = crop.resize(tuple(target_size))
        face = face.convert("L") if grayscale else face
        pixels = [[c / 255.0 for c in (p if isinstance(p, tuple) else (p,))] for p in face.getdata()]
        result.append({"face": pixels, "facial_area": area, "confidence": confidence})
    return result


def _embedding(crop, size=4):
    """The colours of a size x size grid over the face, centred on mid-grey, as a unit vector."""
    vector = [c - 128.0 for pixel in crop.resize((size, size)).getdata() for c in pixel]
    norm = math.sqrt(sum(v * v for v in vector)) or 1.0
    return [v / norm for v in vector]


def represent(img_path, model_name="VGG-Face", enforce_detection=True, detector_backend="opencv", align=True,
              normalization="base", **kwargs):
    return [{"embedding": _embedding(crop), "facial_area": area, "face_confidence": confidence}
            for crop, area, confidence in _faces(img_path, enforce_detection)]


def verify(img1_path, img2_path, model_name="VGG-Face", detector_backend="opencv", distance_metric="cosine",
           enforce_detection=True, align=True, normalization="base", **kwargs):
    a = represent(img1_path, enforce_detection=enforce_detection)[0]["embedding"]
    b = represent(img2_path, enforce_detection=enforce_detection)[0]["embedding"]
    if distance_metric == "cosine":
        distance = 1 - sum(x * y for x, y in zip(a, b))
    else:
        distance = math.sqrt(sum((x - y) ** 2 for x, y in zip(a, b)))
    threshold = 0.4 if distance_metric == "cosine" else 0.86
    return {"verified": distance <= threshold, "distance": distance, "threshold": threshold, "model": model_name,
            "detector_backend": detector_backend, "similarity_metric": distance_metric}


def analyze(img_path, actions=("emotion", "age", "gender"), enforce_detection=True,
            detector_backend="opencv", align=True, **kwargs):
    result = []
    for crop, area, confidence in _faces(img_path, enforce_detection):
        pixels = list(crop.getdata())
        r, g, b = [sum(p[i] for p in pixels) / float(len(pixels)) for i in range(3)]
        brightness = (r + g + b) / 3.0
        face = {"region": area, "face_confidence": confidence}
        if "age" in actions:
            face["age"] = int(20 + (255 - brightness) / 255.0 * 50)
        if "gender" in actions:
            face["dominant_gender"] = "Woman" if r - g > 60 else "Man"
        if "emotion" in actions:
            face["dominant_emotion"] = "happy" if brightness > 150 else "neutral"
        result.append(face)
    return result
