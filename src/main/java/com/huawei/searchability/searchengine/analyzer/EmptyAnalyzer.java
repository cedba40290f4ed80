/*
 * Builds a Lucene analyzer that splits text on whitespace and on the pipe character, then
 * lowercases each token. The field name is ignored, so every field is analyzed the same way.
 */
package com.huawei.searchability.searchengine.analyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * This analyzer is used to analyze queryString, lowerCase only
 *
 */
public class EmptyAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final Tokenizer src = new WhitespacePipeTokenizer();
        TokenStream tok = new LowerCaseFilter(src);
        return new TokenStreamComponents(src, tok);
    }
}
