package com.huawei.searchability.searchengine.common;

/**
 * How one field is indexed and stored, as a plain search is told it.
 */
public class Attributes {
    /**
     * All three values are final and held as given; nothing checks that the statuses are among the
     * listed examples.
     */
    private final String indexFieldName;

    private final String indexStatus;

    private final String storeStatus;

    /**
     * Constructor
     *
     * @param indexFieldName field name
     * @param indexStatus index status, such as "analyzed" or "noAnalyzed"
     * @param storeStatus store status, "true" or "false"
     */
    public Attributes(String indexFieldName, String indexStatus, String storeStatus) {
        this.indexFieldName = indexFieldName;
        this.indexStatus = indexStatus;
        this.storeStatus = storeStatus;
    }

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public String getIndexStatus() {
        return indexStatus;
    }

    public String getStoreStatus() {
        return storeStatus;
    }
}
