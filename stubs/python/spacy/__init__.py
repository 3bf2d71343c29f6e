# Stand-in for spaCy (no registry here serves it): load(name) gives a pipeline that splits a text
# into tokens and finds named entities by plain rules over the text itself:
#  - numbers are CARDINAL, four-digit years (1000-2999) DATE;
#  - runs of capitalized words are entities: ORG when the run ends with a company or institution
#    word, GPE after "in", "at", "from" or "to", else PERSON. A single capitalized word that opens
#    a sentence is taken for an ordinary word.
# Only the members the project's scripts use: load, Language.__call__, Doc (iteration, ents, text),
# Token (text, idx, i), Span (text, label_, start_char, end_char).
import re

__all__ = ['load']

LANGS = ('en', 'de', 'fr', 'es', 'it', 'nl', 'pt')
ORG_WORDS = {'inc', 'corp', 'ltd', 'gmbh', 'company', 'bank', 'university', 'institute', 'group', 'foundation'}
PLACE_WORDS = {'in', 'at', 'from', 'to'}
TOKEN = re.compile(r"\w+(?:[-'.]\w+)*|[^\w\s]")


class Token:
    def __init__(self, text, idx, i):
        self.text, self.idx, self.i = text, idx, i

    def __repr__(self):
        return self.text


class Span:
    def __init__(self, doc, start, end, label):
        self.doc, self.start, self.end, self.label_ = doc, start, end, label
        self.start_char = doc[start].idx
        self.end_char = doc[end - 1].idx + len(doc[end - 1].text)
        self.text = doc.text[self.start_char:self.end_char]

    def __repr__(self):
        return self.text


class Doc:
    def __init__(self, text):
        self.text = text
        self.tokens = [Token(m.group(), m.start(), i) for i, m in enumerate(TOKEN.finditer(text))]
        self.ents = self._entities()

    def __iter__(self):
        return iter(self.tokens)

    def __len__(self):
        return len(self.tokens)

    def __getitem__(self, i):
        return self.tokens[i]

    def _entities(self):
        ents, toks, i = [], self.tokens, 0
        while i < len(toks):
            t = toks[i].text
            if t.isdigit():
                ents.append(Span(self, i, i + 1, 'DATE' if len(t) == 4 and t[0] in '12' else 'CARDINAL'))
                i += 1
                continue
            if not (t[:1].isupper() and t[:1].isalpha()):
                i += 1
                continue
            j = i
            while j < len(toks) and toks[j].text[:1].isupper() and toks[j].text[:1].isalpha():
                j += 1
            before = toks[i - 1].text if i > 0 else '.'
            if j - i > 1 or before not in '.!?':
                if toks[j - 1].text.lower().rstrip('.') in ORG_WORDS:
                    label = 'ORG'
                elif before.lower() in PLACE_WORDS:
                    label = 'GPE'
                else:
                    label = 'PERSON'
                ents.append(Span(self, i, j, label))
            i = j
        return tuple(ents)


class Language:
    def __init__(self, name):
        self.name = name

    def __call__(self, text):
        return Doc(text or '')


def load(name):
    if name.split('_')[0] not in LANGS or '_core_' not in name:
        raise OSError("[E050] Can't find model '%s'." % name)
    return Language(name)
