package com.huawei.searchability.service;

import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.manager.indexmanager.PublicIndexManager;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.utils.logger.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IndexManager: the writing side, over the index forms and one index manager per index.
 *
 */
public class IndexManager {
    /* LOG tag */
    private static final String TAG = "IndexManager";

    /**
     * This lock guards only the creation of the singleton.
     */
    private static final Object LOCK = new Object();

    /* Index manager object */
    private static IndexManager instance = null;

    /**
     * One manager per index, since each manager's service holds the writer of its own index.
     */
    private final Map<IndexInfo, PublicIndexManager> indexManagerMap = new HashMap<>();

    private IndexManager() {
    }

    /**
     * Get the singleton object of IndexManager
     *
     * @return instance of IndexManager
     */
    public static IndexManager getInstance() {
        // The check and the creation both run under the lock, so two threads can never create two
        // instances.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new IndexManager();
            }
            return instance;
        }
    }

    private PublicIndexManager getIndexManager(IndexInfo indexInfo) {
        synchronized (indexManagerMap) {
            // Lookup and creation run under one lock, so two threads asking for the same index get
            // the same manager.
            return indexManagerMap.computeIfAbsent(indexInfo, key -> new PublicIndexManager());
        }
    }

    /**
     * Set the index forms of a package.
     *
     * @param pkgName package name
     * @param version forms version
     * @param indexForms index forms
     * @return result code of IndexFormManager.setIndexForms
     */
    public int setIndexForm(String pkgName, int version, List<IndexForm> indexForms) {
        return IndexFormManager.setIndexForms(pkgName, version, indexForms);
    }

    /**
     * Clear the index forms of a package.
     *
     * @param pkgName package name
     * @return 1 if cleared, otherwise 0
     */
    public int clearIndexForm(String pkgName) {
        return IndexFormManager.clearIndexForms(pkgName);
    }

    /**
     * Get the index forms version of a package.
     *
     * @param pkgName package name
     * @return version, or -4 if no forms are stored
     */
    public int getIndexFormVersion(String pkgName) {
        return IndexFormManager.getIndexFormVersion(pkgName);
    }

    /**
     * Write or replace items by their primary key.
     *
     * @param groupId group id
     * @param pkgName package name
     * @param indexDataList items
     * @return items that failed
     */
    public List<IndexData> update(String groupId, String pkgName, List<IndexData> indexDataList) {
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        // The forms are read on every call, so each write uses the latest forms set. The write
        // runs outside the map lock, so writes to different indexes don't block each other.
        return getIndexManager(indexInfo).update(indexInfo, indexDataList, IndexFormManager.getIndexForms(pkgName));
    }

    /**
     * Delete items by their primary key.
     *
     * @param groupId group id
     * @param pkgName package name
     * @param indexDataList items
     * @return items that failed
     */
    public List<IndexData> delete(String groupId, String pkgName, List<IndexData> indexDataList) {
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        return getIndexManager(indexInfo).delete(indexInfo, indexDataList, IndexFormManager.getIndexForms(pkgName));
    }

    /**
     * Delete the documents holding any of the values in a field.
     *
     * @param groupId group id
     * @param pkgName package name
     * @param fieldName field name
     * @param valueList values
     * @return values that failed
     */
    public List<String> deleteByTerm(String groupId, String pkgName, String fieldName, List<String> valueList) {
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        return getIndexManager(indexInfo).deleteByTerm(indexInfo, fieldName, valueList,
                IndexFormManager.getIndexForms(pkgName));
    }

    /**
     * Delete the documents matching a JSON query.
     *
     * @param groupId group id
     * @param pkgName package name
     * @param queryJsonStr JSON query
     * @return 1 if deleted, otherwise 0
     */
    public int deleteByQuery(String groupId, String pkgName, String queryJsonStr) {
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        return getIndexManager(indexInfo).deleteByQuery(indexInfo, queryJsonStr,
                IndexFormManager.getIndexForms(pkgName));
    }

    /**
     * Stop the index manager of an index, so the next write starts a new one.
     *
     * @param pkgName package name
     * @param groupId group id
     */
    public void stop(String pkgName, String groupId) {
        synchronized (indexManagerMap) {
            // The parameters come in as pkgName then groupId, but IndexInfo takes groupId first.
            // Removing the entry does not close the manager: threads that already hold it keep
            // using it, and the next write creates a new one.
            indexManagerMap.remove(new IndexInfo(groupId, pkgName));
        }
        LogUtil.it(TAG, "stop index manager of " + pkgName);
    }
}
