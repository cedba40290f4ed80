/*
 * Wraps the external index and search managers behind one process-wide singleton, which maps index
 * names to schema services, retries index writes and caches one search session per group and
 * package. Construction registers the file and gallery schema services, installs a global
 * uncaught-exception logger and starts a background warm-up search. Search calls go through
 * getSearchSession, which opens sessions lazily and publishes them by copy-on-write into a
 * volatile map guarded by a lock. closeSearchSession ends and removes sessions the same way.
 * groupSearch queries the file and gallery indexes with JSON query strings and merges their
 * per-category results into one map.
 */
package com.huawei.pcmanager.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.huawei.pcmanager.search.model.FileParseStatusEnum;
import com.huawei.pcmanager.search.model.IndexFormEnum;
import com.huawei.pcmanager.search.model.SearchIndexEnum;
import com.huawei.pcmanager.search.model.SearchResult;
import com.huawei.pcmanager.search.service.SearchIndexService;
import com.huawei.pcmanager.search.service.impl.SearchFileIndexService;
import com.huawei.pcmanager.search.service.impl.SearchGalleryIndexService;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.service.search.SearchSession;
import com.huawei.searchability.service.GroupData;
import com.huawei.searchability.service.IndexManager;
import com.huawei.searchability.service.SearchManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 搜索引擎代理
 */
public class SearchEngineAgent {
    private static final Logger LOGGER = Logger.getLogger(SearchEngineAgent.class.getName());

    /**
     * Created eagerly when the class is initialized, so the constructor's side effects (handler
     * install and warm-up thread) happen at that moment, not at the first getInstance call.
     */
    private static final SearchEngineAgent SEARCH_ENGINE_AGENT = new SearchEngineAgent();

    /**
     * Keyed by index name. It is filled once in init and only read afterwards; setIndexForm looks
     * up the schema source here.
     */
    private Map<String, SearchIndexService> searchIndexServiceMap;

    /**
     * Reads outside the lock go through this volatile field. Every write holds
     * searchSessionMapLock and swaps in a changed copy, so a read never sees a map mid-change.
     */
    private volatile Map<IndexInfo, SearchSession> searchSessionMap;

    /**
     * Guards opening and closing sessions, so two threads missing the same key do not both open a
     * session for it.
     */
    private final Object searchSessionMapLock = new Object();

    private SearchEngineAgent() {
        init();
    }

    private void init() {
        // Replaces the JVM-wide default handler for every thread in the process; each uncaught
        // error is logged.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handleException(thread, ex));
        // Both maps must exist before prepareSearch starts the warm-up thread. Thread.start makes
        // these writes visible to that thread.
        searchSessionMap = new HashMap<>();
        searchIndexServiceMap = new HashMap<>();
        searchIndexServiceMap.put(SearchIndexEnum.SEARCH_FILE_INDEX.getIndexName(), new SearchFileIndexService());
        searchIndexServiceMap.put(SearchIndexEnum.SEARCH_GALLERY_INDEX.getIndexName(),
                new SearchGalleryIndexService());
        LOGGER.log(Level.WARNING, "Init search engine agent success.");
        // Runs last in init, from inside the constructor. The warm-up thread uses only this
        // instance's fields, which are all set by this point.
        prepareSearch();
    }

    /**
     * Runs one group search with the default group and keyword on its own thread. This opens and
     * caches the file and gallery sessions before real queries arrive, and the constructor does
     * not wait for it.
     */
    private void prepareSearch() {
        Thread preSearchThread = new Thread(() -> {
            try {
                long start = System.currentTimeMillis();
                concurrentSearch(SearchConstants.DEFAULT_GROUP_ID, SearchConstants.DEFAULT_SEARCH_KEY_WORD);
                LOGGER.log(Level.WARNING, "Prepare search complete, usedTime:"
                        + (System.currentTimeMillis() - start));
            } catch (Exception e) {
                // A warm-up failure is only logged. Any session that was not cached is opened
                // again by the next search for that key.
                LOGGER.log(Level.WARNING, "Prepare search error.");
            }
        });
        preSearchThread.start();
    }

    /**
     * 获取单例类实例
     *
     * @return 实例
     */
    public static SearchEngineAgent getInstance() {
        return SEARCH_ENGINE_AGENT;
    }

    /**
     * Sees every thread's uncaught throwable because it is the default handler. OutOfMemoryError
     * is logged without the throwable; other errors are logged at SEVERE with their stack trace.
     */
    private void handleException(Thread thread, Throwable ex) {
        if (ex instanceof OutOfMemoryError) {
            LOGGER.log(Level.WARNING, "Mem is error, threadId:" + thread.getId() + ", threadName:"
                    + thread.getName());
        } else {
            LOGGER.log(Level.SEVERE, "Uncaught exception, threadName:" + thread.getName(), ex);
        }
    }

    /**
     * 设置Lucene索引格式
     *
     * @param pkgName 包名
     * @param version 版本
     * @return true:成功，false:失败
     */
    public boolean setIndexForm(String pkgName, int version) {
        // Skips the write when the engine already reports the requested version. In that case it
        // returns true even if pkgName has no registered service.
        int currentVersion = getIndexFormVersion(pkgName);
        if (currentVersion == version) {
            return true;
        }
        // Only the two names registered in init have a schema source. Any other package returns
        // false without calling the engine.
        SearchIndexService searchIndexService = searchIndexServiceMap.get(pkgName);
        if (searchIndexService == null) {
            return false;
        }
        List<IndexForm> indexForms = searchIndexService.getIndexFormList();
        int result = IndexManager.getInstance().setIndexForm(pkgName, version, indexForms);
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "SetIndexForm complete, pkgName:" + pkgName + ", version:" + version
                    + ", fieldSize:" + indexForms.size() + ", result:" + result);
        }
        // Only the engine code RESULT_CODE_SUCCESS (1) maps to true.
        return result == SearchConstants.RESULT_CODE_SUCCESS;
    }

    /**
     * 清除版本
     *
     * @param pkgName 包名
     * @return 是否清除
     */
    public boolean clearIndexForm(String pkgName) {
        // Same mapping as setIndexForm: code 1 gives true, and any other code gives false.
        return IndexManager.getInstance().clearIndexForm(pkgName) == SearchConstants.RESULT_CODE_SUCCESS;
    }

    /**
     * 根据包名获取Lucene索引版本
     *
     * @param pkgName 包名
     * @return 版本
     */
    public int getIndexFormVersion(String pkgName) {
        return IndexManager.getInstance().getIndexFormVersion(pkgName);
    }

    /**
     * 创建/更新索引
     *
     * @param groupId       分组ID
     * @param pkgName       Lucene包名
     * @param indexDataList 文件内容
     * @return 索引构建是否成功，true:成功，false:失败
     */
    public boolean update(String groupId, String pkgName, List<IndexData> indexDataList) {
        // Null or empty input returns false without calling the engine, so callers cannot tell it
        // apart from a failed write.
        if (indexDataList == null || indexDataList.isEmpty()) {
            return false;
        }
        // Makes at most MAX_TRY_TIMES + 1 = 3 attempts. Each retry resends the full list, not only
        // the entries the previous attempt reported as failed.
        for (int tryTime = 0; tryTime <= SearchConstants.MAX_TRY_TIMES; tryTime++) {
            List<IndexData> failedFileList = IndexManager.getInstance().update(groupId, pkgName, indexDataList);
            // An empty failure list means every entry was written, which ends the retries at once.
            if (failedFileList.isEmpty()) {
                return true;
            } else {
                LOGGER.log(Level.WARNING, "Update file to lucene failed, pkgName:"
                        + pkgName + ", fileSize:" + failedFileList.size());
            }
        }
        // Reached only when all three attempts still left at least one failed entry.
        return false;
    }

    /**
     * 删除文件
     *
     * @param groupId       分组ID
     * @param pkgName       Lucene包名
     * @param indexDataList 文件内容
     * @return 删除是否成功，true:成功，false:失败
     */
    public boolean delete(String groupId, String pkgName, List<IndexData> indexDataList) {
        // As in update, empty or null input returns false before any engine call.
        if (indexDataList == null || indexDataList.isEmpty()) {
            return false;
        }
        // Same retry rule as update: up to three attempts, each resending the whole list.
        for (int tryTime = 0; tryTime <= SearchConstants.MAX_TRY_TIMES; tryTime++) {
            List<IndexData> failedFileList = IndexManager.getInstance().delete(groupId, pkgName, indexDataList);
            if (failedFileList.isEmpty()) {
                return true;
            } else {
                LOGGER.log(Level.WARNING, "Delete file from lucene failed, pkgName:"
                        + pkgName + ", fileSize:" + failedFileList.size());
            }
        }
        return false;
    }

    /**
     * 加载文件解析后内容，已废弃，始终返回解析失败
     *
     * @param groupId   分组ID
     * @param pkgName   Lucene包名
     * @param indexData 文件内容
     * @return 状态码
     */
    @Deprecated
    public int updateFileContent(String groupId, String pkgName, IndexData indexData) {
        // Ignores all arguments and returns the failed-parse code.
        return FileParseStatusEnum.FILE_PARSE_FAILED.getCode();
    }

    /**
     * 删除Term
     *
     * @param groupId             分组ID
     * @param pkgName             Lucene包名
     * @param indexFieldName      字段名称
     * @param indexFieldValueList 字段值列表
     * @return 删除失败的索引
     */
    public List<String> deleteByTerm(String groupId, String pkgName, String indexFieldName,
            List<String> indexFieldValueList) {
        // Passes through the engine's list of values it could not delete. Unlike update and
        // delete, there is no retry here.
        return IndexManager.getInstance().deleteByTerm(groupId, pkgName, indexFieldName, indexFieldValueList);
    }

    /**
     * 根据查询条件删除
     *
     * @param groupId      分组ID
     * @param pkgName      Lucene包名
     * @param queryJsonStr JSON格式查询条件
     * @return 是否删除成功，true:成功，false:失败
     */
    public boolean deleteByQuery(String groupId, String pkgName, String queryJsonStr) {
        return IndexManager.getInstance().deleteByQuery(groupId, pkgName, queryJsonStr)
                == SearchConstants.RESULT_CODE_SUCCESS;
    }

    /**
     * 停止索引构建
     *
     * @param groupId 分组ID
     * @param pkgName Lucene包名
     */
    public void stopIndexManager(String groupId, String pkgName) {
        // The argument order differs from this method's signature: the engine's stop takes pkgName
        // first, then groupId.
        IndexManager.getInstance().stop(pkgName, groupId);
    }

    /**
     * 检索引擎多关键字检索
     *
     * @param groupId      分组ID
     * @param pkgName      包名
     * @param queryJsonStr 查询条件
     * @return 检索结果命中个数
     */
    public int getSearchHitCount(String groupId, String pkgName, String queryJsonStr) {
        long startTime = System.currentTimeMillis();
        // Opens and caches a session on first use. If no session can be obtained, the result is 0
        // hits rather than an error.
        SearchSession searchSession = getSearchSession(groupId, pkgName);
        if (searchSession == null) {
            return 0;
        }
        int hitCount = searchSession.getSearchHitCount(queryJsonStr);
        // The level check ensures the message, which includes the full query, is only built when
        // CONFIG is enabled.
        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.log(Level.CONFIG, "Execute searchHitCount complete, pkdName:" + pkgName + ", queryStr:"
                    + queryJsonStr + ", usedTime:" + (System.currentTimeMillis() - startTime) + "ms.");
        }
        return hitCount;
    }

    /**
     * Lucene文件名称与文件内容检索
     *
     * @param groupId      分组ID
     * @param pkgName      包名
     * @param queryJsonStr 查询条件
     * @param start        起始偏移量
     * @param limit        条数
     * @return 检索文件列表
     */
    public List<IndexData> search(String groupId, String pkgName, String queryJsonStr, int start, int limit) {
        long startTime = System.currentTimeMillis();
        // Shares the session cache with getSearchHitCount and groupSearch, so one session serves
        // every query type for a group and package.
        SearchSession searchSession = getSearchSession(groupId, pkgName);
        if (searchSession == null) {
            // With no session, an empty immutable list is returned instead of null.
            return Collections.emptyList();
        }
        List<IndexData> searchResultList = searchSession.search(queryJsonStr, start, limit);
        if (LOGGER.isLoggable(Level.CONFIG)) {
            LOGGER.log(Level.CONFIG, "Execute search complete, pkdName:" + pkgName + ", queryJsonStr:"
                    + queryJsonStr + ", usedTime:" + (System.currentTimeMillis() - startTime) + "ms.");
        }
        return searchResultList;
    }

    /**
     * 并发进行检索 走多包分组检索
     *
     * @param groupId 分组ID
     * @param keywords 关键字
     * @return 检索结果
     */
    public Map<Integer, SearchResult> concurrentSearch(String groupId, String keywords) {
        // Delegates directly to groupSearch, which queries the two indexes one after the other on
        // the calling thread.
        return groupSearch(groupId, keywords);
    }

    /**
     * 多包分组检索
     *
     * @param groupId  分组ID
     * @param keywords 关键字
     * @return key:类别，value:检索结果
     */
    public Map<Integer, SearchResult> groupSearch(String groupId, String keywords) {
        // Shared by both index queries. A category returned by both keeps the gallery result,
        // because that one is written second.
        Map<Integer, SearchResult> searchResultMap = new ConcurrentHashMap<>();
        // Each index is searched only if a session exists for it. A missing session just leaves
        // that index's categories out of the map.
        SearchSession fileSearchSession = getSearchSession(groupId, SearchIndexEnum.SEARCH_FILE_INDEX.getIndexName());
        if (fileSearchSession != null) {
            // Groups hits by the category field and passes SEARCH_SIZE (30) as the size argument.
            List<GroupData> fileGroupDataList = fileSearchSession.groupSearch(
                    buildFileIndexQueryStr(keywords), SearchConstants.SEARCH_GROUP_FIELD,
                    SearchConstants.SEARCH_SIZE);
            fillSearchResultMap(searchResultMap, fileGroupDataList);
        }
        SearchSession gallerySearchSession = getSearchSession(groupId,
                SearchIndexEnum.SEARCH_GALLERY_INDEX.getIndexName());
        if (gallerySearchSession != null) {
            List<GroupData> galleryGroupDataList = gallerySearchSession.groupSearch(
                    buildGalleryIndexQueryStr(keywords), SearchConstants.SEARCH_GROUP_FIELD,
                    SearchConstants.SEARCH_SIZE);
            fillSearchResultMap(searchResultMap, galleryGroupDataList);
        }
        return searchResultMap;
    }

    /**
     * Turns each group into a SearchResult keyed by its group name parsed as an integer. A
     * non-numeric name throws NumberFormatException and stops the fill. The int cast keeps only
     * the low 32 bits of a total above Integer.MAX_VALUE.
     */
    private void fillSearchResultMap(Map<Integer, SearchResult> searchResultMap, List<GroupData> groupDataList) {
        if (groupDataList == null || groupDataList.isEmpty()) {
            return;
        }
        for (GroupData groupData : groupDataList) {
            SearchResult searchResult = new SearchResult();
            searchResult.setHitCount((int) groupData.getTotalHit());
            searchResult.setSearchFileList(groupData.getIndexDataList());
            searchResultMap.put(Integer.valueOf(groupData.getGroupName()), searchResult);
        }
    }

    /**
     * Builds the file-index query, where the keywords string itself becomes the key whose value is
     * the array of fields to match. For keywords "a", the query part is {"a":[NAME, FULL_NAME,
     * CONTENT field names]}.
     */
    private String buildFileIndexQueryStr(String keywords) {
        JsonArray queryFields = new JsonArray();
        queryFields.add(IndexFormEnum.NAME.getFieldName());
        queryFields.add(IndexFormEnum.FULL_NAME.getFieldName());
        queryFields.add(IndexFormEnum.CONTENT.getFieldName());
        JsonObject queryObj = new JsonObject();
        queryObj.add(keywords, queryFields);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("query", queryObj);

        JsonObject weightObj = new JsonObject();
        weightObj.addProperty(IndexFormEnum.NAME.getFieldName(), SearchConstants.INDEX_FIELD_NAME_WEIGHT);
        weightObj.addProperty(IndexFormEnum.CONTENT.getFieldName(), SearchConstants.INDEX_FIELD_CONTENT_WEIGHT);
        // addProperty stores the weights as a string of serialized JSON rather than a nested
        // object. Name gets 100.0 and content gets 1.0, while full name has no weight entry.
        jsonObject.addProperty("weight", weightObj.toString());
        return jsonObject.toString();
    }

    /**
     * Has the same shape as the file query, but matches only the name and full-name fields and
     * adds no weight entry.
     */
    private String buildGalleryIndexQueryStr(String keywords) {
        JsonArray queryFields = new JsonArray();
        queryFields.add(IndexFormEnum.NAME.getFieldName());
        queryFields.add(IndexFormEnum.FULL_NAME.getFieldName());
        JsonObject queryObj = new JsonObject();
        queryObj.add(keywords, queryFields);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("query", queryObj);
        return jsonObject.toString();
    }

    /**
     * Double-checked lookup: the lock-free read serves cached sessions. On a miss, the map is
     * checked again under the lock, so only one thread calls beginSearch for a given key.
     */
    private SearchSession getSearchSession(String groupId, String pkgName) {
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        SearchSession searchSession = searchSessionMap.get(indexInfo);
        if (searchSession != null) {
            return searchSession;
        }
        synchronized (searchSessionMapLock) {
            searchSession = searchSessionMap.get(indexInfo);
            if (searchSession == null) {
                // If beginSearch returns null, null is stored. Later calls then still miss and
                // retry beginSearch under the lock.
                searchSession = SearchManager.getInstance().beginSearch(groupId, pkgName);
                // Copies the map and swaps the reference instead of changing the live map, because
                // readers call get without the lock and a HashMap must not change while it is
                // being read.
                Map<IndexInfo, SearchSession> newSessionMap = new HashMap<>(searchSessionMap);
                newSessionMap.put(indexInfo, searchSession);
                searchSessionMap = newSessionMap;
            }
        }
        return searchSession;
    }

    /**
     * 退出时候调用，关闭搜索执行
     *
     * @param groupId 分组ID
     * @param pkgName Lucene包名
     */
    public void closeSearchSession(String groupId, String pkgName) {
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        // The lock is held across both endSearch and the swap. This keeps a concurrent miss in
        // getSearchSession from opening a new session for this key before the old one is removed.
        synchronized (searchSessionMapLock) {
            SearchSession searchSession = searchSessionMap.get(indexInfo);
            // Closing a key that has no cached session does nothing.
            if (searchSession != null) {
                SearchManager.getInstance().endSearch(groupId, pkgName, searchSession);
                Map<IndexInfo, SearchSession> newSessionMap = new HashMap<>(searchSessionMap);
                newSessionMap.remove(indexInfo);
                searchSessionMap = newSessionMap;
            }
        }
    }
}
