// Stand-in for the maker's TextStructExtractor: only the members this project calls.
package org.gardavan.txtx.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.lang.Pair;
import org.gardavan.datax.parser.TextToken;
import org.gardavan.datax.util.text.DataxCharUtils;

/** Cuts a text into paragraphs, sentences or regex-bounded blocks. */
public abstract class TextStructExtractor {
    /** Whether the text a boundary regex matched belongs to the block. */
    public enum BoundaryExtractionMode {
        /** The matched text is kept: a start match begins the block, an end match closes it. */
        INCLUDE,
        /** The matched text is left out of the blocks. */
        EXCLUDE
    }

    /** The non-blank lines of the text, trimmed. */
    public static List<TextToken> extractParagraphs(String text) {
        List<TextToken> tokens = new ArrayList<TextToken>();
        Matcher m = Pattern.compile("[^\\r\\n]+").matcher(text);
        while (m.find()) {
            add(tokens, text, m.start(), m.end());
        }
        return tokens;
    }

    /**
     * The sentences of the text: a sentence ends at a line break or after a run of sentence
     * separators ('.', '?', '。', '！' ...); an English '.' ends one only before a blank or the end.
     * With reservedPunctuation the separators stay at the sentence's end.
     */
    public static List<TextToken> extractSentences(String text, boolean reservedPunctuation) {
        List<TextToken> tokens = new ArrayList<TextToken>();
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '\r') {
                add(tokens, text, start, i);
                start = ++i;
            } else if (DataxCharUtils.isSentenceSeparator(ch) && (ch != '.' || i + 1 == text.length()
                    || Character.isWhitespace(text.charAt(i + 1)))) {
                int end = i;
                while (i < text.length() && DataxCharUtils.isSentenceSeparator(text.charAt(i))) {
                    i++;
                }
                add(tokens, text, start, reservedPunctuation ? i : end);
                start = i;
            } else {
                i++;
            }
        }
        add(tokens, text, start, text.length());
        return tokens;
    }

    /** Like extractBlocks(text, startPair, endPair, boundaryPatterns, false). */
    public static List<TextToken> extractBlocks(String text, Pair<String, BoundaryExtractionMode> startPair,
            Pair<String, BoundaryExtractionMode> endPair,
            List<Pair<String, BoundaryExtractionMode>> boundaryPatterns) {
        return extractBlocks(text, startPair, endPair, boundaryPatterns, false);
    }

    /**
     * The blocks of the text's region that begins at the first match of the start regex and ends
     * at the first match of the end regex after it (the whole text where a pair is null; a start
     * regex that never matches gives no block). Each pair's mode keeps or drops its match. In the
     * region, every match of a boundary regex splits it: INCLUDE puts the matched text at the
     * start of the next block (a heading), EXCLUDE drops it (a separator line). With
     * extractRuleMode the matches themselves are the blocks instead.
     */
    public static List<TextToken> extractBlocks(String text, Pair<String, BoundaryExtractionMode> startPair,
            Pair<String, BoundaryExtractionMode> endPair,
            List<Pair<String, BoundaryExtractionMode>> boundaryPatterns, boolean extractRuleMode) {
        List<TextToken> tokens = new ArrayList<TextToken>();
        int from = 0;
        int to = text.length();
        if (startPair != null) {
            Matcher m = Pattern.compile(startPair.getKey()).matcher(text);
            if (!m.find()) {
                return tokens;
            }
            from = startPair.getValue() == BoundaryExtractionMode.INCLUDE ? m.start() : m.end();
        }
        if (endPair != null) {
            Matcher m = Pattern.compile(endPair.getKey()).matcher(text);
            if (m.find(from)) {
                to = endPair.getValue() == BoundaryExtractionMode.INCLUDE ? m.end() : m.start();
            }
        }
        // The boundary matches in the region, in text order; an overlapped later match is skipped.
        List<int[]> cuts = new ArrayList<int[]>();
        for (int i = from; i < to;) {
            int[] next = null;
            for (Pair<String, BoundaryExtractionMode> rule : boundaryPatterns) {
                Matcher m = Pattern.compile(rule.getKey()).matcher(text).region(i, to);
                if (m.find() && m.end() > m.start() && (next == null || m.start() < next[0])) {
                    next = new int[] {m.start(), m.end(), rule.getValue().ordinal()};
                }
            }
            if (next == null) {
                break;
            }
            cuts.add(next);
            i = next[1];
        }
        int blockStart = from;
        for (int[] cut : cuts) {
            if (extractRuleMode) {
                add(tokens, text, cut[0], cut[1]);
                continue;
            }
            add(tokens, text, blockStart, cut[0]);
            blockStart = cut[2] == BoundaryExtractionMode.INCLUDE.ordinal() ? cut[0] : cut[1];
        }
        if (!extractRuleMode) {
            add(tokens, text, blockStart, to);
        }
        return tokens;
    }

    /** Adds text[start, end) trimmed, unless it is blank. */
    protected static void add(List<TextToken> tokens, String text, int start, int end) {
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (end > start) {
            tokens.add(new TextToken(text.substring(start, end), start));
        }
    }
}
