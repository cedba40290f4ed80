/*
 * Value object for one word produced by splitting. It carries the word text, start and end
 * offsets, a type (default "word"), a position increment and length (both default 1), flags and a
 * payload. FiTokenizer copies these into its own Lucene attributes. The word is kept in its own
 * field, apart from the term buffer inherited from CharTermAttributeImpl. Only setOffset and
 * setPositionIncrement check their input; the other setters store values as given.
 */
package com.huawei.searchability.analyzer.token;

import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * 切割后的单词类。
 */
public class Segmentation extends CharTermAttributeImpl implements TypeAttribute, PositionIncrementAttribute,
        FlagsAttribute, OffsetAttribute, PayloadAttribute, PositionLengthAttribute {

    // 单词。
    private String word;

    // 开始偏移量。
    private int termStart;

    // 结束偏移量。
    private int termEnd;

    // 类型文本。
    private String termType = "word";

    // 位置增量。
    private int positionInc = 1;

    // 位置长度。
    private int positionLength = 1;

    // 标识位。
    private int flagsAttr;

    // 负载字节。
    private BytesRef payloadBytes;

    public Segmentation() {
    }

    /**
     * Null until setWord is called. FiTokenizer calls length() on it, so a word must be set before
     * a segmentation is emitted.
     */
    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getFlags() {
        return flagsAttr;
    }

    public void setFlags(int flags) {
        flagsAttr = flags;
    }

    public int startOffset() {
        return termStart;
    }

    public void setOffset(int startOffset, int endOffset) {
        // The check runs before the assignment, so a rejected pair leaves the old offsets in
        // place. (5, 3) throws; (3, 3) is accepted as an empty span.
        checkOffsets(startOffset, endOffset);
        termStart = startOffset;
        termEnd = endOffset;
    }

    private void checkOffsets(int startOffset, int endOffset) {
        if (startOffset < 0 || endOffset < startOffset) {
            throw new IllegalArgumentException("termStart must be non-negative, and termEnd must be >= termStart, "
                    + "termStart=" + startOffset + ",termEnd=" + endOffset);
        }
    }

    public int endOffset() {
        return termEnd;
    }

    public BytesRef getPayload() {
        return this.payloadBytes;
    }

    public void setPayload(BytesRef payload) {
        this.payloadBytes = payload;
    }

    public void setPositionIncrement(int positionInc) {
        // Zero is allowed and puts the token at the same position as the previous one; only
        // negative values throw.
        if (positionInc < 0) {
            throw new IllegalArgumentException("Increment is negitive: " + positionInc);
        }
        this.positionInc = positionInc;
    }

    public int getPositionIncrement() {
        return this.positionInc;
    }

    /**
     * Not checked: any int, including zero or a negative value, is stored.
     */
    public void setPositionLength(int posLength) {
        positionLength = posLength;
    }

    public int getPositionLength() {
        return positionLength;
    }

    public String type() {
        return termType;
    }

    public void setType(String termType) {
        this.termType = termType;
    }
}
