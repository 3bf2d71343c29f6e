# Stand-in for the diffusers package (not served here): DiffusionPipeline.from_pretrained(name)(prompt, ...) draws
# images from the prompt's words (a stripe a word, its colour hashed from the word; with an input image, the
# stripes are blended over it); no weights are loaded.
import hashlib

from PIL import Image


class Output(object):
    def __init__(self, images):
        self.images = images


class DiffusionPipeline(object):
    def __init__(self, name):
        self.name = name

    @classmethod
    def from_pretrained(cls, name, **kwargs):
        return cls(name)

    def __call__(self, prompt="", image=None, num_images_per_prompt=1, width=256, height=256, **kwargs):
        words = prompt.split() or ["empty"]
        images = []
        for n in range(num_images_per_prompt or 1):
            size = image.size if image is not None else (width, height)
            drawn = Image.new("RGB", size)
            stripe = max(1, size[1] // len(words))
            for i, word in enumerate(words):
                colour = tuple(hashlib.md5(("%s%d" % (word, n)).encode("utf-8")).digest()[:3])
                drawn.paste(colour, (0, i * stripe, size[0], min(size[1], (i + 1) * stripe)))
            images.append(Image.blend(image.convert("RGB"), drawn, 0.5) if image is not None else drawn)
        return Output(images)


AutoPipelineForText2Image = AutoPipelineForImage2Image = DiffusionPipeline
