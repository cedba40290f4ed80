package com.huawei.searchability.searchengine.utils;

import com.huawei.searchability.analyzer.util.CharUtil;

/**
 * Checks on query text.
 */
public class SearchUtils {
    private SearchUtils() {
    }

    /**
     * Whether the text holds a character that none of the analyzer's separators recognises.
     *
     * @param text query text
     * @return true when a character is neither CJK, Latin, a digit nor white space
     */
    public static boolean isNonrecognitionStr(String text) {
        // Empty text returns false. Null text throws.
        for (char character : text.toCharArray()) {
            if (!CharUtil.isCjkUnicode(character) && !CharUtil.isLatin(character) && !CharUtil.isArbNum(character)
                    && !CharUtil.isCjkNumber(character) && !Character.isWhitespace(character)) {
                return true;
            }
        }
        return false;
    }
}
