/*
 * Builds a Lucene analyzer that cuts the input into character n-grams and lowercases them. For
 * example, "AbC" yields "ab" and "bc". Spaces inside the text are not separators, so they can
 * appear inside grams.
 */
package com.huawei.searchability.searchengine.analyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.ngram.NGramTokenizer;

/**
 *
 * Analyzer that uses NGRAM method
 *
 */
public class NGramAnalyzer extends Analyzer {
    /**
     * Both bounds are fixed at 2 and nothing sets them, so only bigrams are produced.
     */
    private int minGram = 2;
    private int maxGram = 2;

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final Tokenizer source = new NGramTokenizer(minGram, maxGram);
        TokenStream tok = new LowerCaseFilter(source);
        return new TokenStreamComponents(source, tok);
    }
}
