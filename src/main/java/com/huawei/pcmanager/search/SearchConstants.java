/*
 * Holds the shared settings that SearchEngineAgent reads: result codes, field weights,
 * group-search size, retry count and the warm-up group and keyword. MAX_TRY_TIMES of 2 gives three
 * attempts, because the agent's retry loops run while the counter is at most this value.
 */
package com.huawei.pcmanager.search;

/**
 * 常量类
 */
public final class SearchConstants {
    /**
     * 调用检索引擎返回成功
     */
    public static final int RESULT_CODE_SUCCESS = 1;
    /**
     * 文件名称字段默认权重
     */
    public static final float INDEX_FIELD_NAME_WEIGHT = 100.0f;
    /**
     * 文件内容字段默认权重
     */
    public static final float INDEX_FIELD_CONTENT_WEIGHT = 1.0f;
    /**
     * 默认检索起始索引位置
     */
    public static final int SEARCH_START_INDEX = 0;
    /**
     * 检索返回大小
     */
    public static final int SEARCH_SIZE = 30;
    /**
     * 检索引擎检索超时时间
     */
    public static final int SEARCH_TIMEOUT = 15;
    /**
     * 最大尝试执行的次数
     */
    public static final int MAX_TRY_TIMES = 2;
    /**
     * 默认构建QueryStr的分割符
     */
    public static final String SPACE = " ";
    /**
     * 默认检索分组字段
     */
    public static final String SEARCH_GROUP_FIELD = "category";
    /**
     * 默认分组ID
     */
    public static final String DEFAULT_GROUP_ID = "defaultGroup";
    /**
     * 默认检索关键字
     */
    public static final String DEFAULT_SEARCH_KEY_WORD = "1";

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * constants.
     */
    private SearchConstants() {
    }
}
