/*
 * Scores with Lucene's classic TF-IDF model but replaces sloppy phrase weighting, so each added
 * unit of match distance divides the phrase weight by five.
 */
package com.huawei.searchability.searchengine.rank;

import java.math.BigDecimal;

import org.apache.lucene.search.similarities.ClassicSimilarity;

public class HwSimilarity  extends ClassicSimilarity {
    public HwSimilarity() {
    }

    /** Computed as {@code 5.0 / (5.0 ^ distance)}. */
    @Override
    public float sloppyFreq(int distance) {
        BigDecimal numDividend = new BigDecimal("5.0");
        BigDecimal numDivisor = new BigDecimal(Math.pow(5.0, distance));
        // Distance 0 gives 5.0, distance 1 gives 1.0 and distance 2 gives 0.2.
        return numDividend.divide(numDivisor).floatValue();
    }
}
