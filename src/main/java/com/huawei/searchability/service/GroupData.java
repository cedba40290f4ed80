package com.huawei.searchability.service;

import com.huawei.searchability.searchengine.common.IndexData;

import java.util.List;

/**
 * One group of a group search: its name, its first hits and its total hit count.
 */
public class GroupData {
    private String groupName;

    /**
     * Holds only the group's first hits, so its size can be below totalHit. Null until set.
     */
    private List<IndexData> indexDataList;

    /**
     * Counts every match in the group and stays 0 until set.
     */
    private long totalHit;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<IndexData> getIndexDataList() {
        return indexDataList;
    }

    public void setIndexDataList(List<IndexData> indexDataList) {
        this.indexDataList = indexDataList;
    }

    public long getTotalHit() {
        return totalHit;
    }

    public void setTotalHit(long totalHit) {
        this.totalHit = totalHit;
    }
}
