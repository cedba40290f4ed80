/*
 * Stateless per-char helpers for classifying and normalizing text. normalize maps full-width forms
 * to half-width and then lowers A–Z. The is* tests check Unicode blocks, numeric ranges or fixed
 * character lists. isLatin combines several of them: it accepts a char in 128..19967 that is
 * neither CJK nor listed punctuation, an apostrophe, or an ASCII letter.
 */
package com.huawei.searchability.analyzer.util;

/**
 * 单个字符比较判断及转换工具类。
 */
public class CharUtil {
    /**
     * Searched linearly by isCjkNumber. It holds 42 entries: Arabic digits, Chinese numerals in
     * plain and formal forms, and unit characters. A match only says the char is numeric; it does
     * not give a digit value.
     */
    private static final char[] NUM_CHAR_ARRAY = {'0', '零', '〇', '1', '一', '壹', '2',
            '二', '两', '俩', '貳', '3', '三', '叁', '4', '四', '肆', '5', '五', '伍',
            '6', '六', '陆', '7', '柒', '七', '8', '捌', '八', '9', '九', '玖', '十',
            '什', '百', '佰', '千', '仟', '万', '萬', '亿', '億'};

    private CharUtil() {
    }

    /**
     * 转小写并转半角。
     *
     * @param src 需要进行规范化的char字符。
     * @return 返回规范化后的字符。
     */
    public static char normalize(char src) {
        // Half-width conversion runs first, so full-width capitals end lower case too. For
        // example, full-width 'Ａ' (0xFF21) ends as 'a'.
        char dst = toHalfAngle(src);
        dst = toLowerCase(dst);
        return dst;
    }

    /**
     * 转小写。
     *
     * @param src 需要进行规范化的char字符。
     * @return 返回规范化大小写的字符。
     */
    private static char toLowerCase(char src) {
        // Only ASCII A–Z change; adding 32 maps 'A' (65) to 'a' (97). Capitals in other scripts
        // pass through unchanged.
        if (src >= 'A' && src <= 'Z') {
            return (char) (src + Constant.UP2LOWER_CASE);
        }
        return src;
    }

    /**
     * 转半角。
     *
     * @param src 需要进行规范化的char字符。
     * @return 返回半角字符。
     */
    private static char toHalfAngle(char src) {
        // Both bounds are exclusive, so 65280 and 65375 themselves are not shifted. Example:
        // full-width '!' (65281) minus 65248 gives 33, the ASCII '!'.
        if (src > Constant.DOUBLE_BYTE_MIN && src < Constant.DOUBLE_BYTE_MAX) {
            return (char) (src - Constant.DOUBLE_TO_HALF_SUB);
        }
        // The full-width space lies outside the shifted range, so it is mapped to 32 separately.
        if (src == Constant.DOUBLE_BYTE_SPACE) {
            return (char) Constant.HALF_BYTE_SPACE;
        }
        return src;
    }

    /**
     * 检查给定的单个字符是否是汉字、韩语、日语字符或者为'〇'。
     *
     * @param character 需要验证的char字符。
     * @return 是汉字、韩语、日语字符或者为'〇'则返回true，否则返回false。
     */
    public static boolean isCjkUnicode(char character) {
        // Works on a single char, so supplementary characters, which arrive as surrogate halves,
        // fall in surrogate blocks and are not counted.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(character);
        // '〇' lies in the CJK Symbols and Punctuation block, which none of the helpers test, so it
        // is checked directly.
        return isIdeographs(ub) || isJapanese(ub) || isKorea(ub) || character == '〇';
    }

    private static boolean isIdeographs(Character.UnicodeBlock ub) {
        // Includes the half-width and full-width forms block, so full-width Latin letters and
        // half-width katakana also count as CJK here.
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    private static boolean isKorea(Character.UnicodeBlock ub) {
        return ub == Character.UnicodeBlock.HANGUL_SYLLABLES
                || ub == Character.UnicodeBlock.HANGUL_JAMO
                || ub == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
    }

    private static boolean isJapanese(Character.UnicodeBlock ub) {
        return ub == Character.UnicodeBlock.HIRAGANA || ub == Character.UnicodeBlock.KATAKANA
                || ub == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS;
    }

    /**
     * 判断字符是否为阿拉伯数字或小数点。
     *
     * @param character 需要验证的char字符。
     * @return 是阿拉伯数字或小数点返回true，否则返回false。
     */
    public static boolean isArbNum(char character) {
        // '.' alone also returns true, so every char of "3.14" passes.
        return character >= '0' && character <= '9' || character == '.';
    }

    /**
     * 判断字符是否为英文字母。
     *
     * @param character 需要验证的char字符。
     * @return 是英文字母返回true，否则返回false。
     */
    public static boolean isLetter(char character) {
        // ASCII letters only; accented letters such as 'é' return false.
        return character >= 'a' && character <= 'z' || character >= 'A' && character <= 'Z';
    }

    /**
     * 判断是否为Byte Order Mask，是BOM则忽略。
     *
     * @param character 需要验证的char字符。
     * @return 是BOM则返回true，否则返回false。
     */
    public static boolean isBom(char character) {
        return character == 65279 || character == 65534;
    }

    /**
     * 判断是否为数字字符（阿拉伯数字或中文数字）。
     *
     * @param character 需要验证的char字符。
     * @return 是数字字符则返回true，否则返回false。
     */
    public static boolean isCjkNumber(char character) {
        for (char c : NUM_CHAR_ARRAY) {
            if (c == character) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断字符是否为标点符号。
     *
     * @param character 需要验证的char字符。
     * @return 是标点符号则返回true，否则返回false。
     */
    public static boolean isPunctuation(char character) {
        // Lists only CJK and typographic punctuation. ASCII marks such as ',' or '!' return false.
        return character == '·' || character == '×' || character == '—' || character == '‘'
                || character == '’' || character == '“' || character == '”' || character == '…'
                || character == '、' || character == '。' || character == '《' || character == '》'
                || character == '『' || character == '』' || character == '【' || character == '】'
                || character == '！' || character == '（' || character == '）' || character == '，'
                || character == '：' || character == '；' || character == '？';
    }

    /**
     * 判断是否是128和19968之间的字符。
     *
     * @param character 需要验证的char字符。
     * @return 是128和19968之间的字符则返回true，否则返回false。
     */
    public static boolean isAscii(char character) {
        // The lower bound is inclusive and the upper bound exclusive, so 'a' (97) is false and 'é'
        // (233) is true.
        return character >= Constant.ASCII_MIN && character < Constant.ASCII_MAX;
    }

    /**
     * 判断是否为拉丁文字符。
     *
     * @param character 需要验证的char字符。
     * @return 是拉丁文字符则返回true，否则返回false。
     */
    public static boolean isLatin(char character) {
        // && binds before ||, so this reads (isAscii && not CJK-or-punctuation) || apostrophe ||
        // ASCII letter. 'é' and 'x' give true; '5' and '-' give false.
        return isAscii(character) && !isCjkOrPunctuation(character) || character == '\''
                || isLetter(character);
    }

    /**
     * 判断是否是CJK或标点符号。
     *
     * @param character 需要验证的char字符。
     * @return 是CJK或标点符号则返回true，否则返回false。
     */
    private static boolean isCjkOrPunctuation(char character) {
        return isCjkUnicode(character) || isPunctuation(character);
    }

    /**
     * 判断是否为中文日期量词。
     *
     * @param str 需要验证的字符串。
     * @return 是中文日期量词则返回true，否则返回false。
     */
    public static boolean isCjkDateMeasure(String str) {
        // Uses equals on each literal, so null and strings longer than one char never match.
        return "年".equals(str) || "月".equals(str) || "日".equals(str) || "号".equals(str);
    }
}
