/*
 * Wraps the shared CharMeasureDic. The constructor loads the measure-word resource into it,
 * consult looks up a span of a Buff's chars through DictionaryUtils.consult, and
 * getCjkMeasureOffset calls consult with growing lengths to find the longest measure word at a
 * position.
 */
package com.huawei.searchability.analyzer.dictionary;

import com.huawei.searchability.analyzer.dic.CharMeasureDic;
import com.huawei.searchability.analyzer.util.Constant;
import com.huawei.searchability.analyzer.util.DictionaryUtils;
import com.huawei.searchability.analyzer.words.Buff;
import com.huawei.searchability.analyzer.words.Hit;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;

public class CjkMeasureDictionary {
    private static final String TAG = "CjkMeasureDictionary";

    private CharMeasureDic charMeasureDic;

    public CjkMeasureDictionary() {
        charMeasureDic = CharMeasureDic.getInstance();
        read();
    }

    public Hit consult(Buff buff, int offset, int length) {
        if (buff == null) {
            return Constant.NOT_EXIST;
        }

        char[] chars = buff.getValue();
        return DictionaryUtils.consult(chars, charMeasureDic, offset, length);
    }

    private void read() {
        try {
            charMeasureDic.readWords(Constant.MEASURE_DIC_DIR, Constant.DIC_CHARSET, ".dic");
        } catch (IOException e) {
            // A failed load is only logged; lookups then use whatever the shared table already
            // holds.
            LogUtil.et(TAG, "read words error " + e.getMessage());
        }
    }

    /**
     * Returns the end of the longest measure word starting at startOffset within [startOffset,
     * endOffset), or startOffset when none matches or the range is empty.
     */
    public int getCjkMeasureOffset(Buff buff, int startOffset, int endOffset) {
        int length = 1;
        int matchLength = 0;

        int totalLength = endOffset - startOffset;
        if (totalLength < 1) {
            return startOffset;
        }

        // remember the longest prefix that is a whole measure word
        while (length <= totalLength) {
            Hit hit = consult(buff, startOffset, length);
            if (hit.isHit()) {
                matchLength = length;
            } else if (hit.isNotExist()) {
                break;
            }

            length++;
        }

        return startOffset + matchLength;
    }
}
