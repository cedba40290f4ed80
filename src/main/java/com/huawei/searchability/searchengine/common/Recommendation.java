package com.huawei.searchability.searchengine.common;

import java.util.List;

/**
 * One recommended value of a group field, with the number of matching documents that hold it.
 */
public class Recommendation {
    /**
     * Values are held as given; the document list is stored without copying, so changes made
     * through its reference show in getIndexDataList.
     */
    private final String field;

    private final String value;

    private final List<IndexData> indexDataList;

    /**
     * Held as a long, so counts above Integer.MAX_VALUE still fit.
     */
    private final long count;

    /**
     * Constructor
     *
     * @param field group field name
     * @param value the recommended value
     * @param indexDataList documents that stand for the value, or null
     * @param count number of matching documents holding the value
     */
    public Recommendation(String field, String value, List<IndexData> indexDataList, long count) {
        this.field = field;
        this.value = value;
        this.indexDataList = indexDataList;
        this.count = count;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public List<IndexData> getIndexDataList() {
        return indexDataList;
    }

    public long getCount() {
        return count;
    }
}
