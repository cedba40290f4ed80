package com.huawei.searchability.analyzer.separator;

import com.huawei.searchability.analyzer.dictionary.CjkMeasureDictionary;
import com.huawei.searchability.analyzer.notes.Inotes;
import com.huawei.searchability.analyzer.util.CharUtil;
import com.huawei.searchability.analyzer.words.Buff;

/**
 *
 * A implementation of separator api, which helps recognize Arabic numerals in the input script.
 *
 */

public class DigitSeparator implements Iseparator {

    /**
     * Measure dictionary lookup object.
     *
     */
    private CjkMeasureDictionary measureDic = new CjkMeasureDictionary();

    /**
     * Split the given script into valid numerals which will be recorded by the notebook object. It will call the API
     * provided by Buffer class to helps generate words, and call the recording methods in NodeBook class to record any
     * valid word found.
     *
     * @param notes The notebook to note words found
     * @param buff The input script
     * @param offset The start offset
     * @return The next segmentation start offset
     */
    @Override
    public int split(Inotes notes, Buff buff, int offset) {
        int start = offset;
        int cacheOffset = buff.getCacheStartOffset();

        int[] lastIndexArray = getHmgIndex(buff, start);
        int lastHmgIndex = lastIndexArray[0];

        // The run touches the buffer end from a non-zero offset; a negative offset signals the
        // caller to stop and resume from here.
        if (offset > 0 && lastHmgIndex == buff.getLength()) {
            return -offset;
        }

        // First letter or CJK character after the digits, or the run end if the run is digits
        // only.
        int firstNonArbNum = lastIndexArray[1];

        // The run continues past the digits into letters or CJK characters.
        if (lastHmgIndex > firstNonArbNum) {

            if (CharUtil.isLetter(buff.charAt(firstNonArbNum))) {
                // Digits followed by letters are noted as one mixed token from the first digit.
                return splitMixedArbAndLetter(buff, notes, firstNonArbNum, lastHmgIndex, start);
            } else {
                return splitCjkMeasure(buff, notes, start, firstNonArbNum);
            }
        } else {
            // Digits only: the whole run is one numeral.
            String word = buff.getSubString(start, firstNonArbNum - start);
            notes.takeNotes(word, cacheOffset + start, cacheOffset + firstNonArbNum);
            return firstNonArbNum;
        }
    }

    /**
     * A mixture of Arabic numerals and latin word will be regarded as a whole.
     *
     * @param buff The input script
     * @param notes Word notes
     * @param start Start position to search
     * @param end End position to search
     * @param offset The initial start offset
     * @return The offset that is not num or letter
     */
    private int splitMixedArbAndLetter(Buff buff, Inotes notes, int start, int end, int offset) {
        int wordEnd = start;

        while (wordEnd < end) {
            char ch = buff.charAt(wordEnd);
            if (!CharUtil.isArbNum(ch) && !CharUtil.isLetter(ch)) {
                break;
            }
            wordEnd++;
        }

        int cacheOffset = buff.getCacheStartOffset();
        notes.takeNotes(buff.getSubString(offset, wordEnd - offset), cacheOffset + offset, cacheOffset + wordEnd);

        return wordEnd;
    }

    /**
     * Split the CJK word after a Arabic numeral into pieces.
     *
     * @param buff The input script
     * @param notes Word Notes
     * @param offset The start offset of the numeral
     * @param start The start offset for search
     * @return The next search start offset
     */
    private int splitCjkMeasure(Buff buff, Inotes notes, int offset, int start) {
        int measureOffset = measureDic.getCjkMeasureOffset(buff, start, buff.getLength());

        if (measureOffset > start) {

            if (CharUtil.isCjkDateMeasure(buff.getSubString(start, measureOffset - start))) {
                // A date starting at the numeral is parsed from the first digit, with the
                // recursion count starting at 0.
                return splitCjkDate(buff, notes, offset, offset, 0);
            }

            int cacheOffset = buff.getCacheStartOffset();
            notes.takeNotes(buff.getSubString(offset, start - offset), cacheOffset + offset, cacheOffset + start);
            notes.takeNotes(buff.getSubString(start, measureOffset - start), cacheOffset + start,
                    cacheOffset + measureOffset);
            notes.takeNotes(buff.getSubString(offset, measureOffset - offset), cacheOffset + offset,
                    cacheOffset + measureOffset);
        } else {
            int cacheOffset = buff.getCacheStartOffset();
            notes.takeNotes(buff.getSubString(offset, start - offset), cacheOffset + offset, cacheOffset + start);
        }

        // Returns the end of the digits, not the measure end, so the measure characters are
        // scanned again by other separators.
        return start;
    }

    /**
     * Split a CJK word located at the end of a number with available measures in the buffer.
     *
     * @param buff The input script
     * @param notes Word Notes
     * @param offset The initial start offset
     * @param start The start offset for search
     * @param count This part is recursive
     * @return the offset that is not number or measures
     */
    private int splitCjkDate(Buff buff, Inotes notes, int offset, int start, int count) {
        int numOffset = getArbNumEndOffset(buff, start);
        int cacheOffset = buff.getCacheStartOffset();

        // No more digits here; the full chained span is noted only when more than one number and
        // date measure pair matched.
        if (numOffset <= start) {
            if (count > 1) {
                notes.takeNotes(buff.getSubString(offset, start - offset), cacheOffset + offset,
                        cacheOffset + start);
            }
            return start;
        }

        int measureOffset = measureDic.getCjkMeasureOffset(buff, numOffset, buff.getLength());

        // Only date measures continue the chain; each matched pair is noted as number, measure and
        // both together.
        if (measureOffset > numOffset && CharUtil.isCjkDateMeasure(
                buff.getSubString(numOffset, measureOffset - numOffset))) {
            notes.takeNotes(buff.getSubString(start, numOffset - start), cacheOffset + start, cacheOffset + numOffset);
            notes.takeNotes(buff.getSubString(numOffset, measureOffset - numOffset), cacheOffset + numOffset,
                    cacheOffset + measureOffset);
            notes.takeNotes(buff.getSubString(start, measureOffset - start), cacheOffset + start,
                    cacheOffset + measureOffset);
            return splitCjkDate(buff, notes, offset, measureOffset, ++count);
        } else {
            if (count > 1) {
                notes.takeNotes(buff.getSubString(offset, start - offset), cacheOffset + offset,
                        cacheOffset + start);
            }
            return start;
        }
    }

    /**
     * Try to find out whether the buffer can be split by arab numerals.
     *
     * @param buff The input script
     * @param start The start offset for search
     * @return The offset that is not a Arabic numerals, or one past the buffer length if all remaining chars are
     * numerals
     */
    private int getArbNumEndOffset(Buff buff, int start) {
        // If the buffer ends in digits the result is length + 1, one past the end.
        int i = start;

        while (i < buff.getLength()) {
            char c = buff.getCharAt(i);
            if (!CharUtil.isArbNum(c)) {
                return i;
            }
            i++;
        }
        i++;
        return i;
    }

    /**
     * DigitSeparator will handle input character only if it's Arabic numerals.
     *
     * @param buff The input script
     * @param start offset
     * @return True or False
     */
    @Override
    public boolean isMatched(Buff buff, int start) {
        char ch = buff.getCharAt(start);
        return CharUtil.isArbNum(ch);
    }

    /**
     * Find out the Arabic numerals in monotonically increasing sequence starting at start cursor.
     *
     * @param buff The input script
     * @param offset The start offset that is same as getHmgIndex
     * @return The first offset that is not Arab numerals + The first offset that is not an Arabic number or Latin word
     * or CJK ideograph.
     */
    @Override
    public int[] getHmgIndex(Buff buff, int offset) {
        int[] indexArray = { -1, -1 };
        int lastIndex = offset;
        char ch;

        while (lastIndex >= 0 && lastIndex < buff.getLength()) {
            ch = buff.getCharAt(lastIndex);
            if (CharUtil.isArbNum(ch)) {
                lastIndex++;
            } else if (CharUtil.isLetter(ch) || CharUtil.isCjkUnicode(ch)) {
                // Only the first letter or CJK position is kept; later ones do not overwrite it.
                if (indexArray[1] < 0) {
                    indexArray[1] = lastIndex;
                }
                lastIndex++;
            } else {
                break;
            }
        }

        indexArray[0] = lastIndex;

        // With no letter or CJK character, index 1 equals the run end, so split notes the digits
        // alone.
        if (indexArray[1] == -1) {
            indexArray[1] = lastIndex;
        }

        return indexArray;
    }
}
