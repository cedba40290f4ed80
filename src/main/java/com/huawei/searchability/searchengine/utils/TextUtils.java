/*
 * Reports whether a string is null or has zero length.
 */
package com.huawei.searchability.searchengine.utils;

public class TextUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

}
