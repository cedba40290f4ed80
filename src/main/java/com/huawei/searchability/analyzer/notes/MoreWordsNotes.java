/*
 * Keeps each distinct noted span once, in a linked list ordered by start offset and then by end
 * offset. takeNotes places each new span by scanning back from the tail, and
 * getSegmentationLinkedList hands out that same list.
 */
package com.huawei.searchability.analyzer.notes;

import com.huawei.searchability.analyzer.token.Segmentation;

import java.util.LinkedList;

/**
 * An implementation of Notebook. A notebook which records every distinct word found, ordered by start and end offset.
 *
 */
public class MoreWordsNotes implements Inotes {

    /**
     * The list of words recorded.
     *
     */
    private LinkedList<Segmentation> segmentationLinkedList = new LinkedList<Segmentation>();

    @Override
    public void takeNotes(String word, int start, int end) {
        Segmentation segmentation = new Segmentation();
        segmentation.setWord(word);
        segmentation.setOffset(start, end);

        if (segmentationLinkedList.isEmpty()) {
            segmentationLinkedList.addLast(segmentation);
            return;
        }

        int index = segmentationLinkedList.size() - 1;

        // Walks back from the tail and stops at the first entry that must precede the new span.
        for (; index >= 0; index--) {
            Segmentation seg = segmentationLinkedList.get(index);
            if (seg.startOffset() < start) {
                segmentationLinkedList.add(index + 1, segmentation);
                return;
            }

            // With the same start, an equal end is a duplicate and is dropped, while a larger
            // stored end keeps the scan moving left. For example, adding (0,3) to [(0,2),(0,4)]
            // passes (0,4) and lands after (0,2).
            if (seg.startOffset() == start) {
                if (seg.endOffset() == end) {
                    return;
                }
                if (seg.endOffset() < end) {
                    segmentationLinkedList.add(index + 1, segmentation);
                    return;
                }
            }
        }

        // Reached only when every stored span must come after the new one, so it goes first.
        segmentationLinkedList.add(0, segmentation);
    }

    @Override
    public LinkedList<Segmentation> getSegmentationLinkedList() {
        // The caller gets the field itself, so later takeNotes calls show up in it.
        return segmentationLinkedList;
    }
}
