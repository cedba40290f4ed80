/*
 * Carries one field's index status and store status as strings. IndexUtils turns them into a
 * Lucene field type, which is stored only when the store status parses as "true".
 */
package com.huawei.searchability.database.bean;

/**
 * Index status and store status of one field.
 */
public class IndexField extends DataBaseObject {
    private String indexStatus;

    private String storeStatus;

    public String getIndexStatus() {
        return indexStatus;
    }

    public void setIndexStatus(String indexStatus) {
        this.indexStatus = indexStatus;
    }

    public String getStoreStatus() {
        return storeStatus;
    }

    public void setStoreStatus(String storeStatus) {
        this.storeStatus = storeStatus;
    }
}
