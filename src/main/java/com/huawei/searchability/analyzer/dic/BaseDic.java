package com.huawei.searchability.analyzer.dic;

import java.io.IOException;

/**
 * Word list kept as one flat char array; word i spans getOffset()[i] for getLength()[i] chars, and
 * only the first getTotalLength() entries are valid.
 */
public interface BaseDic {

    /**
     * get total length of dic
     *
     * @return total length
     */
    int getTotalLength();

    /**
     * get offset of dic
     *
     * @return offset
     */
    int[] getOffset();

    /**
     * get length of dic
     *
     * @return length
     */
    byte[] getLength();

    /**
     * get dic
     *
     * @param offset start point
     * @param length the length of words to search
     * @return dic
     */
    char[] getDicArray(int offset, int length);

    /**
     * read dic
     *
     * @param name      file name
     * @param charset   charset
     * @param extension file extension
     */
    void readWords(String name, String charset, String extension) throws IOException;
}
