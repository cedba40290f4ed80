package com.huawei.searchability.analyzer.separator;

import com.huawei.searchability.analyzer.notes.Inotes;
import com.huawei.searchability.analyzer.util.CharUtil;
import com.huawei.searchability.analyzer.words.Buff;

/**
 *
 * A implementation of separator API, which helps recognize Latin words in the input script.
 *
 */
public class LetterSeparator implements Iseparator {

    /**
     * Split the given script into valid words which will be recorded by the notebook object. It will call the API
     * provided by Buffer class to help generate words, and call the recording methods in NoteBook class to record any
     * valid word found.
     *
     * @param notes The NoteBook object where you should take notes of the word segmentations
     * @param buff The input script
     * @param offset The start offset
     * @return The next starting offset
     */
    @Override
    public int split(Inotes notes, Buff buff, int offset) {
        int start = offset;
        int cacheOffset = buff.getCacheStartOffset();

        int lastIndex = getHmgIndex(buff, start)[0];

        // Reaching the buffer end from a non-zero start means the word may continue in data not
        // yet loaded, so a negative start tells the caller to stop and resume here.
        if (start > 0 && lastIndex == buff.getLength()) {
            return -start;
        }

        String word = buff.getSubString(start, lastIndex - start);

        // An empty word means no progress, and returning start lets SeparatorBin try the next
        // separator.
        if (!word.isEmpty()) {
            notes.takeNotes(word, cacheOffset + start, cacheOffset + lastIndex);
            return lastIndex;
        }

        return start;
    }

    /**
     * LetterSeparator will handle input character only if it's a Latin letter.
     *
     * @param buff The input script
     * @param start offset
     * @return True for Latin letter and False otherwise
     */
    @Override
    public boolean isMatched(Buff buff, int start) {
        char ch = buff.getCharAt(start);
        return CharUtil.isLatin(ch);
    }

    /**
     * Seek for Latin letters, Arabic numerals and underscores in sequence starting from the given offset in the buff.
     *
     * @param buff The input script
     * @param offset The start offset that is same as getHmgIndex
     * @return The first offset that don't belongs to word in sequence
     */
    @Override
    public int[] getHmgIndex(Buff buff, int offset) {
        int lastIndex = offset;

        while (lastIndex >= 0 && lastIndex < buff.getLength()) {
            char ch = buff.getCharAt(lastIndex);

            // Words may contain digits and underscores after the first letter; isMatched only
            // requires a Latin first character.
            if (CharUtil.isLatin(ch) || CharUtil.isArbNum(ch) || ch == '_') {
                lastIndex++;
            } else {
                break;
            }
        }

        // Letters use no secondary kind, so index 1 is always -1.
        int[] indexArray = { lastIndex, -1 };

        return indexArray;
    }
}
