// Stand-in for the maker's DataxCharUtils: only the members this project calls.
package org.gardavan.datax.util.text;

/** Character classes of Chinese and English text. */
public abstract class DataxCharUtils {
    protected static final String SENTENCE_SEPARATORS = ".!?;。！？；…";
    protected static final String START_PUNCTUATIONS = "(（[【《〈「『{“‘\"";
    protected static final String END_PUNCTUATIONS = ")）]】》〉」』}”’、";
    protected static final String ZH_SIMPLE_NUMS = "〇零一二三四五六七八九十百千万两";
    protected static final String ZH_TRANS_NUMS = "壹贰叁肆伍陆柒捌玖拾佰仟萬";

    /** A character that ends a sentence, such as '.', '!', '?', ';' and their Chinese forms. */
    public static boolean isSentenceSeparator(char ch) {
        return SENTENCE_SEPARATORS.indexOf(ch) != -1;
    }

    /** An opening bracket or quote. */
    public static boolean isStartPunctutaions(char ch) {
        return START_PUNCTUATIONS.indexOf(ch) != -1;
    }

    /** A closing bracket or quote, or the Chinese enumeration comma '、'. */
    public static boolean isEndPunctutaions(char ch) {
        return END_PUNCTUATIONS.indexOf(ch) != -1;
    }

    /** A digit, ASCII or full-width, or a Roman numeral (Ⅰ to Ⅻ). */
    public static boolean isNumSymbol(char ch) {
        return (ch >= '0' && ch <= '9') || (ch >= '０' && ch <= '９') || (ch >= 'Ⅰ' && ch <= 'Ⅻ');
    }

    /** A Chinese numeral in its everyday form (一, 二, 十, 百 ...). */
    public static boolean isZhSimpleNum(char ch) {
        return ZH_SIMPLE_NUMS.indexOf(ch) != -1;
    }

    /** A Chinese numeral in its financial form (壹, 贰, 拾 ...). */
    public static boolean isZhTransNum(char ch) {
        return ZH_TRANS_NUMS.indexOf(ch) != -1;
    }
}
