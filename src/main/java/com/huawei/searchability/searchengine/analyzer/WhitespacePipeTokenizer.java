/*
 * A tokenizer that ends a token at any whitespace or '|' character. For example, "a|b c" yields
 * the tokens a, b and c.
 */
package com.huawei.searchability.searchengine.analyzer;

import org.apache.lucene.analysis.util.CharTokenizer;

class WhitespacePipeTokenizer extends CharTokenizer {

    private int codePoint;

    private String bar = "|";

    WhitespacePipeTokenizer() {
        super();
        codePoint = Character.codePointAt(bar, 0);
    }

    @Override
    protected boolean isTokenChar(int c) {
        return c != codePoint && !Character.isWhitespace(c);
    }
}
