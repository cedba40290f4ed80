/*
 * Lazily creates one FiAnalyzer in LONGER_WORDS_MODE and returns that same instance to every
 * caller.
 */
package com.huawei.searchability.analyzer;

import com.huawei.searchability.analyzer.util.Constant;

public class LongerWordsAnalyzer {
    private static final Object LOCK = new Object();
    private static volatile FiAnalyzer instance = null;

    private LongerWordsAnalyzer() {
    }

    /**
     * get the shared longer-words analyzer
     *
     * @return the shared analyzer
     */
    public static FiAnalyzer getInstance() {
        // The volatile field lets this unlocked check skip LOCK once the instance is set; the
        // second check under LOCK stops two racing threads from both building one.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new FiAnalyzer(Constant.LONGER_WORDS_MODE);
                }
            }
        }

        return instance;
    }
}
