package com.huawei.searchability.searchengine.manager.searchmanager;

import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.common.IndexData;

import java.util.List;

/**
 * search adapter interface.
 */
public interface IIndexSearchManager {
    /**
     * Query performed on the index.
     *
     * @param pkgName Package name of the index
     * @param queryStr Query string
     * @param searchField Query field
     * @param attributesList Other query fields
     * @param groupId Group id
     * @return Query result
     */
    List<IndexData> search(String pkgName, String queryStr, String[] searchField,
                           List<Attributes> attributesList, String groupId);
}
