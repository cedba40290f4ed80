package com.huawei.searchability.analyzer.words;

/**
 * The text of a dictionary word.
 */
public class Word {
    private final String text;

    /**
     * An empty word.
     */
    public Word() {
        this("");
    }

    /**
     * text must not be null, because equals, hashCode and startsWith dereference it.
     */
    public Word(String text) {
        this.text = text;
    }

    /**
     * Whether this word starts with another one.
     *
     * @param prefix the other word
     * @return true if this word's text starts with the other's
     */
    public boolean startsWith(Word prefix) {
        // A null prefix gives false, and the empty word is a prefix of every word.
        return prefix != null && text.startsWith(prefix.text);
    }

    public int length() {
        return text.length();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Word && text.equals(((Word) obj).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
