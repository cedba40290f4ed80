/*
 * Lazily creates one FiAnalyzer built with Constant.MOST_WORDS_MODE and returns that same instance
 * to every caller.
 */
package com.huawei.searchability.analyzer;

import com.huawei.searchability.analyzer.util.Constant;

public class MoreWordsAnalyzer {
    private static final Object LOCK = new Object();
    private static volatile FiAnalyzer instance = null;

    private MoreWordsAnalyzer() {
    }

    /**
     * get the shared more-words analyzer
     *
     * @return the shared analyzer
     */
    public static FiAnalyzer getInstance() {
        // The volatile read avoids LOCK after creation, and the recheck inside LOCK keeps a second
        // thread from replacing the instance.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new FiAnalyzer(Constant.MOST_WORDS_MODE);
                }
            }
        }

        return instance;
    }
}
