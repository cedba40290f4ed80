package com.huawei.searchability.analyzer.notes;

import com.huawei.searchability.analyzer.token.Segmentation;

import java.util.LinkedList;

/**
 * A notebook that notes the newly found word.
 * All the valid segmentations will be recored by these phrases in various way.
 * Finally, words recorded will be got by getSegmentationLinkedList().
 *
 */
public interface Inotes {

    /**
     * A vertual API which will taken down the newly found word.
     *
     * @param word The word found
     * @param start The start offset
     * @param end The end offset
     */
    void takeNotes(String word, int start, int end);

    /**
     * A vertual API which will return the words recorded.
     *
     * @return All the words recorded
     */
    LinkedList<Segmentation> getSegmentationLinkedList();

}
