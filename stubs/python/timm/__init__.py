# Stand-in for the timm package (not served here): create_model(name) gives a model whose logits, one a class of
# transformers' stand-in colour classes, are computed from the image's pixels; no weights are loaded.
import math

from transformers import colour_scores


class Model(object):
    def __init__(self, name):
        self.name = name

    def eval(self):
        return self

    def __call__(self, image):
        return [math.log(s + 1e-6) for s in colour_scores(image)]


def create_model(model_name, pretrained=False, **kwargs):
    return Model(model_name)
