package com.huawei.searchability.analyzer.words;

import com.huawei.searchability.analyzer.util.CharUtil;

/**
 * Character buffer over a caller-owned array; only the first length chars count as content, the
 * array may be larger.
 */
public class Buff {

    private char[] value;

    private int length;

    /**
     * offset for cache
     */
    private int cacheStartOffset = 0;

    public Buff(char[] value) {
        this.value = value;
    }

    public void setLength(int len) {
        this.length = len;
    }

    public int getLength() {
        return length;
    }

    public void setCacheStartOffset(int offset) {
        this.cacheStartOffset = offset;
    }

    public int getCacheStartOffset() {
        return cacheStartOffset;
    }

    /**
     * get character at a specific position, normalizing it in place
     * 
     * @param position position
     * @return character, or '\uffff' when out of range
     */
    public char getCharAt(int position) {
        if (position < 0 || position >= this.length) {
            return '\uffff';
        }
        // Writes the normalized char back into the shared array, so later charAt calls and
        // getSubString see the normalized form.
        value[position] = CharUtil.normalize(value[position]);
        return value[position];
    }

    /**
     * get character at a specific position
     * 
     * @param position position
     * @return character, or '\uffff' when out of range
     */
    public char charAt(int position) {
        if (position < 0 || position >= this.length) {
            return '\uffff';
        }
        // Returns the raw stored char with no normalization, unlike getCharAt.
        return value[position];
    }

    public char[] getValue() {
        return this.value;
    }

    /**
     * get sub string
     * 
     * @param start start index
     * @param count number of characters
     * @return sub string
     */
    public String getSubString(int start, int count) {
        // Not bounded by length, only by the array size; reading past length returns stale chars.
        return String.valueOf(value, start, count);
    }
}
