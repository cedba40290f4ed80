/*
 * Wraps the shared CharBaseDic: the constructor loads the foundation dictionary resource into it,
 * and consult looks up a span of a Buff's chars through DictionaryUtils.consult. Each new instance
 * loads the resource again into the same shared arrays.
 */
package com.huawei.searchability.analyzer.dictionary;

import com.huawei.searchability.analyzer.dic.CharBaseDic;
import com.huawei.searchability.analyzer.util.Constant;
import com.huawei.searchability.analyzer.util.DictionaryUtils;
import com.huawei.searchability.analyzer.words.Buff;
import com.huawei.searchability.analyzer.words.Hit;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;

public class CjkFndtnlDictionary {
    private static final String TAG = "CjkFndtnlDictionary";

    private CharBaseDic charBaseDic;

    /**
     * constructor of CjkFndtnlDictionary
     */
    public CjkFndtnlDictionary() {
        charBaseDic = CharBaseDic.getInstance();
        read();
    }

    /**
     * search dictionary
     *
     * @param buff   buff
     * @param offset start point
     * @param length the length of words to search
     * @return the lookup result
     */
    public Hit consult(Buff buff, int offset, int length) {
        if (buff == null) {
            return Constant.NOT_EXIST;
        }

        char[] chars = buff.getValue();
        // offset and length index into buff's chars and are passed on as given.
        return DictionaryUtils.consult(chars, charBaseDic, offset, length);
    }

    /**
     * read dictionary
     */
    private void read() {
        try {
            charBaseDic.readWords(Constant.FOUNDATION_DIC_DIR, Constant.DIC_CHARSET, ".dic");
        } catch (IOException e) {
            // A failed load is only logged; if no earlier load succeeded, the word count stays 0
            // and lookups run against an empty table.
            LogUtil.et(TAG, "read words error " + e.getMessage());
        }
    }
}
