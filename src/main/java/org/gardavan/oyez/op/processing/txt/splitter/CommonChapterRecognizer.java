/*
 * Recognizes heading lines by shape: a line qualifies only when it is non-empty, shorter than
 * maxTitleSize and does not end with a sentence separator. extractChapterPattern then scans the
 * leading characters for an optional opening mark, a code of letters, digits and dots, and an
 * optional closing mark. The code is accepted if it contains a dot or passes isChapterCode.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

import org.apache.commons.lang3.Validate;
import org.gardavan.datax.util.text.DataxCharUtils;

/**
 * 
 * 描述: 普通章节识别器
 * 
 */
public class CommonChapterRecognizer implements ChapterRecognizer {
	protected int maxTitleSize = 0;

	public CommonChapterRecognizer(int maxTitleSize) {
		Validate.isTrue(maxTitleSize > 0, "maxTitleSize less than 1!");
		this.maxTitleSize = maxTitleSize;
	}

	@Override
	public boolean isChapterPattern(String text) {
		if (!text.isEmpty() && text.length() < maxTitleSize
				&& !DataxCharUtils.isSentenceSeparator(text.charAt(text.length() - 1)))
			return true;
		else
			return false;
	}

	@Override
	public ChapterPattern extractChapterPattern(String text) {
		if (!text.isEmpty() && text.length() < maxTitleSize
				&& !DataxCharUtils.isSentenceSeparator(text.charAt(text.length() - 1))) {
			StringBuilder sbud = new StringBuilder();
			char startPunc = (char) 0;
			char endPunc = (char) 0;

			// Example: "1.2 Scope" gives code "1.2" with no marks, because the space ends the
			// scan, and yields a level-2 pattern.
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (DataxCharUtils.isStartPunctutaions(ch)) {
					startPunc = ch;
				} else if (DataxCharUtils.isEndPunctutaions(ch)) {
					endPunc = ch;
					break;
				} else if (ch == '.') {
					sbud.append('.');
				} else if (Character.isLetterOrDigit(ch)) {
					sbud.append(ch);
				} else {
					break;
				}
			}
			return extractChapterPattern(startPunc, sbud.toString(), endPunc);
		} else {
			return null;
		}
	}

	protected ChapterPattern extractChapterPattern(char startPunc, String code,
			char endPunc) {
		if (code.isEmpty()) {
			return null;
		}

		int index = code.indexOf('.');
		// Any code containing a dot is accepted without checking its characters.
		if (index != -1) {
			return new ChapterPattern(startPunc, code, endPunc);
		}

		if (isChapterCode(code)) {
			return new ChapterPattern(startPunc, code, endPunc);
		}

		return null;
	}

	protected boolean isChapterCode(String code) {
		// Every character must lie between 'A' and 'z' or pass one of the DataxCharUtils number
		// checks; an empty code never reaches here.
		for (int i = 0; i < code.length(); i++) {
			char ch = code.charAt(i);
			if (!((ch >= 'A' && ch <= 'z') || DataxCharUtils.isNumSymbol(ch)
					|| DataxCharUtils.isZhSimpleNum(ch) || DataxCharUtils
						.isZhTransNum(ch))) {
				return false;
			}
		}

		return true;
	}
}
