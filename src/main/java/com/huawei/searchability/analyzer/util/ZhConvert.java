/*
 * Maps one char through the "t2s" resource bundle, which is loaded once when the class
 * initializes. A char found as a key becomes the first char of its value; any other char is
 * returned unchanged.
 */
package com.huawei.searchability.analyzer.util;

import java.util.ResourceBundle;

/**
 * 繁体转简体工具类。
 */
public final class ZhConvert {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("t2s");

    private ZhConvert() {
    }

    public static char convert(char character) {
        String input = String.valueOf(character);
        if (resourceBundle.containsKey(input)) {
            String output = resourceBundle.getString(input);
            return output.charAt(0);
        }
        return character;
    }
}
