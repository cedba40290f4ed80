/*
 * Holds the measure-word list the same way CharBaseDic holds its words. readWords loads a
 * classpath resource into a 700-char buffer, storeDic packs the word chars into unitDic with each
 * word's offset and length in parallel arrays, and countLength stores any unterminated last word
 * and sets the count. Unlike CharBaseDic, it does not skip BOM chars, and its sizes are far
 * smaller.
 */
package com.huawei.searchability.analyzer.dic;

import com.huawei.searchability.analyzer.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class CharMeasureDic implements BaseDic {
    /**
     * Holds only word chars, so the resource's chars other than spaces, control chars and line
     * breaks must fit in 600.
     */
    private static final short UNIT_SIZE = 600;

    /**
     * Maximum number of measure words; later ones are dropped.
     */
    private static final short UNIT_DICT_SIZE = 250;

    /**
     * Read buffer size; it may exceed UNIT_SIZE since separators are read here but never copied
     * into unitDic.
     */
    private static final short UNIT_COMPILED_DICT_SIZE = 700;

    private static final short UNIT_SEPARATOR_ASCII_VALUE = 31;

    private static CharMeasureDic instance = null;

    private char[] unitDic;

    private int[] unitOffset;

    private byte[] unitLength;

    private int unitTotalLength;

    private CharMeasureDic() {
        unitDic = new char[UNIT_SIZE];
        unitOffset = new int[UNIT_DICT_SIZE];
        unitLength = new byte[UNIT_DICT_SIZE];
        unitTotalLength = 0;
    }

    /**
     * get instance of CharMeasureDic
     *
     * @return the shared dictionary
     */
    public static CharMeasureDic getInstance() {
        if (instance == null) {
            instance = new CharMeasureDic();
        }
        return instance;
    }

    @Override
    public int[] getOffset() {
        return unitOffset;
    }

    @Override
    public byte[] getLength() {
        return unitLength;
    }

    @Override
    public int getTotalLength() {
        return unitTotalLength;
    }

    @Override
    public char[] getDicArray(int offset, int length) {
        char[] unitChars = new char[length];
        int index = 0;

        int charCount = length;
        int charOffset = offset;
        while (charCount-- > 0) {
            unitChars[index++] = unitDic[charOffset++];
        }

        return unitChars;
    }

    @Override
    public void readWords(String name, String charset, String extension) throws IOException {
        if (name == null || name.isEmpty() || !name.endsWith(extension)) {
            throw new IOException("name is error.");
        }

        char[] temp = new char[UNIT_COMPILED_DICT_SIZE];
        BufferedReader bufferedReader = null;
        InputStreamReader streamReader = null;
        int numberRead = 0;

        try {
            ClassLoader classLoader = CharMeasureDic.class.getClassLoader();
            if (classLoader == null) {
                throw new IOException("classLoader is null.");
            }

            InputStream inputStream = classLoader.getResourceAsStream(name);
            streamReader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(streamReader);
            numberRead = FileUtils.read(bufferedReader, temp);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } finally {
            FileUtils.close(bufferedReader);
            FileUtils.close(streamReader);
        }

        storeDic(numberRead, temp);
    }

    private void storeDic(int numberRead, char[] temp) {
        // Offsets and counts fit in short, since they stay below 600 and 250.
        short offset = 0;
        byte length = 0;
        short count = 0;
        short charIndex = 0;
        int index = 0;

        for (index = 0; index < numberRead; index++) {
            char character = temp[index];
            // spaces and control characters are skipped; line breaks end a word
            if (character == ' ' || character <= UNIT_SEPARATOR_ASCII_VALUE) {
                // A CR or LF closes the pending word only if it has chars, so CRLF pairs and blank
                // lines add no empty entries.
                if ((character == '\n' || character == '\r') && length > 0) {
                    if (count >= UNIT_DICT_SIZE) {
                        break;
                    }

                    unitOffset[count] = offset;
                    unitLength[count] = length;
                    count++;
                    // The next word begins at the next free slot in unitDic.
                    offset = charIndex;
                    length = 0;
                }

                continue;
            }

            unitDic[charIndex] = character;
            length++;
            charIndex++;
        }

        // A full table means the loop stopped early and any pending word is discarded.
        if (count >= UNIT_DICT_SIZE) {
            unitTotalLength = count;
        } else {
            countLength(count, temp[index - 1], offset, length);
        }
    }

    /**
     * Example: the buffer "x\ny" stores word 0 at offset 0 with length 1 on the LF. 'y' is the
     * last char and not a line break, so it is stored as word 1 at offset 1, and the total is 2.
     */
    private void countLength(int count, char character, int offset, byte length) {
        // a last word without a trailing line break still has to be stored
        if (character != '\n' && character != '\r') {
            if (count >= UNIT_DICT_SIZE) {
                unitTotalLength = count;
            } else {
                unitOffset[count] = offset;
                unitLength[count] = length;
                unitTotalLength = count + 1;
            }
        } else {
            unitTotalLength = count;
        }
    }
}
