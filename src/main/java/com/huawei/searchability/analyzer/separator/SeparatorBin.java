package com.huawei.searchability.analyzer.separator;

import com.huawei.searchability.analyzer.notes.Inotes;
import com.huawei.searchability.analyzer.words.Buff;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * A bin to install words separator with particular lexically abstract tokens support. The splitting will call method
 * which installed with this object sequently.
 *
 */
public class SeparatorBin {

    /**
     * List of all the separators.
     *
     */
    private List<Iseparator> separators = new ArrayList<Iseparator>();

    /**
     * Install words separators.
     *
     * @param separators Array list of words separators
     */
    void setSeparators(List<Iseparator> separators) {
        // Null or empty input leaves the installed separators unchanged; otherwise separators are
        // appended, not replaced.
        if (separators == null || separators.isEmpty()) {
            return;
        }

        this.separators.addAll(separators);
    }

    /**
     * Termination of searching loop to break, both happen when end of search string.
     *
     * @param notes Word notes
     * @param buff The input script
     * @param offset Offset
     * @return The offset next to word which has been recognized
     */
    public int split(Inotes notes, Buff buff, int offset) {
        int start = offset;

        // A negative offset from a separator stops the loop and is returned so the caller can
        // resume there.
        while (start >= 0 && start < buff.getLength()) {
            start = traverseSeparator(notes, buff, start);
        }

        return start;
    }

    /**
     * This method traverses the separators and searching for the words matching the installed separators, noting the
     * words recognized, update the next search start offset.
     *
     * @param notes Word notes
     * @param buff The input script
     * @param offset start
     * @return The offset that next word start search
     */
    private int traverseSeparator(Inotes notes, Buff buff, int offset) {
        int start = offset;

        // Separators are tried in installation order; the first one that makes progress wins.
        for (Iseparator separator : separators) {
            if (separator.isMatched(buff, start)) {
                int split = separator.split(notes, buff, start);

                if (split != start) {
                    return split;
                }
            }
        }

        // When no separator matches or advances, the character is skipped without being noted.
        start++;

        return start;
    }
}
