package com.huawei.searchability.searchengine.manager.indexmanager;

import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.service.index.PublicIndexManagerService;
import com.huawei.searchability.searchengine.service.search.PublicQueryBuilder;
import com.huawei.searchability.searchengine.utils.AnalyzerUtils;
import com.huawei.searchability.searchengine.utils.FileUtils;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Index manager for public core, support index adding, deleting,
 * updating, and clearing for public core.
 */
public class PublicIndexManager {
    private static final String TAG = "PublicIndexManager";
    private PublicIndexManagerService service = new PublicIndexManagerService();

    /**
     * A series of index objects are added to the index.
     *
     * @param indexInfo Index object
     * @param dataList List of indexes to be added
     * @param indexForms Definition of an index field's name, type, and properties
     * @return List of indexes that failed to be added
     */
    public List<IndexData> insert(IndexInfo indexInfo,
                                  List<IndexData> dataList,
                                  List<IndexForm> indexForms) {
        // A missing primary key fails the whole batch: the caller gets back the same list it
        // passed in, and no writer is opened.
        String primaryKey = IndexFormManager.getPrimaryKey(indexForms);
        if (TextUtils.isEmpty(primaryKey)) {
            LogUtil.et(TAG, "indexForms has no primary key, cannot insert");
            return dataList;
        }

        List<IndexData> failedList = new ArrayList<>();
        String path = indexInfo.getIndexPath();
        try {
            // If the writer cannot be opened, every item counts as failed. The finally block still
            // calls closeWriter on this path.
            if (!service.openWriter(path, AnalyzerUtils.getWrapperAnalyzer(indexForms), null)) {
                return dataList;
            }
            for (IndexData indexData : dataList) {
                // Null entries are skipped without being reported, so they appear in neither the
                // index nor the failed list.
                if (indexData == null) {
                    continue;
                }
                String value = indexData.getAsString(primaryKey);
                if (TextUtils.isEmpty(value)) {
                    LogUtil.it(TAG, "IndexData has no primary key value, cannot insert.");
                    failedList.add(indexData);
                    continue;
                }
                Document doc = service.buildDocument(indexData, indexForms);
                // Each document is added on its own, so one failure does not stop the rest of the
                // batch.
                boolean succeed = service.addDocument(doc);
                if (!succeed) {
                    failedList.add(indexData);
                }
            }
            LogUtil.it(TAG, "insert " + dataList.size() + " index in " + path
                    + ", failed " + failedList.size());
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "insertIndex RuntimeException: " + e.getMessage());
            return dataList;
        } finally {
            // The writer is closed on every exit path, including the early return when opening
            // fails.
            service.closeWriter();
        }
        return failedList;
    }

    /**
     * A series of index objects are updated into to the index.
     *
     * @param indexInfo Index object
     * @param dataList List of indexes to be updated
     * @param indexForms Definition of an index field's name, type, and properties
     * @return List of indexes that failed to be updated
     */
    public List<IndexData> update(IndexInfo indexInfo,
                                  List<IndexData> dataList,
                                  List<IndexForm> indexForms) {
        String primaryKey = IndexFormManager.getPrimaryKey(indexForms);
        if (TextUtils.isEmpty(primaryKey)) {
            LogUtil.et(TAG, "indexForms has no primary key, cannot update");
            return dataList;
        }

        List<IndexData> failedList = new ArrayList<>();
        String path = indexInfo.getIndexPath();
        try {
            if (!service.openWriter(path, AnalyzerUtils.getWrapperAnalyzer(indexForms), null)) {
                return dataList;
            }
            for (IndexData indexData : dataList) {
                if (indexData == null) {
                    continue;
                }
                String value = indexData.getAsString(primaryKey);
                if (TextUtils.isEmpty(value)) {
                    LogUtil.it(TAG, "IndexData has no primary key value, cannot update");
                    failedList.add(indexData);
                    continue;
                }
                // The primary key term picks the document to replace. If the key values are not
                // unique, each update acts on every document matching that term.
                Term term = new Term(primaryKey, value);
                Document doc = service.buildDocument(indexData, indexForms);
                boolean succeed = service.updateDocument(new TermQuery(term), doc);
                if (!succeed) {
                    LogUtil.it(TAG, "update index failed, primary key value: " + value);
                    failedList.add(indexData);
                }
            }
            LogUtil.it(TAG, "update " + dataList.size() + " index in " + path
                    + ", failed " + failedList.size());
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "update index RuntimeException: " + e.getMessage());
            return dataList;
        } finally {
            service.closeWriter();
        }
        return failedList;
    }

    /**
     * A series of index objects are deleted from the index.
     *
     * @param indexInfo Index object
     * @param dataList List of indexes to be deleted
     * @param indexForms Definition of an index field's name, type, and properties
     * @return A list of indexes that failed to be deleted
     */
    public List<IndexData> delete(IndexInfo indexInfo,
                                  List<IndexData> dataList,
                                  List<IndexForm> indexForms) {
        // A null or empty list is returned unchanged, so the caller still receives null when it
        // passed null.
        if (dataList == null || dataList.isEmpty()) {
            return dataList;
        }
        String primaryKey = IndexFormManager.getPrimaryKey(indexForms);
        if (TextUtils.isEmpty(primaryKey)) {
            LogUtil.et(TAG, "indexForms has no primary key, cannot delete");
            return dataList;
        }

        String path = indexInfo.getIndexPath();
        List<IndexData> failedList = new ArrayList<>();
        try {
            LogUtil.it(TAG, "begin to openWriter");
            if (!service.openWriter(path, AnalyzerUtils.getWrapperAnalyzer(indexForms), null)) {
                LogUtil.it(TAG, "openWriter return false.");
                return dataList;
            }
            LogUtil.it(TAG, "end to openWriter");
            TermQuery termQuery;
            // All deletions are collected and sent in one call, so success or failure applies to
            // the batch as a whole.
            List<Query> deleteQueries = new ArrayList<>();
            for (IndexData indexData : dataList) {
                if (indexData == null) {
                    continue;
                }
                String value = indexData.getAsString(primaryKey);
                if (TextUtils.isEmpty(value)) {
                    LogUtil.it(TAG, "IndexData has no primary key value, cannot delete");
                    failedList.add(indexData);
                    continue;
                }
                termQuery = new TermQuery(new Term(primaryKey, value));
                deleteQueries.add(termQuery);
            }
            // An empty query list still reaches deleteDocuments when every item was null or had no
            // key value.
            boolean succeed = service.deleteDocuments(deleteQueries);
            if (!succeed) {
                LogUtil.et(TAG, "delete index failed");
                // A failed batch replaces the per-item failures with the whole input list,
                // including any null entries.
                failedList = dataList;
            }
            LogUtil.it(TAG, "delete " + dataList.size() + " index in " + path
                + ", failed " + failedList.size());
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "deleteIndex RuntimeException: " + e.getMessage());
            return dataList;
        } finally {
            service.closeWriter();
        }
        return failedList;
    }

    /**
     * Deletes all documents that contain a certain field and value pair from the index.
     *
     * @param indexInfo index object
     * @param fieldName field name
     * @param valueList A list of values to be deleted
     * @param indexFormList Definition of an index field's name, type, and properties
     * @return A list of values that failed to be deleted
     */
    public List<String> deleteByTerm(IndexInfo indexInfo, String fieldName, List<String> valueList,
                                     List<IndexForm> indexFormList) {
        if (valueList == null || valueList.isEmpty()) {
            LogUtil.it(TAG, "valueList is null or is empty");
            return valueList;
        }
        LogUtil.it(TAG, "start deleteByTerm path="
            + indexInfo.getIndexPath() + ", field=" + fieldName + ", valueList size=" + valueList.size());
        TermQuery termQuery;
        List<String> failedList = new ArrayList<>();
        try {
            if (!service.openWriter(indexInfo.getIndexPath(),
                AnalyzerUtils.getWrapperAnalyzer(indexFormList), null)) {
                return valueList;
            }
            List<Query> deleteQueries = new ArrayList<>();
            for (String value : valueList) {
                // Blank values are dropped without being reported, so they never show up in the
                // returned failed list.
                if (TextUtils.isEmpty(value)) {
                    LogUtil.it(TAG, "value is null can not delete");
                    continue;
                }
                termQuery = new TermQuery(new Term(fieldName, value));
                LogUtil.it(TAG, "termQuery = " + termQuery);
                deleteQueries.add(termQuery);
            }
            boolean succeed = service.deleteDocuments(deleteQueries);
            if (!succeed) {
                LogUtil.et(TAG, "deleteByTerm: delete index failed");
                // The returned failed list is the caller's own list instance, not a copy.
                failedList = valueList;
            }
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "deleteByTerm: deleteIndex RuntimeException: " + e.getMessage());
            return valueList;
        } finally {
            service.closeWriter();
            LogUtil.it(TAG, "deleteByTerm closeWriter");
        }
        return failedList;
    }

    /**
     * Deletes Document that meet query conditions from the index.
     *
     * @param indexInfo Index data object
     * @param queryJsonStr Json string containing the query field and value
     * @param indexFormList The form definition object list
     * @return 1 if the deletion succeeded, otherwise 0
     */
    public int deleteByQuery(IndexInfo indexInfo, String queryJsonStr, List<IndexForm> indexFormList) {
        // The package name is used as the index bank name, both when parsing the query and when
        // building it.
        String indexBankName = indexInfo.getPkgName();
        LogUtil.it(TAG, "start deleteByQuery path="
            + indexInfo.getIndexPath() + ", queryJsonStr=" + queryJsonStr);
        PublicQueryBuilder builder = new PublicQueryBuilder(indexBankName);
        // A parse or build failure returns 0 before any writer is opened, so closeWriter is not
        // reached on that path.
        if (!builder.parse(queryJsonStr)) {
            return 0;
        }
        // A fresh analyzer is built here and another one again for the writer below.
        Query query = builder.buildQuery(indexBankName, AnalyzerUtils.getWrapperAnalyzer(indexFormList), null);
        if (query == null) {
            LogUtil.et(TAG, "query is null, cannot delete");
            return 0;
        }
        try {
            if (!service.openWriter(indexInfo.getIndexPath(),
                AnalyzerUtils.getWrapperAnalyzer(indexFormList), null)) {
                return 0;
            }
            boolean succeed = service.deleteDocument(query);
            if (succeed) {
                return 1;
            }
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "deleteByQuery: deleteIndex RuntimeException: " + e.getMessage());
        } finally {
            service.closeWriter();
        }
        return 0;
    }

    /**
     * Clears the index under an IDs.
     *
     * @param indexInfo Index object
     * @param deviceIds A list of deviceids to be deleted
     * @return Whether to clear successfully
     */
    public int clearIndex(IndexInfo indexInfo, Map<String, List<String>> deviceIds) {
        String path = indexInfo.getIndexPath();
        // A null or empty map removes the entire index directory rather than deleting documents
        // one by one.
        if (deviceIds == null || deviceIds.isEmpty()) {
            LogUtil.it(TAG, "deviceIds is null or empty, clear all index: " + path);
            return deleteIndexDir(path);
        }
        LogUtil.it(TAG, "clear index: " + path + ", deviceIds: " + deviceIds);
        int result = 0;
        String deviceKey = null;
        List<String> deviceIdList = null;

        // Only the first entry with a non-blank key and a non-empty list is used. Any later
        // entries are ignored, and which one comes first depends on the map's iteration order.
        for (Map.Entry<String, List<String>> entry : deviceIds.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (!TextUtils.isEmpty(key) && value != null && !value.isEmpty()) {
                deviceKey = key;
                deviceIdList = value;
                break;
            }
        }
        // If no entry qualifies, the method returns 0 without opening a writer.
        if (deviceIdList == null) {
            return result;
        }
        TermQuery termQuery;
        List<Query> deleteQueries = new ArrayList<>();
        for (String deviceId : deviceIdList) {
            if (TextUtils.isEmpty(deviceId)) {
                continue;
            }
            termQuery = new TermQuery(new Term(deviceKey, deviceId));
            deleteQueries.add(termQuery);
        }
        try {
            // No analyzer is passed here, because plain term deletions do not need to analyze any
            // text.
            if (!service.openWriter(path, null, null)) {
                return result;
            }
            // Clear the index under an ID.
            boolean succeed = service.deleteDocuments(deleteQueries);
            if (succeed) {
                result = 1;
            } else {
                LogUtil.et(TAG, "clear index failed");
            }
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "clearIndex RuntimeException: " + e.getMessage());
        } finally {
            service.closeWriter();
        }
        return result;
    }

    /**
     * Clear the index for a user.
     *
     * @param userId User id
     * @return 1 if the user's index directory was deleted, otherwise 0
     */
    public int clearUserIndex(int userId) {
        // The user id in decimal becomes the child directory under the index base. For example,
        // user 10 maps to the directory named "10".
        return deleteIndexDir(userId + "");
    }

    private int deleteIndexDir(String childPath) {
        String indexBaseDir = FileUtils.getIndexDirectoryPath();
        File file = FileUtils.getDirPath(indexBaseDir, childPath);
        // A null directory, or a failed deletion, both give a result of 0.
        if (file == null) {
            return 0;
        }
        boolean result = FileUtils.deleteFile(file);
        LogUtil.it(TAG, "delete index file result: " + result);
        if (result) {
            return 1;
        }
        return 0;
    }
}
