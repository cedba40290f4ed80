/*
 * Holds one search's outcome: a hit count plus the matched index entries, both set independently
 * by callers.
 */
package com.huawei.pcmanager.search.model;

import com.huawei.searchability.searchengine.common.IndexData;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
    /**
     * Set separately from the list, so it need not equal the list's size.
     */
    private int hitCount;
    private List<IndexData> searchFileList = new ArrayList<>();

    public int getHitCount() {
        return hitCount;
    }

    public void setHitCount(int hitCount) {
        this.hitCount = hitCount;
    }

    public List<IndexData> getSearchFileList() {
        return searchFileList;
    }

    public void setSearchFileList(List<IndexData> searchFileList) {
        this.searchFileList = searchFileList;
    }
}
