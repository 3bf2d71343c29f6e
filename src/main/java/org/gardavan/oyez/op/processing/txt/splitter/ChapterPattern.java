/*
 * Holds one chapter number taken from a heading: an optional opening mark, the code, an optional
 * closing mark, and a level equal to the count of dot-separated parts. extractChapter checks
 * whether another line opens with a code of the same level that sorts after the stored one.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

/**
 * 
 * 描述: 章节模式
 * 
 */
public class ChapterPattern implements Serializable {
	protected char startPunc;
	protected String curCode;
	protected int level = 0;
	protected char endPunc;

	public ChapterPattern() {

	}

	public ChapterPattern(char startPunc, String curCode, char endPunc) {
		Validate.notEmpty(curCode, "curCode is empty!");
		this.startPunc = startPunc;
		this.curCode = curCode;
		// Level is the dot-separated part count, so "3" gives 1 and "2.1" gives 2.
		this.level = curCode.split("\\.").length;
		this.endPunc = endPunc;
	}

	public char getStartPunc() {
		return startPunc;
	}

	public String getCurCode() {
		return curCode;
	}

	public void setCurCode(String curCode) {
		Validate.notEmpty(curCode, "curCode is empty!");
		if (this.curCode == null)
			throw new UnsupportedOperationException("");
		this.curCode = curCode;
	}

	public char getEndPunc() {
		return endPunc;
	}

	public String extractChapter(String text) {
		if (curCode == null) {
			return null;
		}

		int begin = startPunc != (char) 0 ? 1 : 0;
		int end = begin;
		if (startPunc != (char) 0) {
			if (startPunc != text.charAt(0)) {
				return null;
			}
		}

		if (endPunc != (char) 0) {
			end = text.indexOf(endPunc, begin);
			if (end == -1) {
				return null;
			}
			// A closing mark found after index 4 is rejected, which keeps accepted codes short.
			if (end > 4) {
				return null;
			}
		} else {
			// Without end punctuation the code is the run of letters, digits and dots, as
			// CommonChapterRecognizer.extractChapterPattern reads it.
			while (end < text.length() && (text.charAt(end) == '.' || Character.isLetterOrDigit(text.charAt(end)))) {
				end++;
			}
		}

		String code = text.substring(begin, end);
		// Example: curCode "2", text "(3)x" with marks '(' and ')' gives begin 1, end 2, code "3";
		// it sorts after "2" and has level 1, so "3" is returned.
		if (curCode.compareTo(code) < 0) {
			int l = code.split("\\.").length;
			if (l == level) {
				return code;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
