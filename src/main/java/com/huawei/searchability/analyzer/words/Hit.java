/*
 * Records the outcome of looking up a word at an offset, together with the word that follows it.
 * The offset tells a real hit (zero or more) apart from the sentinel states defined in Constant.
 * Equality and hashing use only the word and the offset, so two hits that differ only in nextWord
 * compare equal and share a hash. When text is rendered, the prefix state is checked before the
 * not-exist state.
 */
package com.huawei.searchability.analyzer.words;

import com.huawei.searchability.analyzer.util.Constant;

public class Hit {

    private int offset;

    private Word word;

    private Word nextWord;

    public Hit(int offset, Word word, Word nextWord) {
        this.offset = offset;
        this.word = word;
        this.nextWord = nextWord;
    }

    public Word getWord() {
        return word;
    }

    /**
     * set word
     * 
     * @param word word
     */
    void setWord(Word word) {
        // The method is package-private, so only code in this package can replace the word after
        // construction. A change of word also changes equals and hashCode.
        this.word = word;
    }

    /**
     * Word Hit For a string
     * 
     * @return is hit
     */
    public boolean isHit() {
        return offset >= 0;
    }

    // offset -1 marks a word that only exists as a prefix
    private boolean isStartsWith() {
        // A hit also counts as a prefix when the following word begins with this word and is no
        // shorter than it. For example, word "ab" with nextWord "abc" qualifies; word "abc" with
        // nextWord "ab" does not.
        return offset == Constant.EXIST_START_WORD_INDEX
            || (nextWord != null
                && nextWord.startsWith(word)
                && nextWord.length() >= word.length());
    }

    /**
     * return if can not found any what
     * 
     * @return is hit
     */
    public boolean isNotExist() {
        return offset == Constant.NOT_EXIST.offset;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // This mirrors equals by combining only the word and the offset, with a null word
        // contributing 0.
        result = Constant.PRIME * result + ((word == null) ? 0 : word.hashCode());
        result = Constant.PRIME * result + offset;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Hit)) {
            return false;
        }
        Hit other = (Hit) obj;
        if (word == null) {
            if (other.word != null) {
                return false;
            }
            return offset == other.offset;
        } else if (!word.equals(other.word)) {
            return false;
        }
        return offset == other.offset;
    }

    @Override
    public String toString() {
        if (isStartsWith()) {
            return "[EXIST_START_WORD]";
        }
        if (isNotExist()) {
            return "[NOT_EXIST]";
        }
        // A hit that is neither a prefix nor absent prints as its bracketed offset followed by the
        // word, for example "[3]" plus the word's own text.
        return "[" + offset + "]" + word;
    }
}
