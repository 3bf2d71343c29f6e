# PaddleOCRExtractor's script: the text of the image in context["targetFile"] (the row's stream,
# stored by the operator), one line of text per line found, written to blockOut as a text block
# of the row's stream.
from paddleocr import PaddleOCR

engines = {}


def processRow(context, row, dataListener):
    lang = context["langType"]
    if lang not in engines:
        engines[lang] = PaddleOCR(lang=lang)
    result = engines[lang].ocr(context["targetFile"])
    text = "\n".join(line[1][0] for page in result for line in (page or []))
    dataListener.onData("blockOut", {"streamName": row.get("streamName"), "content": text, "length": len(text),
                                     "lastModifiedTime": row.get("lastModifiedTime"), "owner": row.get("owner"),
                                     "streamMetas": row.get("streamMetas")})
