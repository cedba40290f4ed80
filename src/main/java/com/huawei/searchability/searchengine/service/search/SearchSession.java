/*
 * Runs Lucene searches for one session over one or more indexes, merging the readers into a single
 * searcher on each call. Each public method acquires refreshed readers, builds an IndexSearcher,
 * runs a count, a paged search or a grouping search, and releases the readers in a finally block.
 * Paged search caches the last query's JSON, parsed Query and Sort, a window of ScoreDocs, the
 * version of each index, and a sentinel ScoreDoc every PAGE_SIZE hits. Later pages of the same
 * query are then served from that window or resumed with searchAfter. The shared searchHistory is
 * only read or written while holding its own monitor, and the thread pool is created lazily and
 * stopped by shutdown.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.Recommendation;
import com.huawei.searchability.searchengine.rank.HwSimilarity;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.service.GroupData;
import com.huawei.searchability.utils.Pair;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.util.BytesRef;

/**
 * Description: Search session which holds recently used index reader.
 *
 */
public class SearchSession {
    private static final String TAG = "SearchSession";

    /**
     * Offset of the first group requested from GroupingSearch.search, so grouping always starts at
     * the top group.
     */
    private static final int START = 0;

    private static final int BATCH = 300;

    /**
     * limit number for search each time.
     */
    private static final int CACHED_DOC_NUM = 100000;

    /**
     * limit for each page, also the distance between two sentinel ScoreDocs.
     */
    private static final int PAGE_SIZE = 10000;

    /**
     * The threshold value for search.
     */
    private static final int SEARCH_NORMAL_THRESHOLD = 100;

    /**
     * Supplies the package name used to build every query and to look up default group fields.
     */
    private IndexInfo indexInfo;

    /**
     * IndexReaderHolder.
     */
    static class IndexReaderHolder {
        private ReaderManager readerManager;

        private DirectoryReader reader;

        private String indexPath;

        /**
         * Reader version captured at acquire time; isIndexChanged compares it with cached versions
         * to decide whether cached ranks still hold.
         */
        private long version;

        IndexReaderHolder(ReaderManager readerManager, DirectoryReader reader, String indexPath, long version) {
            this.readerManager = readerManager;
            this.reader = reader;
            this.indexPath = indexPath;
            this.version = version;
        }

        public ReaderManager getReaderManager() {
            return readerManager;
        }

        public void setReaderManager(ReaderManager readerManager) {
            this.readerManager = readerManager;
        }

        public DirectoryReader getReader() {
            return reader;
        }

        public void setReader(DirectoryReader reader) {
            this.reader = reader;
        }

        public String getIndexPath() {
            return indexPath;
        }

        public void setIndexPath(String indexPath) {
            this.indexPath = indexPath;
        }

        public long getVersion() {
            return version;
        }

        public void setVersion(long version) {
            this.version = version;
        }
    }

    /**
     * One reader is acquired from each wrapper's ReaderManager per call, and the wrapper's
     * IndexInfo path keys that reader's version.
     */
    private List<IndexWrapper> indexWrappers;

    /**
     * 线程池
     */
    private ExecutorService executorService;

    /**
     * SearchHistory caches the last query, its scoreDocs
     * and the sentinel ScoreDoc of every page.
     */
    private final SearchHistory searchHistory = new SearchHistory();

    private Map<String, List<Recommendation>> timelineGroup = new HashMap<>();

    /**
     * No thread pool is created here; getIndexSearcher creates one the first time an index with
     * more than 5000 documents is searched.
     */
    SearchSession(IndexInfo sessionIndexInfo, List<IndexWrapper> indexWrappers) {
        this.indexInfo = sessionIndexInfo;
        this.indexWrappers = indexWrappers;
    }

    List<IndexWrapper> getIndexWrappers() {
        return indexWrappers;
    }

    /**
     * Synchronized on this, like the lazy creation block in getIndexSearcher, so a search after
     * shutdown sees null and builds a new pool.
     */
    synchronized void shutdown() {
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
    }

    /**
     * release readerList
     *
     * @param indexReaderList readerList
     */
    private void releaseIndexReader(List<IndexReaderHolder> indexReaderList) {
        // Failures are logged rather than thrown, so one bad release does not leave the remaining
        // readers held.
        for (IndexReaderHolder holder : indexReaderList) {
            final ReaderManager readerManager = holder.getReaderManager();
            DirectoryReader indexReader = holder.getReader();
            try {
                // Each acquire must be matched by a release, or the ReaderManager keeps the
                // reader's reference count raised and the old index snapshot cannot be freed.
                readerManager.release(indexReader);
            } catch (IllegalStateException | IOException e) {
                LogUtil.et(TAG, "release IndexReader failed " + e.getMessage());
            }
        }
    }

    /**
     * get indexReaders
     *
     * @param indexWrappers indexWrappers
     * @return readerHolder records the indexReader for every index.available idexReaders
     */
    private List<IndexReaderHolder> acquireIndexReader(List<IndexWrapper> indexWrappers) {
        // The result can be shorter than indexWrappers when an acquire fails, and callers treat an
        // empty list as nothing to search.
        List<IndexReaderHolder> indexReaderList = new ArrayList<>(indexWrappers.size());
        for (IndexWrapper indexWrapper : indexWrappers) {
            final ReaderManager readerManager = indexWrapper.getReaderManager();
            try {
                // Refreshing first lets the reader see recent commits; if the refresh fails, the
                // current reader is still acquired and searched.
                readerManager.maybeRefreshBlocking();
            } catch (IOException | IllegalStateException e) {
                LogUtil.et(TAG, "refresh IndexReader failed: " + e.getMessage());
            }

            try {
                DirectoryReader indexReader = readerManager.acquire();
                final String indexPath = indexWrapper.getIndexInfo().getIndexPath();
                final long version = indexReader.getVersion();
                indexReaderList.add(new IndexReaderHolder(readerManager, indexReader, indexPath, version));
            } catch (IllegalStateException | IOException e) {
                LogUtil.et(TAG, "acquire IndexReader failed: " + e.getMessage());
            }
        }
        return indexReaderList;
    }

    /**
     * get indexSearcher
     *
     * @param indexReaderList indexReaderList
     * @return indexSearcher over the given readers
     * @throws IOException if error occurs
     */
    private IndexSearcher getIndexSearcher(List<IndexReaderHolder> indexReaderList) throws IOException {
        IndexReader reader;
        IndexSearcher indexSearcher;
        final int size = indexReaderList.size();
        // A single reader is searched directly; several readers are wrapped in a MultiReader so
        // one searcher ranks hits across all indexes.
        if (size == 1) {
            reader = indexReaderList.get(0).getReader();
        } else {
            IndexReader[] indexReaders = new IndexReader[indexReaderList.size()];
            int index = 0;
            for (IndexReaderHolder holder : indexReaderList) {
                indexReaders[index++] = holder.getReader();
            }
            reader = new MultiReader(indexReaders);
        }

        final int num = reader.numDocs();
        // Above 5000 live documents the searcher is given an executor, which lets Lucene search
        // index slices concurrently.
        if (num > 5000) {
            // The lock on this makes concurrent callers share one pool, sized to the available
            // processors, and keeps creation from racing with shutdown.
            synchronized (this) {
                if (executorService == null) {
                    final int coreSize = Runtime.getRuntime().availableProcessors();
                    executorService = Executors.newFixedThreadPool(coreSize);
                }

                indexSearcher = new IndexSearcher(reader, executorService);
            }
        } else {
            indexSearcher = new IndexSearcher(reader);
        }

        // The custom similarity is set on every new searcher, so scores match across counts, paged
        // searches and grouping.
        indexSearcher.setSimilarity(new HwSimilarity());

        return indexSearcher;
    }

    /**
     * Returns the cached Query when the JSON matches the last query. Otherwise it parses the JSON
     * (unless the caller passes a builder) and builds a new query, then resets the shared history
     * to hold only the JSON, query and sort. Cached ScoreDocs, versions and sentinels are dropped,
     * so the next paged search starts from rank 0. It returns null on a parse or build failure and
     * leaves the history untouched.
     */
    private Query getQuery(String queryJsonStr, PublicQueryBuilder builder) {
        synchronized (searchHistory) {
            Query query;
            // queryJsonStr must be non-null because equals is called on it; every caller checks
            // emptiness before calling.
            if (queryJsonStr.equals(searchHistory.getQueryJsonStr())) {
                query = searchHistory.getQuery();
            } else {
                if (builder == null) {
                    builder = new PublicQueryBuilder(indexInfo.getPkgName());
                    if (!builder.parse(queryJsonStr)) {
                        return null;
                    }
                }

                query = builder.buildQuery(indexInfo.getPkgName(), null, null);
                if (query == null) {
                    return null;
                }

                searchHistory.setSearchHistory(queryJsonStr, query, builder.getSort(), null, null, null, 0);
            }
            return query;
        }
    }

    /**
     * get the hit count of search condition.
     *
     * @param queryJsonStr query json string.
     * @return the total number hit by search query.
     */
    public int getSearchHitCount(String queryJsonStr) {
        // Returns 0 for empty JSON, a query failure, no acquired readers, an empty index, or any
        // IO or runtime exception.
        final long start = System.currentTimeMillis();
        int hit = 0;
        if (TextUtils.isEmpty(queryJsonStr)) {
            LogUtil.it(TAG, "getSearchHitCount query json is null");
            return hit;
        }

        Query query = getQuery(queryJsonStr, null);
        if (query == null) {
            return hit;
        }

        List<IndexReaderHolder> indexReaderList = acquireIndexReader(indexWrappers);
        if (indexReaderList.isEmpty()) {
            return hit;
        }

        try {
            IndexSearcher indexSearcher = getIndexSearcher(indexReaderList);
            final int allDocs = indexSearcher.getIndexReader().numDocs();
            if (allDocs <= 0) {
                LogUtil.et(TAG, "getSearchHitCount no Documents built in index");
                return hit;
            }

            // search
            hit = indexSearcher.count(query);
        } catch (IOException e) {
            LogUtil.et(TAG, "getSearchHitCount has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "getSearchHitCount has RuntimeException: " + e.getMessage());
        } finally {
            releaseIndexReader(indexReaderList);
        }
        LogUtil.it(TAG, "getSearchHitCount: " + hit + ", cost " + (System.currentTimeMillis() - start));
        return hit;
    }

    /**
     * Builds a private snapshot under the lock so paging can run outside it. For the same JSON it
     * takes the cached query and sort, and takes the ScoreDoc window, versions and sentinels only
     * when ScoreDocs are cached. For new JSON it parses and builds a fresh query and throws
     * IOException on failure, which executeSearch logs before returning an empty list. The shared
     * history changes only later, in updateSearchHistory.
     */
    private SearchHistory getSearchHistory(String queryJsonStr) throws IOException {
        SearchHistory history;
        synchronized (searchHistory) {
            history = new SearchHistory();
            if (queryJsonStr.equals(searchHistory.getQueryJsonStr())) {
                history.setQueryJsonStr(queryJsonStr);
                history.setQuery(searchHistory.getQuery());
                history.setSort(searchHistory.getSort());

                ScoreDoc[] scoreDocs = searchHistory.getScoreDocs();
                if (scoreDocs != null) {
                    history.setScoreDocs(scoreDocs);
                    history.setCachedStart(searchHistory.getCachedStart());
                    history.setCachedEnd(searchHistory.getCachedEnd());
                    history.setVersions(searchHistory.getVersions());
                    history.setSentinelScoreDocs(searchHistory.getSentinelScoreDocs());
                }
            } else {
                // build query
                PublicQueryBuilder builder = new PublicQueryBuilder(indexInfo.getPkgName());
                if (!builder.parse(queryJsonStr)) {
                    throw new IOException("parse json str failed");
                }

                final Query query = builder.buildQuery(indexInfo.getPkgName(), null, null);
                if (query == null) {
                    throw new IOException("build query failed");
                }

                history.setQueryJsonStr(queryJsonStr);
                history.setQuery(query);
                history.setSort(builder.getSort());
            }
        }
        return history;
    }

    /**
     * Returns true when no versions are cached, the reader count differs, or any index path is
     * missing or at another version. Example: cached {a:5, b:7} with readers a@5 and b@8 returns
     * true at b.
     */
    private boolean isIndexChanged(SearchHistory history, List<IndexReaderHolder> readerList) {
        Map<String, Long> cached = history.getVersions();
        if (cached == null || readerList.size() != cached.size()) {
            return true;
        }

        for (IndexReaderHolder holder : readerList) {
            Long cachedVersion = cached.get(holder.getIndexPath());
            // The Long is unboxed against the long version, so this compares numbers, not object
            // identity.
            if (cachedVersion == null || cachedVersion != holder.getVersion()) {
                return true;
            }
        }

        return false;
    }

    /**
     * search documents according to query parameters.
     * notes: the results of the query are cached together with sentinel ScoreDocs,
     * which are used to quickly search subsequent pages.
     *
     * @param queryJsonStr query json str.
     * @param start start value for result order by sort.
     * @param limit limit value for result order by sort.
     * @return list of result.
     */
    public List<IndexData> search(String queryJsonStr, int start, int limit) {
        return executeSearch(queryJsonStr, start, limit);
    }

    private List<IndexData> executeSearch(String queryJsonStr, int start, int limit) {
        final long startTime = System.currentTimeMillis();
        List<IndexData> hits = Collections.emptyList();
        // Requires non-empty JSON, start of at least 0 and limit of at least 1; anything else
        // returns an empty list.
        if (TextUtils.isEmpty(queryJsonStr) || start < 0 || limit <= 0) {
            LogUtil.et(TAG, "search invalid parameters");
            return hits;
        }

        // Capping limit at PAGE_SIZE means a requested page never spans more than one sentinel
        // interval.
        if (limit > PAGE_SIZE) {
            LogUtil.et(TAG, "search parameter <limit> over size, max is " + PAGE_SIZE);
            return hits;
        }

        List<IndexReaderHolder> indexReaderList = acquireIndexReader(indexWrappers);
        if (indexReaderList.isEmpty()) {
            return hits;
        }

        try {
            IndexSearcher indexSearcher = getIndexSearcher(indexReaderList);
            final SearchHistory history = getSearchHistory(queryJsonStr);
            final boolean isChanged = isIndexChanged(history, indexReaderList);
            ScoreDoc[] scoreDocs = history.getScoreDocs();

            // Nothing cached for this query, so the search runs from rank 0 with no previous hit.
            if (scoreDocs == null) {
                hits = pagingSearch(indexSearcher, history, start, limit,
                        null, 0, indexReaderList, isChanged);
            } else {
                // Cached ranks may no longer match the index, so the search restarts from rank 0
                // with indexChanged true, and old sentinels are replaced rather than merged.
                if (isChanged) {
                    hits = pagingSearch(indexSearcher, history, start, limit,
                            null, 0, indexReaderList, true);
                } else {
                    int cachedStart = history.getCachedStart();
                    int cachedEnd = history.getCachedEnd();
                    // Cache hit example: cachedStart 10000, cachedEnd 20000, start 15000, limit 20
                    // gives 15020 <= 20000. Hits are read at array offset 5000 without running the
                    // query.
                    if (start >= cachedStart && start + limit <= cachedEnd) {
                        hits = getSearchResult(indexSearcher, history.getScoreDocs(), cachedStart, start, limit);
                        LogUtil.it(TAG, "search cache end, cost " + (System.currentTimeMillis() - startTime));
                        return hits;
                    }

                    // use sentinel ScoreDoc to search subsequent pages with search after
                    Pair<Integer, ScoreDoc> sentinelScoreDoc = getSentinelScoreDoc(start, cachedStart, cachedEnd,
                            scoreDocs, history.getSentinelScoreDocs());
                    // The pair's key is the absolute rank of the first hit returned after its
                    // ScoreDoc, and pagingSearch counts ranks from there.
                    hits = pagingSearch(indexSearcher, history, start, limit,
                            sentinelScoreDoc.getValue(), sentinelScoreDoc.getKey(), indexReaderList, false);
                }
            }

        } catch (IOException e) {
            LogUtil.et(TAG, "search has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "search has RuntimeException: " + e.getMessage());
        } finally {
            closeAndRelease(indexReaderList);
        }
        LogUtil.it(TAG, "search end, cost " + (System.currentTimeMillis() - startTime));
        return hits;
    }

    /**
     * release indexReader
     *
     * @param indexReaderList index reader list
     */
    private void closeAndRelease(List<IndexReaderHolder> indexReaderList) {
        // Only delegates to releaseIndexReader; it is run in executeSearch's finally block so
        // readers are released on every path.
        releaseIndexReader(indexReaderList);
    }

    /**
     * get search sentinel ScoreDoc for paging search.
     *
     * @param start start index to query.
     * @param cachedStart the start index of cached ScoreDoc array.
     * @param cachedEnd the end index of cached ScoreDoc array.
     * @param scoreDocs cached ScoreDoc array.
     * @param sentinelScoreDocs the cached sentinel ScoreDoc.
     * @return the sentinel index and sentinel ScoreDoc.
     */
    private Pair<Integer, ScoreDoc> getSentinelScoreDoc(int start, int cachedStart, int cachedEnd, ScoreDoc[] scoreDocs,
                                                        Map<Integer, ScoreDoc> sentinelScoreDocs) {
        // Rank 0 with a null previous hit means searchAfter starts from the top of the results.
        int afterPosition = 0;
        ScoreDoc prevDoc = null;

        // Inside the cached window, the search resumes right after the cached hit at rank start-1.
        // Example: cachedStart 10000, cachedEnd 20000, start 20000 takes scoreDocs[9999], the hit
        // at rank 19999. A start equal to cachedStart falls through to the sentinel lookup.
        if (start > cachedStart && start <= cachedEnd) {
            afterPosition = start;
            prevDoc = scoreDocs[afterPosition - cachedStart - 1];
        } else {
            if (sentinelScoreDocs != null && !sentinelScoreDocs.isEmpty()) {
                int distance = Integer.MAX_VALUE;
                // Picks the sentinel with the largest position not above start. Example: sentinels
                // {10000, 20000, 30000} and start 25000 choose 20000.
                for (Map.Entry<Integer, ScoreDoc> entry : sentinelScoreDocs.entrySet()) {
                    final int position = entry.getKey();
                    if (position <= start && (start - position) < distance) {
                        distance = start - position;
                        afterPosition = position;
                        prevDoc = entry.getValue();
                    }
                }

                // When start lies past the cached window and the window ends after the chosen
                // sentinel, the last cached hit is the nearer resume point. Example: best sentinel
                // 10000, cachedEnd 20000 and start 25000 resume at 20000.
                if (start > cachedEnd && afterPosition < cachedEnd) {
                    afterPosition = cachedEnd;
                    prevDoc = scoreDocs[afterPosition - cachedStart - 1];
                }
            } else {
                // Without sentinels, the search resumes after the cached window if start is beyond
                // it, and otherwise starts from rank 0.
                afterPosition = (start > cachedEnd) ? cachedEnd : 0;
                prevDoc = (afterPosition > 0) ? scoreDocs[afterPosition - cachedStart - 1] : null;
            }
        }

        return new Pair<>(afterPosition, prevDoc);
    }

    /**
     * check out whether to track document score.
     * rank by certain key word, need to track document score.
     *
     * @param sort sort info.
     * @return true if track document score, false means not to track document score.
     */
    private boolean trackScore(Sort sort) {
        // Returns true only when a sort field equals SortField.FIELD_SCORE, so document scores are
        // computed only when relevance is a sort key.
        SortField[] sortFields = sort.getSort();
        for (SortField sortField : sortFields) {
            if (sortField.equals(SortField.FIELD_SCORE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are absolute hit ranks, and afterPosition is the rank of the first hit the next
     * searchAfter returns. Example: start 250000, limit 10 from rank 0 runs two rounds covering
     * ranks 0-199999. The final call then asks for ((50010-1)/10000+1)*10000 = 60000 hits, caching
     * ranks 200000-259999.
     */
    private List<IndexData> pagingSearch(IndexSearcher indexSearcher, SearchHistory history, final int start, int limit,
            ScoreDoc prevDoc, int afterPosition, List<IndexReaderHolder> indexReaders, boolean indexChanged)
            throws IOException {
        // 当 start + limit 超出 afterPosition 之后 CACHED_DOC_NUM 条时，每轮搜索 CACHED_DOC_NUM 条，
        // 取最后一条命中作为下一轮的 prevDoc，并记录每 PAGE_SIZE 条的哨兵 ScoreDoc；
        // 最后一轮搜索按 PAGE_SIZE 取整的条数并缓存结果
        Map<Integer, ScoreDoc> sentinelScoreDocs = new HashMap<>();

        Query query = history.getQuery();
        final Sort sort = history.getSort();
        final boolean trackScore = trackScore(sort);
        while (start + limit - afterPosition > CACHED_DOC_NUM) {
            TopFieldDocs docs = indexSearcher.searchAfter(prevDoc, query, CACHED_DOC_NUM, sort, trackScore, false);
            final int resultSize = docs.scoreDocs.length;
            // A start beyond the total hits, or an empty round, returns an empty list; the
            // sentinels gathered so far are discarded and the cache stays as it was.
            if (start >= docs.totalHits || resultSize <= 0) {
                LogUtil.et(TAG, "start " + start + " all hits " + docs.totalHits + " scoreDocs len " + resultSize);
                return Collections.emptyList();
            }

            // Checks ranks 9999, 19999 and so on below the last hit, and stores those inside this
            // round under key i+1, since that hit is the searchAfter anchor for the page starting
            // at i+1. Example: a round covering ranks 100000-199999 with more than 200000 total
            // hits stores keys 110000 through 200000.
            for (int i = PAGE_SIZE - 1; i < docs.totalHits - 1; i += PAGE_SIZE) {
                if (i >= afterPosition && i < afterPosition + resultSize) {
                    sentinelScoreDocs.put(i + 1, docs.scoreDocs[i - afterPosition]);
                }
            }
            afterPosition += resultSize;
            prevDoc = docs.scoreDocs[resultSize - 1];
        }

        // The remaining span is rounded up to whole pages so the cached window ends on a page
        // boundary. Example: start 15000, limit 20, afterPosition 10000 gives (5019/10000+1)*10000
        // = 10000 hits.
        final int size = ((start + limit - afterPosition - 1) / PAGE_SIZE + 1) * PAGE_SIZE;
        TopFieldDocs docs = indexSearcher.searchAfter(prevDoc, query, size, sort, trackScore, false);
        final int resultSize = docs.scoreDocs.length;
        // Only when start is below the total hits and the last call returned hits is a page
        // produced and this final batch cached as the new window starting at afterPosition.
        if (start < docs.totalHits && resultSize > 0) {
            for (int i = PAGE_SIZE - 1; i < docs.totalHits - 1; i += PAGE_SIZE) {
                if (i >= afterPosition && i < afterPosition + resultSize) {
                    sentinelScoreDocs.put(i + 1, docs.scoreDocs[i - afterPosition]);
                }
            }
            List<IndexData> indexDataList = getSearchResult(indexSearcher, docs.scoreDocs, afterPosition, start, limit);
            updateSearchHistory(indexReaders, history, indexChanged, sentinelScoreDocs, docs.scoreDocs, afterPosition);
            return indexDataList;
        }
        LogUtil.et(TAG, "start " + start + " total hits " + docs.totalHits + " scoreDocs length " + resultSize);
        return Collections.emptyList();
    }

    /**
     * scoreDocs holds consecutive ranks beginning at startPosition, and realHitNum clips limit to
     * the hits present. Example: startPosition 10000, 5000 docs, start 14990, limit 20 gives
     * availableNum 5010 > 5000, so realHitNum is 10000+5000-14990 = 10.
     */
    private List<IndexData> getSearchResult(IndexSearcher indexSearcher, ScoreDoc[] scoreDocs,
                                            int startPosition, int start, int limit) throws IOException {
        List<IndexData> indexDataList = null;
        final int availableNum = (start - startPosition + limit);
        final int realHitNum = (availableNum > scoreDocs.length) ? (startPosition + scoreDocs.length - start) : limit;
        // A page of SEARCH_NORMAL_THRESHOLD (100) hits or more is loaded in slices of BATCH (300) hits.
        if (realHitNum < SEARCH_NORMAL_THRESHOLD) {
            indexDataList = getIndexData(indexSearcher, scoreDocs, startPosition, start, realHitNum);
        } else {
            indexDataList = new ArrayList<>(realHitNum);
            for (int offset = 0; offset < realHitNum; offset += BATCH) {
                indexDataList.addAll(getIndexData(indexSearcher, scoreDocs, startPosition, start + offset,
                        Math.min(BATCH, realHitNum - offset)));
            }
        }

        return indexDataList;
    }

    /**
     * Loads stored documents for ranks start to start+limit-1 using array offset
     * start-startPosition, keeping rank order, and converts them with
     * PublicSearchHelper.transformList.
     */
    private List<IndexData> getIndexData(IndexSearcher indexSearcher, ScoreDoc[] scoreDocs,
            int startPosition, int start, int limit) throws IOException {
        List<Document> documents = new ArrayList<>(limit);
        for (int i = start - startPosition, j = i + limit; i < j; ++i) {
            documents.add(indexSearcher.doc(scoreDocs[i].doc));
        }
        return PublicSearchHelper.transformList(documents);
    }

    /**
     * Records the version of each index searched, so the next call can tell whether the cached
     * ranks still apply. Sentinels are merged into the old ones when the index is unchanged, so
     * anchors found by earlier, deeper searches are kept; after a change only the new ones are
     * kept.
     */
    private void updateSearchHistory(List<IndexReaderHolder> indexReaders, SearchHistory history, boolean indexChanged,
            Map<Integer, ScoreDoc> sentinelScoreDocs, ScoreDoc[] scoreDocs, int cacheStart) {
        Map<String, Long> versions = new HashMap<>(indexReaders.size());
        for (IndexReaderHolder holder : indexReaders) {
            versions.put(holder.getIndexPath(), holder.getVersion());
        }

        Map<Integer, ScoreDoc> oldSentinels = history.getSentinelScoreDocs();
        Map<Integer, ScoreDoc> newSentinels;
        if (indexChanged || oldSentinels == null || oldSentinels.isEmpty()) {
            newSentinels = sentinelScoreDocs;
        } else {
            newSentinels = new HashMap<>(oldSentinels);
            newSentinels.putAll(sentinelScoreDocs);
        }

        // This is the only write of paging state back to the shared history; with concurrent
        // searches, the last one to finish decides the cache.
        synchronized (searchHistory) {
            searchHistory.setSearchHistory(history.getQueryJsonStr(), history.getQuery(), history.getSort(), versions,
                    newSentinels, scoreDocs, cacheStart);
        }
    }

    /**
     * get the data after group using the query condition.
     *
     * @param queryJsonStr query json str.
     * @param groupField group field.
     * @param groupLimit group limit.
     * @return list of result.
     */
    public List<GroupData> groupSearch(String queryJsonStr, String groupField, int groupLimit) {
        // Returns null for invalid parameters, a parse or query failure, or no readers, and an
        // empty list when no groups are counted. The result stays null if an exception is caught
        // after readers are acquired.
        final long start = System.currentTimeMillis();
        if (TextUtils.isEmpty(queryJsonStr) || groupLimit <= 0 || groupField== null) {
            LogUtil.it(TAG, "group search invalid parameters");
            return null;
        }

        PublicQueryBuilder builder = new PublicQueryBuilder(indexInfo.getPkgName());
        // The builder parsed here is passed to getQuery so a new query is not parsed twice; on a
        // cache hit the cached Query is used and the builder is ignored.
        if (!builder.parse(queryJsonStr)) {
            return null;
        }

        Query query = getQuery(queryJsonStr, builder);
        if (query == null) {
            return null;
        } else {
            List<IndexReaderHolder> indexReaderList = acquireIndexReader(indexWrappers);
            if (indexReaderList.isEmpty()) {
                return null;
            }

            List<GroupData> results = null;
            try {
                IndexSearcher indexSearcher = getIndexSearcher(indexReaderList);

                GroupingSearch groupingSearch = new GroupingSearch(groupField);
                // Caches up to 10 MB of matching documents and their scores, so the second
                // grouping pass can avoid running the query again.
                groupingSearch.setCachingInMB(10.00, true);
                // Asking for all groups makes totalGroupCount available; it is checked below and
                // used as the list's initial capacity.
                groupingSearch.setAllGroups(true);
                // groupLimit bounds both the number of groups returned and the documents kept per
                // group.
                groupingSearch.setGroupDocsLimit(groupLimit);
                groupingSearch.setGroupDocsOffset(0);

                TopGroups<BytesRef> result = groupingSearch.search(indexSearcher, query, START, groupLimit);
                if (result == null || result.totalGroupCount == null) {
                    return Collections.emptyList();
                }

                results = new ArrayList<>(result.totalGroupCount);
                for (GroupDocs<BytesRef> item : result.groups) {
                    GroupData groupData = new GroupData();
                    // Groups without a value, formed by documents lacking the field, are skipped.
                    if (item.groupValue != null) {
                        groupData.setGroupName(item.groupValue.utf8ToString());
                        // getSearchResult clips groupLimit to the group's actual ScoreDocs, so
                        // smaller groups return all their documents.
                        groupData.setIndexDataList(getSearchResult(indexSearcher, item.scoreDocs, 0, 0, groupLimit));
                        groupData.setTotalHit(item.totalHits);
                        results.add(groupData);
                    }
                }
            } catch (IOException e) {
                LogUtil.et(TAG, "groupSearch has IOException: " + e.getMessage());
            } catch (RuntimeException e) {
                LogUtil.et(TAG, "groupSearch has RuntimeException: " + e);
            } finally {
                releaseIndexReader(indexReaderList);
            }
            LogUtil.it(TAG, "groupSearch cost " + (System.currentTimeMillis() - start));
            return results;
        }
    }


    /**
     * get the data after group using the query condition for timeline.
     *
     * @param queryJsonStr query json String.
     * @param groupLimit group limit.
     * @return list of group data.
     */
    public List<Recommendation> groupSearch(String queryJsonStr, int groupLimit) {
        // Takes group fields from the JSON's groupFieldList and falls back to the package's
        // defaults from IndexFormManager; it returns null when neither has any.
        final long start = System.currentTimeMillis();
        if (TextUtils.isEmpty(queryJsonStr) || groupLimit <= 0) {
            LogUtil.it(TAG, "group search invalid parameters");
            return null;
        }

        PublicQueryBuilder builder = new PublicQueryBuilder(indexInfo.getPkgName());
        if (!builder.parse(queryJsonStr)) {
            return null;
        }

        final Query query = getQuery(queryJsonStr, builder);
        if (query == null) {
            return null;
        }

        List<String> groupFields = builder.getFieldList("groupFieldList");
        if (groupFields == null || groupFields.isEmpty()) {
            groupFields = IndexFormManager.getGroupFields(indexInfo.getPkgName());
            if (groupFields == null || groupFields.isEmpty()) {
                LogUtil.et(TAG, "no groupFields, return");
                return null;
            }
        }

        List<IndexReaderHolder> indexReaderList = acquireIndexReader(indexWrappers);
        if (indexReaderList.isEmpty()) {
            return null;
        }

        List<Recommendation> results = null;
        try {
            IndexSearcher indexSearcher = getIndexSearcher(indexReaderList);
            // The query keyword is passed to the grouping search along with the query.
            final String keyword = builder.getKeyWord("query");
            // getSlices is null for a searcher built without an executor (5000 documents or
            // fewer), so grouping runs in sequence; otherwise the parallel grouping search uses
            // the slices.
            if (indexSearcher.getSlices() == null) {
                MultiGroupingSearch groupingSearch = new MultiGroupingSearch(groupFields);
                results = groupingSearch.searchAndGroupMultiFields(indexSearcher, query, keyword, groupLimit);
            } else {
                ParallelMultiGroupingSearch parallelMultiGroupingSearch = new ParallelMultiGroupingSearch(groupFields);
                results = parallelMultiGroupingSearch.parallelSearchAndGroupMultiFields(indexSearcher,
                        query, keyword, groupLimit);
            }
        } catch (IOException e) {
            LogUtil.et(TAG, "groupSearch has IOException: " + e.getMessage());
        } catch (RuntimeException e) {
            LogUtil.et(TAG, "groupSearch has RuntimeException: " + e.getMessage());
        } finally {
            releaseIndexReader(indexReaderList);
        }

        LogUtil.it(TAG, "groupSearch cost " + (System.currentTimeMillis() - start));
        return results;
    }
}
