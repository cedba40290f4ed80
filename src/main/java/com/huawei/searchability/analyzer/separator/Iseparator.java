package com.huawei.searchability.analyzer.separator;

import com.huawei.searchability.analyzer.notes.Inotes;
import com.huawei.searchability.analyzer.words.Buff;

/**
 *
 * All the separator classes must implement this interface.
 *
 */
public interface Iseparator {
    /**
     * This method is responsible for word splitting. It should make recognition via input buff, and take word notes to
     * the given notebook.
     *
     * @param notes The notebook to take notes of recognized words
     * @param buff The input script
     * @param offset The start offset
     * @return The next offset to search
     */
    int split(Inotes notes, Buff buff, int offset);

    /**
     * Judge whether the input char need be processed by this separator.
     *
     * @param buff input script
     * @param start offset
     * @return True for need and False otherwise
     */
    boolean isMatched(Buff buff, int start);

    /**
     * This method is responsible for calculating how many chars are not out of this separator.
     *
     * @param buff The input script
     * @param offset The start offset
     * @return An integer array with two elements, first is the first offset that is out of this separator, and the
     * second is the first offset of a secondary kind of character accepted by this separator, or -1 if not used
     */
    int[] getHmgIndex(Buff buff, int offset);
}
