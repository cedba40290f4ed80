/*
 * Keeps one shared registry of open Lucene index readers and the search sessions built on them,
 * with reference counts. beginSearch returns the cached session for an IndexInfo and raises the
 * counts of its wrappers, or opens a new session. Opening reuses the IndexWrapper already stored
 * for each index, or opens an FSDirectory and ReaderManager for it. endSearch lowers the counts;
 * once a wrapper reaches zero it is dropped from the map, and every session that registered on it
 * is removed and shut down. Only getInstance is synchronized; the two HashMaps are shared by all
 * callers of the instance.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.utils.FileUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class PublicSearchSessionManager {
    private static final String TAG = "PublicSearchSessionManager";

    // SearchSession管理器的实例对象
    private static PublicSearchSessionManager instance;

    // SearchSession管理器建立初始化时的synchronized锁
    private static final Object LOCK = new Object();

    // 主索引的SearchSession管理表
    private final Map<IndexInfo, SearchSession> searchSessionMap = new HashMap<>();


    // 索引IndexWrapper管理表
    private final Map<IndexInfo, IndexWrapper> indexWrapperMap = new HashMap<>();

    /**
     * 获取SearchSession管理器实例
     *
     * @return 获取SearchSession管理器
     */
    public static PublicSearchSessionManager getInstance() {
        // Lazy creation under LOCK means concurrent first callers all receive the same instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new PublicSearchSessionManager();
            }
            return instance;
        }
    }

    /**
     * 开始检索，增加检索索引的引用次数
     *
     * @param sessionIndexInfo SearchSession对应的索引
     * @param incNum 需要增加的引用次数
     * @return SearchSession 需打开的Session
     */
    public SearchSession beginSearch(IndexInfo sessionIndexInfo, int incNum) {
        LogUtil.it(TAG, "beginSearch begins.");

        // A cached session is reused without reopening any reader; only the reference counts of
        // its wrappers grow.
        SearchSession lastSession = searchSessionMap.get(sessionIndexInfo);
        if (lastSession != null) {
            incRef(lastSession, incNum);
            return lastSession;
        }

        // When no index could be opened, nothing is stored and null is returned, so the next call
        // for the same key tries again.
        SearchSession searchSessionImpl = openSearchSession(sessionIndexInfo, incNum);
        if (searchSessionImpl != null) {
            searchSessionMap.put(sessionIndexInfo, searchSessionImpl);
            return searchSessionImpl;
        }

        LogUtil.it(TAG, "beginSearch failed: " + sessionIndexInfo);
        return null;
    }

    /**
     * 检索在搜索源的索引上增加引用次数
     *
     * @param sessionImpl SearchSession
     * @param incNum 需要增加的引用次数
     */
    private void incRef(SearchSession sessionImpl, int incNum) {
        // Adds incNum to every wrapper of the session; for example, a wrapper at count 2 with
        // incNum 3 ends at 5.
        List<IndexWrapper> indexWrappers = sessionImpl.getIndexWrappers();
        for (IndexWrapper indexWrapper : indexWrappers) {
            indexWrapper.incRef(incNum);
        }
    }

    /**
     * 打开会话:查询session需要多个index来执行，只要有一个索引文件需要执行则创建一个新的session
     *
     * @param sessionIndexInfo 待打开session索引
     * @return 打开的session
     */
    private SearchSession openSearchSession(IndexInfo sessionIndexInfo, int incNum) {
        LogUtil.it(TAG, "openSearchSession begins");
        // The list holds only sessionIndexInfo itself, so the loop below runs once per call.
        List<IndexInfo> readerIndexInfoList = getIndexInfoList(sessionIndexInfo);
        List<IndexWrapper> indexWrappers = new ArrayList<>(readerIndexInfoList.size());
        for (IndexInfo info : readerIndexInfoList) {
            Directory directory = null;
            ReaderManager readerManager = null;
            try {
                // 如果已经记录了IndexWrapper，不必再重新打开IndexReader
                IndexWrapper indexWrapper = indexWrapperMap.get(info);
                // A new wrapper starts at 1 from the IndexWrapper constructor and is raised to
                // incNum.
                if (indexWrapper == null) { // 还没有打开过相应索引的IndexWrapper, 现在首次打开
                    LogUtil.it(TAG, "first time to open IndexReader on " + info.getIndexPath());
                    // 打开存放索引的文件目录
                    File file = openIndexFile(info.getIndexPath());
                    Path path = Paths.get(file.toURI());
                    directory = FSDirectory.open(path);

                    readerManager = new ReaderManager(directory);

                    // 将directory和对应的reader包装成indexWrapper
                    indexWrapper = new IndexWrapper(info, directory, readerManager);
                    indexWrapper.incRef(incNum - 1);
                    indexWrapperMap.put(info, indexWrapper);
                } else { // 之前打开过相应索引的IndexWrapper,直接增加引用次数
                    indexWrapper.incRef(incNum);
                }
                // Records which session uses this wrapper so endSearch can find and shut that
                // session down when the wrapper's count reaches zero.
                indexWrapper.putSessionIndexInfo(sessionIndexInfo);
                indexWrappers.add(indexWrapper);
            } catch (IOException e) {
                // A failed index is logged and skipped; the loop continues, and any wrappers
                // gathered for other indexes still form the session.
                LogUtil.et(TAG, "open Directory and IndexReader IOException: no segments* file found");
                // 如果异常则关闭已打开的directory
                if (directory != null) {
                    try {
                        directory.close();
                    } catch (IllegalStateException | IOException e1) {
                        LogUtil.et(TAG, "close Directory failed: " + e1.getMessage());
                    }
                }
            }
        }
        // Null signals to beginSearch that not one index could be opened.
        return indexWrappers.isEmpty() ? null : new SearchSession(sessionIndexInfo, indexWrappers);
    }

    private List<IndexInfo> getIndexInfoList(IndexInfo indexInfo) {
        List<IndexInfo> indexInfoList = new ArrayList<>(2);
        indexInfoList.add(indexInfo);
        return indexInfoList;
    }

    /**
     * 获取索引文件路径
     *
     * @param childPath 主索引或者子索引名
     * @return 索引文件路径
     * @throws IOException IO异常
     */
    private File openIndexFile(String childPath) throws IOException { // 文件夹不存在或为空时抛出异常
        // Resolves childPath under the canonical path of the index root directory.
        File indexRootDir = FileUtils.getDirectory();
        File indexPkgDir = FileUtils.getDirPath(indexRootDir.getCanonicalPath(), childPath);
        // A null, missing or zero-length result becomes an IOException, which openSearchSession
        // catches to skip that index.
        if (indexPkgDir == null || !indexPkgDir.exists() || indexPkgDir.length() == 0) {
            throw new IOException("index path " + childPath + " does not exist");
        }
        return indexPkgDir;
    }

    /**
     * 关闭搜索的会话
     *
     * @param sessionIndexInfo SearchSession对应的索引
     * @param searchSession 需关闭的SearchSession
     * @param decNum 需要减少的引用次数
     */
    public void endSearch(IndexInfo sessionIndexInfo, SearchSession searchSession, int decNum) {
        // The session is looked up by sessionIndexInfo; a missing entry means it was already
        // ended, so the call only logs.
        SearchSession session = searchSessionMap.get(sessionIndexInfo);
        if (session == null) {
            LogUtil.et(TAG, "session had been end: " + sessionIndexInfo);
            return;
        }
        List<IndexWrapper> indexWrappers = session.getIndexWrappers();

        for (IndexWrapper indexWrapper : indexWrappers) {
            // With a count of 3 and decNum 3, the count reaches 0 and the wrapper is cleaned up
            // below.
            indexWrapper.decRef(decNum);
            IndexInfo indexInfo = indexWrapper.getIndexInfo();
            if (indexWrapper.getRefCount() <= 0) {
                // 首先删除indexWrapperMap映射的indexWrapper中所有需要清理的indexWrapper
                LogUtil.it(TAG, "remove indexWrapper: " + indexInfo.getIndexPath());
                // Removing the wrapper makes the next beginSearch on this index open a fresh
                // directory and reader.
                indexWrapperMap.remove(indexWrapper.getIndexInfo());

                // All sessions that used the wrapper are dropped, so none is reused after its
                // wrapper is gone; remove returns null for a session already dropped, so each is
                // shut down at most once.
                for (IndexInfo sessionInfo : indexWrapper.getSessionIndexInfoSet()) {
                    SearchSession rmSession = searchSessionMap.remove(sessionInfo);
                    if (rmSession != null) {
                        LogUtil.it(TAG, "remove search session: " + sessionInfo.getIndexPath());
                        rmSession.shutdown();
                    }
                }
            }
        }
    }
}
