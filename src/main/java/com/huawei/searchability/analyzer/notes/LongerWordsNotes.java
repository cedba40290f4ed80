package com.huawei.searchability.analyzer.notes;

import com.huawei.searchability.analyzer.token.Segmentation;

import java.util.LinkedList;

/**
 * A Notebook which will only record words with longest length.
 *
 */
public class LongerWordsNotes implements Inotes {

    /**
     * Tag of this class.
     *
     */
    private static final String TAG = "LongerWordsNotes";

    /**
     * The list of words recorded.
     *
     */
    private LinkedList<Segmentation> segmentationLinkedList = new LinkedList<Segmentation>();

    @Override
    public void takeNotes(String word, int start, int end) {
        Segmentation segmentation = initSegmentation(word, start, end);

        if (segmentationLinkedList.isEmpty()) {
            segmentationLinkedList.addLast(segmentation);
            return;
        }

        int index = segmentationLinkedList.size() - 1;

        for (; index >= 0; index--) {

            Segmentation seg = segmentationLinkedList.get(index);
            int startOffset = seg.startOffset();
            int endOffset = seg.endOffset();

            // New span lies inside this recorded span, so the longer one already covers it and
            // nothing is added.
            if (start >= startOffset && end <= endOffset) {
                break;
            }

            // List is kept ordered by start offset; the first entry starting earlier marks the
            // insert point.
            if (start > startOffset) {
                segmentationLinkedList.add(index + 1, segmentation);
                break;
            }

            // An entry with the same start, or one ending no later than the new span, is shorter
            // and dropped.
            if (start == startOffset || end >= endOffset) {
                segmentationLinkedList.remove(index);
            }
        }

        // Every entry started at or after the new span, so it goes to the head of the list.
        if (index < 0) {
            segmentationLinkedList.add(0, segmentation);
        }
    }

    @Override
    public LinkedList<Segmentation> getSegmentationLinkedList() {
        return segmentationLinkedList;
    }

    /**
     * Construct a Segmentation object based on the parameters.
     *
     * @param word The word found or recognized
     * @param start The start offset
     * @param end The end offset
     * @return A Segmentation object storing the above information
     */
    private Segmentation initSegmentation(String word, int start, int end) {
        Segmentation segmentation = new Segmentation();
        segmentation.setWord(word);
        segmentation.setOffset(start, end);
        return segmentation;
    }
}
