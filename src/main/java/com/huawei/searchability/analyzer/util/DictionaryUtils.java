/*
 * Binary search of a sorted BaseDic, whose entries are fetched through parallel offset and length
 * arrays. consult compares a slice of the query chars with each probed entry. An exact match
 * returns a Hit with the matched word and the entry after it. A miss returns a Hit marked -1 when
 * the slice is a prefix of the entry at the insertion point, and NOT_EXIST (-2) otherwise, as it
 * does when any array is null.
 */
package com.huawei.searchability.analyzer.util;

import com.huawei.searchability.analyzer.dic.BaseDic;
import com.huawei.searchability.analyzer.words.Hit;
import com.huawei.searchability.analyzer.words.Word;

/**
 * 词典查询工具类。
 */
public class DictionaryUtils {

    private DictionaryUtils() {
    }

    /**
     * 在指定词库中二分查询给定字符段，返回命中结果。
     *
     * @param chars 需要查询的字符数组。
     * @param baseDic 查询的词库。
     * @param startOffset 开始查询的偏移量。
     * @param length 查询字符组长度。
     * @return 符合匹配范围则返回设定指定范围的词语，否则返回-2。
     */
    public static Hit consult(char[] chars, BaseDic baseDic, int startOffset, int length) {
        int[] offsets = baseDic.getOffset();
        byte[] lengths = baseDic.getLength();
        if (offsets == null || lengths == null || chars == null) {
            return Constant.NOT_EXIST;
        }
        int start = 0;
        int baseEnd = baseDic.getTotalLength();
        int end = baseEnd - 1;
        char[] charsBasic = null;
        while (start <= end) {
            // + binds before >>>, so this is (start + end) >>> 1. The unsigned shift keeps the
            // midpoint right even if the sum overflows int.
            int mid = start + end >>> 1;
            charsBasic = baseDic.getDicArray(offsets[mid], lengths[mid]);
            int compare = compareTo(chars, charsBasic, startOffset, length);
            if (compare == 0) {
                int next = mid + 1;

                // 完全匹配时，返回命中的词及其后一个词。
                return getEqualHit(charsBasic, baseDic.getDicArray(offsets[next], lengths[next]), baseEnd, next);
            }
            if (compare < 0) {
                end = mid - 1;
            } else {
                start = mid + 1;
            }
        }
        // start is now the insertion point. Past the last entry nothing follows the slice, so no
        // prefix is possible.
        if (start >= baseEnd) {
            return Constant.NOT_EXIST;
        }

        // 未完全匹配时，若查询字符段是后一个词的前缀则返回-1，否则返回-2。
        return getHit(new String(chars), new String(baseDic.getDicArray(offsets[start], lengths[start])),
                startOffset, length);
    }

    private static int compareTo(char[] chars, char[] chars2, int offset, int length) {
        int len1 = chars.length;
        int len2 = chars2.length;
        int minLen = length < len2 ? length : len2;
        // The compared length is also capped by the chars left after offset in the query array.
        minLen = len1 - offset < minLen ? len1 - offset : minLen;
        for (int i = 0; i < minLen; i++) {
            if (chars[offset + i] < chars2[i]) {
                return -1;
            } else if (chars[offset + i] > chars2[i]) {
                return 1;
            }
        }
        // When the common part is equal, the shorter sorts first: a result below 0 means the slice
        // is shorter than the entry, and 0 means both are the same length.
        return length - len2;
    }

    private static Hit getHit(String baseString, String nextString, int offset, int length) {
        boolean isPrefix = true;
        // An entry shorter than the slice cannot have the slice as its prefix.
        if (nextString.length() < length) {
            isPrefix = false;
        }
        if (isPrefix && baseString.substring(offset, offset + length)
                .compareTo(nextString.substring(0, length)) != 0) {
            isPrefix = false;
        }
        return isPrefix ? new Hit(Constant.EXIST_START_WORD_INDEX, new Word(), new Word(nextString))
                : Constant.NOT_EXIST;
    }

    private static Hit getEqualHit(char[] chars, char[] charsNext, int length, int index) {
        // index reaching the entry count means the match was the last entry, so the following word
        // is left empty.
        if (index >= length) {
            return new Hit(index, new Word(new String(chars)), new Word());
        }
        return new Hit(index, new Word(new String(chars)), new Word(new String(charsNext)));
    }
}
