package com.huawei.searchability.searchengine.service.index;

import com.huawei.searchability.searchengine.analyzer.ODMFAnalyzer;
import com.huawei.searchability.searchengine.utils.FileUtils;
import com.huawei.searchability.utils.SearchConfig;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * IndexManagerService struct.
 *
 */
public class IndexManagerService implements IIndexManagerService {
    /**
     * TAG.
     */
    private static final String TAG = "IndexManagerService";
    /**
     * IndexDir.
     */
    private File mIndexDir = null;
    /** IndexWriterConfig. */
    private IndexWriterConfig mConfig = null;
    /**
     * IndexWriter's Directory.
     */
    private Directory mWriteDirectory = null;
    /**
     * IndexWriter.
     */
    private IndexWriter mWriter = null;

    /**
     * Gets the IndexWriter.
     *
     * @return IndexWriter.
     */
    protected IndexWriter getWriter() {
        return mWriter;
    }

    /**
     * Open writer to write.
     *
     * @param subDirPath
     *            SubDirPath of the path you want to open.
     * @param analyzer
     *            Analyzer in the process of word segmentation.
     * @param indexWriterConfig
     *            IndexWriterConfig.
     * @return Whether open writer success or fail;
     */
    public boolean openWriter(String subDirPath, Analyzer analyzer,
                              IndexWriterConfig indexWriterConfig) {
        // Copies let null arguments fall back to defaults without touching the caller's values.
        Analyzer innerAnalyzer = analyzer;
        IndexWriterConfig config = indexWriterConfig;
        if (innerAnalyzer == null) {
            innerAnalyzer = ODMFAnalyzer.getFiAnalyzer();
        }
        // Settings are read from SearchConfig only when no config is passed in; a passed config is
        // used as it stands.
        if (config == null) {
            config = new IndexWriterConfig(innerAnalyzer);
            config.setUseCompoundFile(Boolean
                    .parseBoolean(SearchConfig.getInstance().getProperty("useCompoundFile")));
            // A value that fails to parse is logged, and the writer keeps its default for that
            // setting, so one bad entry does not stop the writer from opening.
            try {
                config.setRAMBufferSizeMB(Double
                        .parseDouble(SearchConfig.getInstance().getProperty("ramBufferSizeMB")));
            } catch (NumberFormatException e) {
                LogUtil.et(TAG, "openWriter setRAMBufferSizeMB has error:" + e.getMessage());
            }
            try {
                config.setMaxBufferedDocs(Integer
                        .parseInt(SearchConfig.getInstance().getProperty("maxBufferedDocs")));
            } catch (NumberFormatException e) {
                LogUtil.et(TAG, "openWriter setMaxBufferedDocs has error:" + e.getMessage());
            }
            // The merge factor is set on a byte-size log merge policy, and that policy replaces
            // the config's default merge policy.
            LogMergePolicy mergePolicy = new LogByteSizeMergePolicy();
            try {
                mergePolicy.setMergeFactor(Integer
                        .parseInt(SearchConfig.getInstance().getProperty("MergeFactor")));
            } catch (NumberFormatException e) {
                LogUtil.et(TAG, "openWriter setMergeFactor has error:" + e.getMessage());
            }
            config.setMergePolicy(mergePolicy);
        }
        // The base index directory is resolved once and reused on every later open.
        if (mIndexDir == null) {
            mIndexDir = FileUtils.getDirectory();
        }
        try {
            // The canonical path is used so the sub directory resolves against the real location
            // rather than a relative or linked one.
            File path = FileUtils.getDirPath(mIndexDir.getCanonicalPath(), subDirPath);
            // A null path means the sub directory could not be resolved, so no directory or writer
            // is opened.
            if (path == null) {
                return false;
            }
            Path pathObject = Paths.get(path.toURI());
            mWriteDirectory = FSDirectory.open(pathObject);
            // The writer owns the index lock for this directory until closeWriter runs. A second
            // open on the same path fails while it is held and lands in the catch below.
            mWriter = new IndexWriter(mWriteDirectory, config);
            return true;
        } catch (RuntimeException | IOException e) {
            LogUtil.et(TAG, "openWriter has error:" + e.getMessage());
            return false;
        }
    }

    /**
     * close writer.
     *
     */
    @Override
    public void closeWriter() {
        // Pending changes are committed before closing, so buffered adds and deletes reach disk. A
        // failed commit is only logged, and closing still goes ahead.
        if (mWriter != null) {
            try {
                mWriter.commit();
            } catch (IOException e) {
                LogUtil.et(TAG, "commit writer has IOException.");
            }
            try {
                mWriter.close();
            } catch (IOException e) {
                LogUtil.et(TAG, "close writer has IOException.");
            } catch (RuntimeException e) {
                LogUtil.et(TAG, "close writer has RuntimeException: " + e.getMessage());
            } finally {
                // The field is cleared even if close fails, so later calls see no writer and
                // return false instead of using a closed one.
                mWriter = null;
            }
        }
        // The directory is closed after the writer because the writer writes through it.
        if (mWriteDirectory != null) {
            try {
                mWriteDirectory.close();
            } catch (IOException e) {
                LogUtil.et(TAG, "closeWriterDirectory has IOException.");
            } finally {
                mWriteDirectory = null;
            }
        }
    }

    /**
     * Delete the documents matching a query.
     *
     * @param query
     *            Query conditions
     * @return Whether the delete operation is completed.
     */
    public boolean deleteDocument(Query query) {
        // A null query is refused before the writer is checked, so it never reaches Lucene.
        if (query == null) {
            return false;
        }
        // Without an open writer, every write method returns false and does nothing.
        if (mWriter != null) {
            try {
                // The delete is only buffered here. It takes effect in the index when the writer
                // commits or flushes.
                mWriter.deleteDocuments(new Query[] {query });
                return true;
            } catch (RuntimeException | IOException e) {
                LogUtil.et(TAG, "deleteDocument query error, errMsg: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Delete the documents containing a term.
     *
     * @param term
     *            term
     * @return Whether the delete operation is completed.
     */
    public boolean deleteDocument(Term term) {
        if (term == null) {
            return false;
        }
        if (mWriter != null) {
            try {
                mWriter.deleteDocuments(new Term[] {term });
                return true;
            } catch (RuntimeException | IOException e) {
                LogUtil.et(TAG, "deleteDocument query error, errMsg: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Delete all documents in the query set.
     *
     * @param deleteQueries
     *            Set of query statements
     * @return Whether the delete operation is completed.
     */
    @Override
    public boolean deleteDocuments(List<Query> deleteQueries) {
        // The list must not be null: size() would throw a NullPointerException, which is caught as
        // a RuntimeException and logged. An empty list deletes nothing and still returns true.
        if (mWriter != null) {
            try {
                LogUtil.it(TAG, "deleteDocuments, queries: " + deleteQueries.size());
                // The array is sized to the list so toArray fills it in place.
                Query[] queries = new Query[deleteQueries.size()];
                mWriter.deleteDocuments(deleteQueries.toArray(queries));
                return true;
            } catch (RuntimeException | IOException e) {
                LogUtil.et(TAG, "deleteDocuments queries error, errMsg: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Update the index file of the document.
     *
     * @param query
     *            Query matching the documents to replace
     * @param document
     *            Updated document
     * @return Whether the update operation is complete.
     */
    @Override
    public boolean updateDocument(Query query, Document document) {
        // This is done as a separate delete and then an add, not one atomic Lucene update, and it
        // succeeds only when both calls do.
        if (mWriter != null) {
            try {
                boolean isDeleted = deleteDocument(query);
                return addDocument(document) && isDeleted;
            } catch (RuntimeException e) {
                LogUtil.et(TAG, "updateDocument RuntimeException, errMsg: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Update the index file of the document.
     *
     * @param term
     *            Term identifying the documents to replace
     * @param document
     *            Updated document
     * @return Whether the update operation is complete.
     */
    public boolean updateDocument(Term term, Document document) {
        if (mWriter != null) {
            try {
                // Lucene deletes every document containing the term and adds the new one as a
                // single atomic operation.
                mWriter.updateDocument(term, document);
                return true;
            } catch (IOException | RuntimeException e) {
                LogUtil.et(TAG, "update Document exception: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Add a document to the index.
     *
     * @param document
     *            Document
     * @return Whether the insert operation is complete.
     */
    @Override
    public boolean addDocument(Document document) {
        if (mWriter != null) {
            try {
                mWriter.addDocument(document);
                return true;
            } catch (RuntimeException | IOException e) {
                LogUtil.et(TAG, "addDocument analyzer Exception, errMsg: " + e.getMessage());
            }
        }
        return false;
    }
}
