package com.huawei.searchability.searchengine.common;

import java.util.Objects;

/**
 * The form of one index field: its name, whether it is the primary key, its index type, and
 * whether it is stored and searched.
 */
public class IndexForm {
    /**
     * Every field is final, so a form cannot change after construction and its hash code stays
     * stable.
     */
    private final String indexFieldName;

    private final boolean isPrimaryKey;

    private final String indexType;

    private final boolean isStore;

    private final boolean isSearch;

    /**
     * Constructor
     *
     * @param indexFieldName field name
     * @param isPrimaryKey whether the field is the primary key
     * @param indexType index type, such as "analyzed" or "noAnalyzed"
     * @param isStore whether the field value is stored
     * @param isSearch whether the field is a default search field
     */
    public IndexForm(String indexFieldName, boolean isPrimaryKey, String indexType, boolean isStore,
            boolean isSearch) {
        this.indexFieldName = indexFieldName;
        this.isPrimaryKey = isPrimaryKey;
        this.indexType = indexType;
        this.isStore = isStore;
        this.isSearch = isSearch;
    }

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public String getIndexType() {
        return indexType;
    }

    public boolean isStore() {
        return isStore;
    }

    public boolean isSearch() {
        return isSearch;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IndexForm)) {
            return false;
        }
        IndexForm other = (IndexForm) obj;
        return isPrimaryKey == other.isPrimaryKey && isStore == other.isStore && isSearch == other.isSearch
                && Objects.equals(indexFieldName, other.indexFieldName) && Objects.equals(indexType, other.indexType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexFieldName, isPrimaryKey, indexType, isStore, isSearch);
    }
}
