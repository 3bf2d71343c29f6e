# SpacyExtractor's script: the terms and, with ner, the named entities of the text in
# context["columnName"], added to the row as lists of TermEntity and NerEntity under the names
# context["terms"] and context["entities"]. TermEntity and NerEntity are imported by the operator.
import spacy

models = {}


def processRow(context, row, dataListener):
    name = context["langModel"]
    if name not in models:
        models[name] = spacy.load(name)
    doc = models[name](row[context["columnName"]] or "")
    row[context["terms"]] = [TermEntity(t.i, t.text, t.idx) for t in doc]
    if context["ner"]:
        row[context["entities"]] = [NerEntity(e.text, e.label_, e.start_char, e.end_char) for e in doc.ents]
    dataListener.onData("dataOut", row)
