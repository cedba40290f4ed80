/*
 * Lucene Tokenizer that reads its input into a 128-char cache and passes the filled part, wrapped
 * in buff, to SeparatorBin.split. incrementToken then hands out the segmentations that split left
 * in the shared Inotes list, one per call. The value that split returns decides the next refill.
 * When it is -k, the first k chars were used up and the rest of the buff is moved to the front of
 * the cache before the next read. Its absolute value is added to the running offset of caches[0].
 * reset clears that offset and the carried state before each new text.
 */
package com.huawei.searchability.analyzer.token;

import com.huawei.searchability.analyzer.notes.Inotes;
import com.huawei.searchability.analyzer.separator.SeparatorBin;
import com.huawei.searchability.analyzer.util.Constant;
import com.huawei.searchability.analyzer.words.Buff;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * 切割文本分词类。读取缓存中文本，通过分隔符切割单词，封装为Segementation，并设置到词元属性。
 */
public final class FiTokenizer extends Tokenizer {
    private static final String TAG = "FiTokenizer";

    // 分隔符仓库。
    private SeparatorBin separatorBin;

    // 词语仓库。
    private Inotes notes;

    // 分词结果链表迭代器。
    private Iterator<Segmentation> segmentationIterator;

    // 单词文本属性。
    private final CharTermAttribute segTermAtt;

    // 单词文本偏移量。
    private final OffsetAttribute segOffsetAtt;

    // 类型文本。
    private final TypeAttribute segTypeAtt;

    // 位置偏移量。
    private final PositionIncrementAttribute posIncrAtt;

    // 读取缓存。
    private char[] caches = new char[Constant.CACHE_LENGTH];

    // 缓存包装类，记录长度和偏移量。
    private Buff buff = new Buff(caches);

    /**
     * Absolute position in the whole text of caches[0], passed to buff so that the segmentation
     * offsets are absolute.
     */
    private int unSeparatedOffset = 0;

    /**
     * Last value returned by separatorBin.split. A negative value -k means only the first k chars
     * of the buff were used up.
     */
    private int split = 0;

    /**
     * 构造一个分词类，构造时注入分隔符仓库和词语仓库。
     *
     * @param separatorBin 分隔符仓库。
     * @param notes 词语仓库。
     */
    public FiTokenizer(SeparatorBin separatorBin, Inotes notes) {
        this.separatorBin = separatorBin;
        this.notes = notes;
        this.segTermAtt = addAttribute(CharTermAttribute.class);
        this.segOffsetAtt = addAttribute(OffsetAttribute.class);
        this.segTypeAtt = addAttribute(TypeAttribute.class);
        this.posIncrAtt = addAttribute(PositionIncrementAttribute.class);
    }

    /**
     * 检查链表中分词是否已读完，未读完则依次读取单词，为false时，读取缓存切割单词。
     *
     * @return 没有读取到词元则返回false。
     */
    public boolean incrementToken() throws IOException {
        clearAttributes();
        // A loop rather than an if: a fill that yields no segmentation triggers another read
        // instead of returning an empty token.
        while (segmentationIterator == null || !segmentationIterator.hasNext()) {
            int cacheStart = 0;
            // The shared list is emptied before each split, so the iterator sees only the tokens
            // of this fill.
            notes.getSegmentationLinkedList().clear();
            // 分隔符距离小于0，拼缓存。
            if (split < 0) {
                // Example: buff length 128 and split -100 give cacheStart 28. Chars 100..127 move
                // to 0..27, and the read can fill at most 100 more chars.
                cacheStart = buff.getLength() + split;
                System.arraycopy(caches, -split, caches, 0, cacheStart);
            }
            // 读取字符，如果读取的长度不足需要拼上一个'\0'。
            int readCount = input.read(caches, cacheStart, Constant.CACHE_LENGTH - cacheStart);
            // At the end of the input a tail that the last split left still has to be split, or
            // its word is lost and the tail is carried into the next text.
            if (readCount == -1 && cacheStart == 0) {
                return false;
            }
            // -1 becomes 0, so a tail left at the end of the stream is split on its own.
            readCount = Math.max(readCount, 0);
            // A 0 char is appended as an end marker only when there is room, and readCount++
            // counts it in the buff length. Example: 28 carried plus 50 read gives caches[78] = 0
            // and length 79. A full cache gets no marker.
            if (cacheStart + readCount < Constant.CACHE_LENGTH) {
                caches[cacheStart + readCount++] = 0;
            }
            // This runs before buff gets its start offset, so caches[0] accounts for the chars the
            // previous split used up.
            unSeparatedOffset += Math.abs(split);
            buff.setLength(cacheStart + readCount);
            buff.setCacheStartOffset(unSeparatedOffset);
            split = separatorBin.split(notes, buff, 0);
            segmentationIterator = notes.getSegmentationLinkedList().iterator();
        }
        // next() cannot fail here, because the loop only exits when hasNext is true.
        Segmentation segment = segmentationIterator.next();
        setAttributes(segment);
        return true;
    }

    /**
     * 把分词结果放入词元属性。
     *
     * @param segment 分词。
     */
    private void setAttributes(Segmentation segment) {
        // clearAttributes at the start of incrementToken emptied the term, so it holds only this
        // word.
        segTermAtt.append(segment.getWord());
        // 设置分词字符实际长度。
        segTermAtt.setLength(segment.getWord().length());
        segOffsetAtt.setOffset(segment.startOffset(), segment.endOffset());
        segTypeAtt.setType(segment.type());
        posIncrAtt.setPositionIncrement(segment.getPositionIncrement());
    }

    /**
     * 重置为空的初始状态。
     */
    public void reset() throws IOException {
        // A new text starts at offset 0 with no tail of the last one left in the cache.
        super.reset();
        split = 0;
        unSeparatedOffset = 0;
        notes.getSegmentationLinkedList().clear();
        segmentationIterator = null;
    }
}
