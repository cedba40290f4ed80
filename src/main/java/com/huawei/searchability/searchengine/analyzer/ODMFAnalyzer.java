package com.huawei.searchability.searchengine.analyzer;

import com.huawei.searchability.analyzer.MoreWordsAnalyzer;

import org.apache.lucene.analysis.Analyzer;

/**
 *
 * No realization. Just to display the categories of analyzer that could be used.
 *
 */
public class ODMFAnalyzer {
    /**
     * Get no Chinese analyzer.
     *
     * @return Not involve in Chinese word segmentation of the analyzer.
     */
    public static Analyzer getNGramAnalyzer() {
        // Analyzer by NGRAM 2,2
        return new NGramAnalyzer();
    }

    /**
     *
     * @return FI Analyzer
     */
    public static Analyzer getFiAnalyzer() {
        // Returns the shared instance, not a new analyzer per call.
        return MoreWordsAnalyzer.getInstance();
    }

}
