/*
 * Loads a word list from a classpath resource into one packed char array, recording each word's
 * start and length in parallel arrays so that a word is read back by copying a slice. readWords
 * fills a buffer, storeDic splits it at line breaks, and countLength stores any unterminated last
 * word and sets the count. The data exists only after readWords succeeds, and a later load
 * overwrites the same arrays from the start.
 */
package com.huawei.searchability.analyzer.dic;

import com.huawei.searchability.analyzer.util.CharUtil;
import com.huawei.searchability.analyzer.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class CharBaseDic implements BaseDic {
    /**
     * Capacity in chars of both the read buffer and baseDic, so the packed word chars always fit.
     */
    private static final int DICTIONARY_SIZE = 3000000;

    private static final int DICTIONARY_LENGTH = 309000;

    /**
     * Chars with codes up to this value, which include tab, CR and LF, are never stored as word
     * chars.
     */
    private static final short UNIT_SEPARATOR_ASCII_VALUE = 31;

    private static CharBaseDic instance = null;

    /**
     * Words packed end to end with no separators; entry i spans baseLength[i] chars starting at
     * baseDic[baseOffset[i]].
     */
    private char[] baseDic;

    private int[] baseOffset;

    private byte[] baseLength;

    private int baseTotalLength;

    private CharBaseDic() {
        baseDic = new char[DICTIONARY_SIZE];
        baseOffset = new int[DICTIONARY_LENGTH];
        baseLength = new byte[DICTIONARY_LENGTH];
        baseTotalLength = 0;
    }

    /**
     * get instance of CharBaseDic
     *
     * @return the shared dictionary
     */
    public static CharBaseDic getInstance() {
        if (instance == null) {
            instance = new CharBaseDic();
        }
        return instance;
    }

    @Override
    public int getTotalLength() {
        return baseTotalLength;
    }

    @Override
    public int[] getOffset() {
        return baseOffset;
    }

    @Override
    public byte[] getLength() {
        return baseLength;
    }

    @Override
    public char[] getDicArray(int offset, int length) {
        // Copies length chars starting at offset; for example, offset 5 and length 2 return
        // baseDic[5] and baseDic[6].
        char[] baseChars = new char[length];
        byte index = 0;

        int charCount = length;
        int charOffset = offset;
        while (charCount-- > 0) {
            baseChars[index++] = baseDic[charOffset++];
        }

        return baseChars;
    }

    @Override
    public void readWords(String name, String charset, String extension) throws IOException {
        if (name == null || name.isEmpty() || !name.endsWith(extension)) {
            throw new IOException("name is error.");
        }

        // Reads until the buffer is full or the file ends, since one read may return fewer chars.
        char[] temp = new char[DICTIONARY_SIZE];
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        int numberRead = 0;

        try {
            ClassLoader classLoader = CharBaseDic.class.getClassLoader();
            if (classLoader == null) {
                throw new IOException("classLoader is null.");
            }

            InputStream inputStream = classLoader.getResourceAsStream(name);
            if (inputStream == null) {
                throw new IOException("inputStream is null.");
            }

            inputStreamReader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);
            numberRead = FileUtils.read(bufferedReader, temp);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } finally {
            FileUtils.close(bufferedReader);
            FileUtils.close(inputStreamReader);
        }

        storeDic(numberRead, temp);
    }

    private void storeDic(int numberRead, char[] temp) {
        int offset = 0;
        byte length = 0;
        int count = 0;
        int charIndex = 0;
        int index = 0;

        for (index = 0; index < numberRead; index++) {
            char character = temp[index];
            // spaces, control characters and BOMs are skipped; line breaks end a word
            if (character == ' ' || character <= UNIT_SEPARATOR_ASCII_VALUE || CharUtil.isBom(character)) {
                // Only CR or LF ends a word, and only a non-empty one, so CRLF pairs and blank
                // lines add no entries. A space is just dropped, so "a b" on one line is stored as
                // the single word "ab".
                if ((character == '\n' || character == '\r') && length > 0) {
                    // When the table is full, the loop stops and the pending word is not stored.
                    if (count >= DICTIONARY_LENGTH) {
                        break;
                    }

                    baseOffset[count] = offset;
                    baseLength[count] = length;
                    count++;
                    offset = charIndex;
                    length = 0;
                }

                continue;
            }

            baseDic[charIndex] = character;
            length++;
            charIndex++;
        }

        if (count >= DICTIONARY_LENGTH) {
            baseTotalLength = count;
        } else {
            // temp[index - 1] is the last char read; countLength uses it to tell whether a word is
            // still pending.
            countLength(count, temp[index - 1], offset, length);
        }
    }

    /**
     * Example: the buffer "ab\ncd" stores word 0 at offset 0 with length 2 on the LF. The loop
     * ends with "cd" pending at offset 2 with length 2, and since the last char is 'd', it becomes
     * word 1 and the total is 2.
     */
    private void countLength(int count, char character, int offset, byte length) {
        // a last word without a trailing line break still has to be stored
        if (character != '\n' && character != '\r') {
            if (count >= DICTIONARY_LENGTH) {
                baseTotalLength = count;
            } else {
                baseOffset[count] = offset;
                baseLength[count] = length;
                baseTotalLength = count + 1;
            }
        } else {
            baseTotalLength = count;
        }
    }
}
