package com.huawei.searchability.analyzer.separator;

/**
 * The helper bean object for class CjkSeparator.
 *
 */
public class CjkSeparatorHelper {
    public int offset;
    /**
     * -1 means no unrecognised stretch is pending.
     */
    public int independentOffset = -1;
    /**
     * Furthest end reached by any dictionary word so far.
     */
    public int latestWordEnd;
    /**
     * -1 means no word starting at offset has been found yet.
     */
    public int firstLongWordEnd = -1;
    public int start;
    public int searchEnd;
    /**
     * Start position of the last dictionary hit, or -1 before any hit.
     */
    public int preWordStart = -1;

    /**
     * Construction method.
     *
     * @param offset input value
     * @param latestWordEnd input value
     * @param start input value
     * @param searchEnd input value
     */
    public CjkSeparatorHelper(int offset, int latestWordEnd, int start, int searchEnd) {
        this.offset = offset;
        this.latestWordEnd = latestWordEnd;
        this.start = start;
        this.searchEnd = searchEnd;
    }
}
