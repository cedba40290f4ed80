/*
 * Bundles one index's IndexInfo, Directory and ReaderManager with a reference count that starts at
 * 1 for the creator. Holders raise the count with incRef and lower it with decRef, and the decRef
 * call that brings it to exactly 0 closes the ReaderManager and then the Directory. The count is
 * atomic, but the session IndexInfo set is a plain HashSet.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.store.Directory;

/**
 * Holds an index directory with its ReaderManager and a reference count.
 *
 */
public class IndexWrapper {
    private static final String TAG = "IndexWrapper";
    private final AtomicInteger refCount = new AtomicInteger(1);
    private IndexInfo indexInfo;
    private Directory directory;
    private ReaderManager readerManager;
    /**
     * Other IndexInfo entries recorded against this index. Entries are added and read here but
     * never removed.
     */
    private Set<IndexInfo> sessionIndexInfoSet = new HashSet<>(2);

    IndexWrapper(IndexInfo indexInfo, Directory directory, ReaderManager readerManager) {
        this.indexInfo = indexInfo;
        this.directory = directory;
        this.readerManager = readerManager;
    }

    public IndexInfo getIndexInfo() {
        return indexInfo;
    }

    public Directory getDirectory() {
        return directory;
    }

    public ReaderManager getReaderManager() {
        return readerManager;
    }

    /**
     * Get reference count.
     *
     * @return Integer
     */
    public int getRefCount() {
        return refCount.get();
    }

    public void putSessionIndexInfo(IndexInfo sessionIndexInfo) {
        sessionIndexInfoSet.add(sessionIndexInfo);
    }

    public Set<IndexInfo> getSessionIndexInfoSet() {
        return sessionIndexInfoSet;
    }

    /**
     * Increase reference count.
     *
     * @param incNum incNum
     */
    void incRef(int incNum) {
        refCount.addAndGet(incNum);
        LogUtil.it(TAG, "incRef by " + incNum + " done: " + toString());
    }

    /**
     * Decrease reference count.
     *
     * @param decNum decNum
     */
    void decRef(int decNum) {
        // Once the count is 0 or below, the index is treated as closed already, so it is not
        // closed again.
        if (refCount.get() <= 0) {
            LogUtil.et(TAG, "ReaderManager" + readerManager.hashCode() + " had closed");
            return;
        }
        // Several threads may decrement at once; only the call whose own decrement reaches
        // exactly 0 closes.
        int refCountResult = refCount.get();
        // Lowers the count one step at a time and keeps the last value. For example, a count of 3
        // with decNum 2 ends at 1 and only logs. A count of 1 with decNum 1 reaches 0 and closes.
        // A count of 1 with decNum 2 ends at -1, logs an error and does not close.
        for (int decIndex = 0; decIndex < decNum; decIndex++) {
            refCountResult = refCount.decrementAndGet();
        }
        if (refCountResult == 0) {
            close(readerManager, directory);
        } else if (refCountResult < 0) {
            LogUtil.et(TAG, "too many decRef calls: refCount is " + refCountResult + " after decRef");
        } else {
            LogUtil.it(TAG, "decRef by " + decNum + "  done: " + toString());
        }
    }

    @Override
    public String toString() {
        return "IndexWrapper[indexPath:" + indexInfo.getIndexPath() + ",refCount:" + getRefCount() + "]";
    }

    /**
     * Closes the reader manager before the directory it reads from. A failure in either step is
     * logged, and the other step still runs.
     */
    static void close(ReaderManager readerManager, Directory directory) {
        if (readerManager != null) {
            try {
                DirectoryReader dirReader = null;
                try {
                    // The reader is acquired and released right away, so its reference count can
                    // be logged after the manager closes.
                    dirReader = readerManager.acquire();
                } finally {
                    readerManager.release(dirReader);
                }
                readerManager.close();
                LogUtil.it(TAG, "after close ReaderManager" + readerManager.hashCode()
                        + " refCount " + dirReader.getRefCount());
            } catch (IllegalStateException | IOException e) {
                LogUtil.et(TAG, "close IndexReader failed: " + e.getMessage());
            }
        }
        if (directory != null) {
            try {
                directory.close();
            } catch (IllegalStateException | IOException e) {
                LogUtil.et(TAG, "close Directory failed: " + e.getMessage());
            }
        }
    }
}
