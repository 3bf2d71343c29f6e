/*
 * Contract for telling whether a text line is a chapter heading.
 */
package org.gardavan.oyez.op.processing.txt.splitter;

/**
 * 
 * 描述: 章节识别
 * 
 */
public interface ChapterRecognizer {
	boolean isChapterPattern(String text);

	ChapterPattern extractChapterPattern(String text);
}
