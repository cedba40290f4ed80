package com.huawei.searchability.analyzer.separator;

import com.huawei.searchability.analyzer.dictionary.CjkFndtnlDictionary;
import com.huawei.searchability.analyzer.dictionary.CjkMeasureDictionary;
import com.huawei.searchability.analyzer.notes.Inotes;
import com.huawei.searchability.analyzer.util.CharUtil;
import com.huawei.searchability.analyzer.words.Buff;
import com.huawei.searchability.analyzer.words.Hit;

/**
 *
 * A implementation of separator api, which helps recognize CJK words in the input script by looking up a dictionary.
 *
 */
public class CjkSeparator implements Iseparator {

    /**
     * CJK dictionary object.
     *
     */
    private CjkFndtnlDictionary cjkFndtnlDictionary = new CjkFndtnlDictionary();

    /**
     * CJK measure object.
     *
     */
    private CjkMeasureDictionary cjkMeasureDictionary = new CjkMeasureDictionary();

    /**
     * Split the given script into valid words and number which will be recorded by the notebook object.
     * This is the core of CJK word segmentation.
     *
     * @param notes The notes to note these words found
     * @param buff The input script
     * @param offset The start offset
     * @return The next segmentation start offset
     */
    @Override
    public int split(Inotes notes, Buff buff, int offset) {

        int[] lastIndexArray = getHmgIndex(buff, offset);
        int lastHmgIndex = lastIndexArray[0];
        // A run that reaches the buffer end from a non-zero offset may continue in data not yet
        // loaded; the negative offset tells the caller to stop here and retry from this position
        // later.
        if (offset > 0 && lastHmgIndex == buff.getLength()) {
            return -offset;
        }

        int firstNonCjkIndex = lastIndexArray[1];

        // Dictionary search stops at the first digit or letter inside the run, or at the run end
        // if there is none.
        int smaller = (lastHmgIndex < firstNonCjkIndex) ? lastHmgIndex : firstNonCjkIndex;
        int searchEnd = (firstNonCjkIndex == -1) ? lastHmgIndex : smaller;

        CjkSeparatorHelper separatorHelper = new CjkSeparatorHelper(offset, offset, offset, searchEnd);

        // Numbers and measures are noted separately from the dictionary pass, so the same span may
        // be noted by both.
        extractNumbers(notes, buff, offset, searchEnd);

        while (separatorHelper.start < searchEnd) {

            searchWordsFromEveryStart(notes, buff, separatorHelper);

            separatorHelper.start++;
        }

        // Text between the last dictionary word and the first digit or letter was not covered; it
        // is split into numbers or single characters.
        if (separatorHelper.latestWordEnd < firstNonCjkIndex) {
            try2Split(notes, buff, separatorHelper.latestWordEnd, firstNonCjkIndex);
        }

        try2SplitSpecialWord(notes, buff, separatorHelper, lastHmgIndex);

        // Digits or letters at this offset are left for another separator to handle.
        return firstNonCjkIndex;
    }

    /**
     * This is a way to cope with "<<he>>" or "<he>", which only "he" can be found by dictionary lookup.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param separatorHelper helper object
     * @param lastHmgIndex Last char offset in buffer to search
     */
    private void try2SplitSpecialWord(Inotes notes, Buff buff, CjkSeparatorHelper separatorHelper, int lastHmgIndex) {
        int firstLongWordEnd = separatorHelper.firstLongWordEnd;
        int offset = separatorHelper.offset;

        int cacheOffset = buff.getCacheStartOffset();

        // Only runs longer than one character whose full length was not already found as a word
        // starting at the run's first position are checked for surrounding quote or bracket pairs.
        if (lastHmgIndex - offset > 1 && firstLongWordEnd != lastHmgIndex) {
            if (isSpecialWord(buff, offset, lastHmgIndex)) {
                // Notes the inner run, not the brackets; offsets are shifted by the cache start so
                // they are absolute.
                notes.takeNotes(buff.getSubString(offset, lastHmgIndex - offset), cacheOffset + offset,
                        cacheOffset + lastHmgIndex);
            }
        }
    }

    /**
     * Search for words from the start cursor within the searching boundary.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param separatorHelper helper object
     */
    private void searchWordsFromEveryStart(Inotes notes, Buff buff, CjkSeparatorHelper separatorHelper) {
        int maxLength = separatorHelper.searchEnd - separatorHelper.start;

        // Grows the candidate one character at a time; a prefix missing from the dictionary ends
        // the growth early.
        for (int length = 1; length <= maxLength; length++) {
            Hit hit = cjkFndtnlDictionary.consult(buff, separatorHelper.start, length);

            if (hit.isHit()) {
                processWords(notes, buff, separatorHelper, length, hit.getWord().toString());

            } else if (hit.isNotExist()) {
                // A position where no word starts and that is not covered by an earlier word
                // begins an unrecognised stretch, remembered until the next hit.
                if (separatorHelper.preWordStart != separatorHelper.start) {
                    if (separatorHelper.latestWordEnd <= separatorHelper.start
                            && separatorHelper.independentOffset < 0) {
                        separatorHelper.independentOffset = separatorHelper.start;
                    }
                }
                break;
            }
        }
    }

    /**
     * For a word that can be found in dictionary, take a note of it.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param separatorHelper helper object
     * @param length Length of word found
     * @param word The word found
     */
    private void processWords(Inotes notes, Buff buff, CjkSeparatorHelper separatorHelper, int length, String word) {
        int cacheOffset = buff.getCacheStartOffset();
        int offset = separatorHelper.offset;

        if (separatorHelper.independentOffset != -1) {
            // Flushes the pending unrecognised stretch up to this word's start before noting the
            // word.
            try2Split(notes, buff, separatorHelper.independentOffset, separatorHelper.start);
            separatorHelper.independentOffset = -1;
        }

        int tmpWordEnd = separatorHelper.start + length;

        separatorHelper.latestWordEnd = (separatorHelper.latestWordEnd > tmpWordEnd) ? separatorHelper.latestWordEnd
                : tmpWordEnd;

        // Tracks the longest word starting at the run's first position; try2SplitSpecialWord
        // compares against it.
        separatorHelper.firstLongWordEnd = ((separatorHelper.start == offset) && (tmpWordEnd
                > separatorHelper.firstLongWordEnd)) ? tmpWordEnd : separatorHelper.firstLongWordEnd;

        notes.takeNotes(word, cacheOffset + separatorHelper.start, cacheOffset + tmpWordEnd);

        separatorHelper.preWordStart = separatorHelper.start;
    }

    /**
     * Extract all the digits and measures from the input script starting from the given offset.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param offset The start offset
     * @param end The end offset
     */
    private void extractNumbers(Inotes notes, Buff buff, int offset, int end) {
        int start = offset;

        int cacheOffset = buff.getCacheStartOffset();

        while (start < end) {
            int numOffset = try2SplitCjkNumber(buff, start, end);

            // No number starts here; advance one character and retry.
            if (numOffset <= start) {
                start++;
                continue;
            }

            notes.takeNotes(buff.getSubString(start, numOffset - start), cacheOffset + start, cacheOffset + numOffset);

            int measureOffset = cjkMeasureDictionary.getCjkMeasureOffset(buff, numOffset, end);

            // A number with no measure after it advances only one character, so shorter number
            // tails are also noted on later passes.
            if (measureOffset <= numOffset) {
                start++;
                continue;
            }

            // Notes number plus measure, then the measure alone, alongside the number noted above.
            notes.takeNotes(buff.getSubString(start, measureOffset - start), cacheOffset + start,
                    cacheOffset + measureOffset);

            notes.takeNotes(buff.getSubString(numOffset, measureOffset - numOffset), cacheOffset + numOffset,
                    cacheOffset + measureOffset);

            if (CharUtil.isCjkDateMeasure(buff.getSubString(numOffset, measureOffset - numOffset))) {
                // A date measure may be followed by further number and measure pairs, which are
                // chained together.
                start = splitDate(notes, buff, measureOffset, start, end);

            } else {
                start = measureOffset;
            }
        }
    }

    /**
     * Try to split the buffer from the given offset. It will search for digits that qualified as a measure plus
     * another digits in the buffer.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param offset The start offset
     * @param end The end offset
     */
    private void try2Split(Inotes notes, Buff buff, int offset, int end) {
        int start = offset;

        int cacheOffset = buff.getCacheStartOffset();

        while (start < end) {
            int numOffset = try2SplitCjkNumber(buff, start, end);

            // Non-number characters are noted one at a time as single-character words.
            if (numOffset <= start) {
                start = processIsolateWord(notes, buff, start);
                continue;
            }

            notes.takeNotes(buff.getSubString(start, numOffset - start), cacheOffset + start, cacheOffset + numOffset);

            int measureOffset = cjkMeasureDictionary.getCjkMeasureOffset(buff, numOffset, end);

            if (measureOffset <= numOffset) {
                // Unlike extractNumbers, this skips the whole number when no measure follows.
                start = numOffset;
                continue;
            }

            notes.takeNotes(buff.getSubString(start, measureOffset - start), cacheOffset + start,
                    cacheOffset + measureOffset);

            notes.takeNotes(buff.getSubString(numOffset, measureOffset - numOffset), cacheOffset + numOffset,
                    cacheOffset + measureOffset);

            if (CharUtil.isCjkDateMeasure(buff.getSubString(numOffset, measureOffset - numOffset))) {
                start = splitDate(notes, buff, measureOffset, start, end);
            } else {
                start = measureOffset;
            }
        }
    }

    /**
     * Process a word that can not be found in the dictionaries.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param start The start buffer offset
     * @return The next search start offset
     */
    private int processIsolateWord(Inotes notes, Buff buff, int start) {
        int cacheOffset = buff.getCacheStartOffset();

        String independentWord = buff.getSubString(start, 1);

        notes.takeNotes(independentWord, cacheOffset + start, cacheOffset + start + 1);

        start++;

        return start;
    }

    /**
     * Split a word that can be considered as a date.
     *
     * @param notes Word Notes
     * @param buff The input script
     * @param measureOffset The offset of measure that can be recognized
     * @param offset The start offset
     * @param end The end offset
     * @return The first offset that can't be recognized by cjkNumber dictionary
     */
    private int splitDate(Inotes notes, Buff buff, int measureOffset, int offset, int end) {
        int cacheOffset = buff.getCacheStartOffset();

        int start = try2SplitCjkDate(buff, notes, offset, end, measureOffset);

        // A longer span than the first measure was matched, so the whole chained date from offset
        // is noted too.
        if (start > measureOffset) {
            notes.takeNotes(buff.getSubString(offset, start - offset), cacheOffset + offset, cacheOffset + start);
        }

        return start;
    }

    /**
     * Recursively note the CJK number and measure pieces that follow a date measure.
     *
     * @param buff The input script
     * @param notes Word Notes
     * @param offset The start offset
     * @param end The end offset
     * @param currentOffset The start offset for next recognize
     * @return The next search start offset
     */
    private int try2SplitCjkDate(Buff buff, Inotes notes, int offset, int end, int currentOffset) {
        if (currentOffset >= end) {
            return currentOffset;
        }

        int numOffset = try2SplitCjkNumber(buff, currentOffset, end);

        // Returns numOffset, which equals currentOffset here, so the caller sees no progress past
        // the last measure.
        if (numOffset <= currentOffset) {
            return numOffset;
        }

        int cacheOffset = buff.getCacheStartOffset();

        notes.takeNotes(buff.getSubString(currentOffset, numOffset - currentOffset), cacheOffset + currentOffset,
                cacheOffset + numOffset);

        int measureOffset = cjkMeasureDictionary.getCjkMeasureOffset(buff, numOffset, end);

        // A number without a measure is not consumed; the scan resumes at currentOffset.
        if (measureOffset <= numOffset) {
            return currentOffset;
        }

        notes.takeNotes(buff.getSubString(currentOffset, measureOffset - currentOffset), cacheOffset + currentOffset,
                cacheOffset + measureOffset);

        notes.takeNotes(buff.getSubString(numOffset, measureOffset - numOffset), cacheOffset + numOffset,
                cacheOffset + measureOffset);

        if (CharUtil.isCjkDateMeasure(buff.getSubString(numOffset, measureOffset - numOffset))) {
            return try2SplitCjkDate(buff, notes, offset, end, measureOffset);

        } else {
            // The chain ended on a non-date measure, so the date part before this number is noted
            // as one span.
            notes.takeNotes(buff.getSubString(offset, currentOffset - offset), cacheOffset + offset,
                    cacheOffset + currentOffset);

            return measureOffset;
        }
    }

    /**
     * Try to split a section of input from the given offset by searching for CJK number in the buffer.
     *
     * @param buff The input script
     * @param offset The start offset
     * @param end The end offset
     * @return The offset that is not a CJK number
     */
    private int try2SplitCjkNumber(Buff buff, int offset, int end) {
        int index;
        for (index = offset; index < end; index++) {
            char ch = buff.getCharAt(index);
            if (!CharUtil.isCjkNumber(ch)) {
                break;
            }
        }

        return index;
    }

    /**
     * To check if a word can be regarded as a special character plus CJK word.
     *
     * @param buff The input script
     * @param start Word start offset
     * @param end Word end offset
     * @return True for yes, Flase for No
     */
    private boolean isSpecialWord(Buff buff, int start, int end) {
        // Reads the character before start and the one at end; outside the buffer Buff.charAt
        // gives '\uffff', which opens or closes no pair.
        char prevChar = buff.charAt(start - 1);
        char endChar = buff.charAt(end);
        char[] chars = { 0x201c, 0x201d, 0x2018, 0x2019, 0x0027, 0x0027, 0x0022, 0x0022, 0x300a, 0x300b, 0x3008,
            0x3009, 0x003c, 0x003e };

        // The table holds opening and closing characters in pairs; even indexes open, the
        // following odd index closes.
        for (int i = 0; i < chars.length; i += 2) {
            if ((prevChar == chars[i]) && (endChar == chars[i + 1])) {
                return true;
            }
        }

        return false;
    }

    /**
     * CJK separator will handle input character only if it's a CJK Unicode.
     *
     * @param buff The input script
     * @param start offset
     * @return True or False
     */
    @Override
    public boolean isMatched(Buff buff, int start) {
        char ch = buff.getCharAt(start);
        return CharUtil.isCjkUnicode(ch);
    }

    /**
     * CJK could only be recognized by all the matched characters together that can be found in dictionary.
     *
     * @param buff The input script
     * @param start offset
     * @return The first offset that is not CJK like character + The first offset that is not an Arabic number or Latin
     * word.
     */
    @Override
    public int[] getHmgIndex(Buff buff, int start) {
        // Index 0 is the run end; index 1 is the first digit or letter in the run, or -1 until one
        // is seen.
        int[] indexArray = { -1, -1 };
        int lastIndex = start;

        while (lastIndex >= 0 && lastIndex < buff.getLength()) {
            char ch = buff.getCharAt(lastIndex);
            int tmpIndex = classifyChar(indexArray, ch, lastIndex);

            if (tmpIndex >= 0) {
                lastIndex = tmpIndex;
            } else {
                break;
            }
        }

        indexArray[0] = lastIndex;

        // With no digit or letter in the run, both indexes equal the run end.
        if (indexArray[1] == -1) {
            indexArray[1] = lastIndex;
        }

        return indexArray;
    }

    /**
     * Classify one input character as CJK like character or Arabic number/Latin.
     *
     * @param indexArray The first offset that is not CJK like character + The first offset that is not an Arabic
     * number or Latin word
     * @param ch Character to judge
     * @param lastIndex The offset of this character
     * @return The next offset
     */
    private int classifyChar(int[] indexArray, char ch, int lastIndex) {
        if (CharUtil.isCjkUnicode(ch)) {
            return lastIndex + 1;
        }

        if (CharUtil.isArbNum(ch) || CharUtil.isLetter(ch)) {
            if (indexArray[1] < 0) {
                indexArray[1] = lastIndex;
            }
            return lastIndex + 1;
        }

        // Any other character ends the run; the negative value stops the scan in getHmgIndex.
        return -1;
    }
}
