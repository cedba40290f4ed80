/*
 * Builds Lucene token-stream components that run a FiTokenizer, choosing the tokenizer's notes
 * object from the mode fixed at construction. The constructor fetches one SeparatorBin from
 * SeparatorBinFactory, and every tokenizer this analyzer creates shares it, while each
 * createComponents call makes a fresh notes instance.
 */
package com.huawei.searchability.analyzer;

import com.huawei.searchability.analyzer.notes.LongerWordsNotes;
import com.huawei.searchability.analyzer.notes.MoreWordsNotes;
import com.huawei.searchability.analyzer.separator.SeparatorBin;
import com.huawei.searchability.analyzer.separator.SeparatorBinFactory;
import com.huawei.searchability.analyzer.token.FiTokenizer;
import com.huawei.searchability.analyzer.util.Constant;
import com.huawei.searchability.utils.logger.LogUtil;

import org.apache.lucene.analysis.Analyzer;

public class FiAnalyzer extends Analyzer {
    private static final String TAG = "FiAnalyzer";

    private SeparatorBin separatorBin;
    /**
     * Compared only with Constant.LONGER_WORDS_MODE; every other value selects MoreWordsNotes.
     */
    private int mode;

    public FiAnalyzer(int mode) {
        LogUtil.it(TAG, "FiAnalyzer init...");
        separatorBin = SeparatorBinFactory.getSeparatorBin();
        this.mode = mode;
        LogUtil.it(TAG, "FiAnalyzer init ends");
    }

    /**
     * The field name is not read, so every field gets the same tokenizer setup.
     */
    @Override
    protected TokenStreamComponents createComponents(String field) {
        // LONGER_WORDS_MODE selects longer words, anything else more words
        if (mode == Constant.LONGER_WORDS_MODE) {
            LogUtil.it(TAG, "createComponents LONGER_WORDS_MODE");
            return new TokenStreamComponents(new FiTokenizer(separatorBin, new LongerWordsNotes()));
        }
        LogUtil.it(TAG, "createComponents MORE_WORDS_MODE");
        return new TokenStreamComponents(new FiTokenizer(separatorBin, new MoreWordsNotes()));
    }
}
