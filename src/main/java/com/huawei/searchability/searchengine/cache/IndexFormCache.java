/*
 * Wraps a versioned list of index field definitions and derives three things from it: a validity
 * check, the names of searchable fields, and the names of groupable fields. The list is stored as
 * passed in. Each scan skips null entries.
 */
package com.huawei.searchability.searchengine.cache;

import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.utils.logger.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class IndexFormCache {

    private static final String TAG = "IndexFormCache";

    private List<IndexForm> indexFormList;

    private int version;

    IndexFormCache(List<IndexForm> indexFormList, int version) {
        this.indexFormList = indexFormList;
        this.version = version;
    }

    public List<IndexForm> getIndexFormList() {
        return indexFormList;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Validate IndexForms.
     *
     * @return 1 if valid, 0 otherwise
     */
    public int validate() {
        // Only primary-key forms are counted. Any such form whose type is not one of the two
        // no-analysis types fails at once. Afterwards exactly one must exist: two valid keys, or
        // none at all, also give 0.
        int primaryKeyNum = 0;
        for (IndexForm indexForm : indexFormList) {
            if (indexForm == null || !indexForm.isPrimaryKey()) {
                continue;
            }
            primaryKeyNum++;
            String indexType = indexForm.getIndexType();
            if (!"noAnalyzed".equals(indexType)
                    && !"noAnalyzedNoNorms".equals(indexType)) {
                LogUtil.et(TAG, "primary key index type should be NO_ANALYZED");
                return 0;
            }
        }
        if (primaryKeyNum != 1) {
            LogUtil.et(TAG, "index fields should contain one "
                    + "and only one primary key");
            return 0;
        }
        return 1;
    }

    /**
     * Get search field names.
     *
     * @return search field names
     */
    public List<String> getSearchFields() {
        List<String> searchFields = new ArrayList<>();
        for (IndexForm indexForm : indexFormList) {
            if (indexForm == null || !indexForm.isSearch()) {
                continue;
            }
            searchFields.add(indexForm.getIndexFieldName());
        }
        return searchFields;
    }

    /**
     * Get group field names.
     *
     * @return group field names
     */
    public List<String> getGroupFields() {
        List<String> groupFields = new ArrayList<>();
        for (IndexForm indexForm : indexFormList) {
            if (indexForm == null || !indexForm.isSearch()) {
                continue;
            }
            // A form is a group field only if it is searchable and its type is "sorted". A sorted
            // form that is not searchable is left out.
            if ("sorted".equals(indexForm.getIndexType())) {
                groupFields.add(indexForm.getIndexFieldName());
            }
        }
        return groupFields;
    }
}
