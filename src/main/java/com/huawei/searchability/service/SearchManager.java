package com.huawei.searchability.service;

import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.service.search.PublicSearchSessionManager;
import com.huawei.searchability.searchengine.service.search.SearchSession;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.Pair;
import com.huawei.searchability.utils.logger.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SearchManager
 *
 */
public class SearchManager {
    /* LOG tag */
    private static final String TAG = "SearchManager";

    /**
     * Guards lazy creation of the singleton so two threads calling getInstance at once get the
     * same object.
     */
    private static final Object LOCK = new Object();

    /* Search manager object */
    private static SearchManager instance = null;

    /**
     * Number of open sessions per index; the key is a fresh IndexInfo each call, so lookups depend
     * on IndexInfo equality, not identity. Each change is made under this object's lock.
     */
    private Map<IndexInfo, Integer> refCountMap;

    private PublicSearchSessionManager searchSessionManager;

    /**
     * Private so instances come only through getInstance.
     */
    private SearchManager() {
        refCountMap = new ConcurrentHashMap<>();
        searchSessionManager = new PublicSearchSessionManager();
    }

    /**
     * Get the singleton object of SearchManager
     *
     * @return instance of SearchManager
     */
    public static SearchManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new SearchManager();
            }
            return instance;
        }
    }

    /**
     * Increase reference count of input index in indexRefCount map and return it,
     * with combine increase search session count
     *
     * @param indexInfo IndexInfo
     * @return Pair(Reference count, searchSessionOpen)
     */
    private synchronized Pair<Integer, Integer> incRefAndGet(IndexInfo indexInfo) {
        // A missing entry counts as zero, so the first session for an index stores 1.
        Integer searchCount = refCountMap.get(indexInfo);
        if (searchCount == null) {
            searchCount = 1;
            refCountMap.put(indexInfo, searchCount);
        } else {
            searchCount = searchCount + 1;
            refCountMap.put(indexInfo, searchCount);
        }
        LogUtil.it(TAG, "indexRefCount = " + searchCount);
        // The count is always at least 1 here, and the second value is the session delta passed on
        // to the session manager.
        return new Pair<>(searchCount, 1);
    }

    /**
     * Create search session for indexinfo(groupId, pkgName)
     *
     * @param groupId package's group id
     * @param pkgName package name
     * @return created search session, null if failed
     */
    public SearchSession beginSearch(String groupId, String pkgName) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName)) {
            LogUtil.et(TAG, "Failed to beginSearch, error: null input parameter");
            return null;
        }
        LogUtil.it(TAG, "beginSearch begins");
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        SearchSession searchSession = null;
        // The count is raised before the session is opened so the finally block can undo it
        // uniformly on any failure path.
        Pair<Integer, Integer> refPair = incRefAndGet(indexInfo);
        try {
            if (refPair.getKey() > 0) {
                // Create new searchSession
                searchSession = searchSessionManager.beginSearch(indexInfo, refPair.getValue());
            }
        } catch (RuntimeException e) {
            // create index or search session failed, restore reference number
            LogUtil.et(TAG, "beginSearch RuntimeException: " + e.getMessage());
        } finally {
            // A null session, from an exception or a null return, means nothing was opened;
            // dropping the count keeps the map equal to the number of live sessions. Example:
            // count 2 becomes 3, then back to 2.
            if (searchSession == null) {
                Pair<Integer, Integer> decRefPair = decRefAndGet(indexInfo);
                if (decRefPair.getKey() == 0) {
                    LogUtil.it(TAG, "No session opened for " + indexInfo);
                }
            }
        }
        LogUtil.it(TAG, "beginSearch done, refCountMap:" + refCountMap);
        return searchSession;
    }

    /**
     * Decrease reference count of input index in indexRefCount map and return it
     *
     * @param indexInfo IndexInfo
     * @return Pair(Reference count, searchSessionOpen)
     */
    private synchronized Pair<Integer, Integer> decRefAndGet(IndexInfo indexInfo) {
        // A missing or zero count yields key -1 so callers can tell an unmatched end from a real
        // decrement; the map is left untouched in that case.
        Integer searchCount = refCountMap.get(indexInfo);
        if (searchCount == null || searchCount == 0) {
            return new Pair<>(-1, -1);
        } else {
            searchCount -= 1;
            refCountMap.put(indexInfo, searchCount);
            // Zero is stored rather than removed, so the entry stays in the map after the last
            // session ends.
            return new Pair<>(searchCount, -1);
        }
    }

    /**
     * End search session for indexinfo(groupId, pkgName)
     *
     * @param groupId       package's group id
     * @param pkgName       package name
     * @param searchSession search session to be ended
     */
    public void endSearch(String groupId, String pkgName, SearchSession searchSession) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(pkgName)) {
            LogUtil.et(TAG, "Failed to endSearch, error: null input parameter");
            return;
        }
        IndexInfo indexInfo = new IndexInfo(groupId, pkgName);
        Pair<Integer, Integer> refPair = decRefAndGet(indexInfo);
        try {
            // Ending an index that was never begun skips the session manager, so its session count
            // is not reduced below what was opened.
            if (refPair.getKey() == -1) {
                LogUtil.et(TAG, "Failed to endSearch, error: null input parameter");
                return;
            }
            // The count is already lowered before this call, so an exception here still leaves the
            // reference count decremented.
            searchSessionManager.endSearch(indexInfo, searchSession, 1);
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "endSearch RuntimeException: " + e.getMessage());
        }
        LogUtil.it(TAG, "endSearch done, refCountMap:" + refCountMap);
    }
}
