# Stand-in for PaddleOCR (no registry here serves it): PaddleOCR(lang=...).ocr(path) hands the
# image to Debian's tesseract-ocr for the real OCR and answers in PaddleOCR's shape: one list per
# page of [box, (text, confidence)] lines, box being the line's four corners. Languages are
# PaddleOCR's names, mapped to tesseract's; a language whose tesseract data is not installed, or
# a file tesseract can't read, raises ValueError.
import os
import subprocess

__all__ = ['PaddleOCR']

LANGS = {'ch': 'chi_sim', 'cn': 'chi_sim', 'chinese_cht': 'chi_tra', 'en': 'eng', 'fr': 'fra',
         'german': 'deu', 'japan': 'jpn', 'korean': 'kor', 'es': 'spa', 'it': 'ita', 'pt': 'por', 'ru': 'rus'}


class PaddleOCR:
    def __init__(self, lang='ch', **kwargs):
        self.lang = LANGS.get(lang, lang)
        out = subprocess.run(['tesseract', '--list-langs'], capture_output=True, text=True).stdout.split()
        if self.lang not in out:
            raise ValueError("OCR language '%s' (tesseract '%s') is not installed" % (lang, self.lang))

    def ocr(self, img, **kwargs):
        # one thread: tesseract's OpenMP threads slow it down badly on a busy machine
        run = subprocess.run(['tesseract', img, '-', '-l', self.lang, 'tsv'], capture_output=True, text=True,
                             env=dict(os.environ, OMP_THREAD_LIMIT='1'))
        if run.returncode != 0:
            raise ValueError('OCR of %s failed: %s' % (img, run.stderr.strip().replace('\n', '; ')))
        lines = {}
        for row in run.stdout.splitlines()[1:]:
            f = row.split('\t')
            if len(f) < 12 or not f[11].strip() or float(f[10]) < 0:
                continue
            key = tuple(int(x) for x in f[1:5])
            x, y, w, h = (int(v) for v in f[6:10])
            words, box, confs = lines.setdefault(key, ([], [x, y, x + w, y + h], []))
            words.append(f[11])
            confs.append(float(f[10]) / 100)
            box[:] = [min(box[0], x), min(box[1], y), max(box[2], x + w), max(box[3], y + h)]
        page = []
        for words, (x0, y0, x1, y1), confs in lines.values():
            page.append([[[x0, y0], [x1, y0], [x1, y1], [x0, y1]], (' '.join(words), sum(confs) / len(confs))])
        return [page]
