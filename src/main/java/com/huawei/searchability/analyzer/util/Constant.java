/*
 * Constants shared across the analyzer: matching modes, the cache size read by FiTokenizer,
 * dictionary resource paths and their charset, index sentinels for dictionary hits, and the char
 * codes used for full-width to half-width and case conversion. As interface fields, each one is
 * implicitly public static final.
 */
package com.huawei.searchability.analyzer.util;

import com.huawei.searchability.analyzer.words.Hit;

/**
 * 常量接口类，包括模式和路径等常量。
 */
public interface Constant {
    /**
     * 数量优先。
     */
    int MOST_WORDS_MODE = 1;

    /**
     * 字长优先。
     */
    int LONGER_WORDS_MODE = 2;

    /**
     * 单例模式。
     */
    String SINGLETON = "singleton";

    /**
     * 缓存默认长度。
     */
    int CACHE_LENGTH = 128;

    /**
     * 起始偏移量。
     */
    int EXIST_START_WORD_INDEX = -1;

    /**
     * 不存在。
     */
    int NOT_EXIST_INDEX = -2;

    /**
     * 不存在的命中对象。
     */
    Hit NOT_EXIST = new Hit(NOT_EXIST_INDEX, null, null);

    /**
     * 质数。
     */
    int PRIME = 31;

    /**
     * 全角字符，最小区间。
     */
    int DOUBLE_BYTE_MIN = 65280;

    /**
     * 全角字符，最大区间。
     */
    int DOUBLE_BYTE_MAX = 65375;

    /**
     * 全角空格。
     */
    int DOUBLE_BYTE_SPACE = 12288;

    /**
     * 半角空格。
     */
    int HALF_BYTE_SPACE = 32;

    /**
     * 半角和全角之间的差。
     */
    int DOUBLE_TO_HALF_SUB = 65248;

    /**
     * 基础字典路径。
     */
    String FOUNDATION_DIC_DIR = "analyzer/dics/foundation.dic";

    /**
     * 量词字典路径。
     */
    String MEASURE_DIC_DIR = "analyzer/dics/measure.dic";

    /**
     * 介词词典路径。
     */
    String PREPOSITION_DIC_DIR = "analyzer/dics/preposition.dic";

    /**
     * 姓氏词典路径。
     */
    String SURNAME_DIC_DIR = "analyzer/dics/surname.dic";

    /**
     * 字典文件编码集。
     */
    String DIC_CHARSET = "utf-8";

    /**
     * 可以识别的ASCII起始区间。
     */
    int ASCII_MIN = 128;

    /**
     * 可以识别的ASCII结束区间。
     */
    int ASCII_MAX = 19968;
    int DICTIONARY_SIZE = 732000;
    int INVALID_OFFSET = -1;
    /**
     * The distance between 'A' (65) and 'a' (97), added in CharUtil.toLowerCase.
     */
    int UP2LOWER_CASE = 32;
}
