/*
 * Holds one cached search result: the query as JSON text and as a built Query, its Sort, index
 * version numbers, sentinel ScoreDocs keyed by position, and a slice of ScoreDocs with its start
 * and end positions. Fields are set by the full constructor, by single setters, or together by
 * setSearchHistory, which also derives the end position from the slice length. All accessors are
 * package-private.
 */
package com.huawei.searchability.searchengine.service.search;

import java.util.Map;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;

public class SearchHistory {
    // 查询条件的JSON字符串
    private String queryJsonStr;

    // 查询条件构造query对象
    private Query query;

    // 排序参数对象
    private Sort sort;

    // 缓存命中结果对象
    private ScoreDoc[] scoreDocs;

    // 缓存命中的起始位置
    private int cachedStart;

    // 缓存命中的终止位置
    private int cachedEnd;

    // 索引的版本信息
    private Map<String, Long> versions;

    // 按位置记录的哨兵ScoreDoc
    private Map<Integer, ScoreDoc> sentinelScoreDocs;

    /**
     * Leaves every reference null and both positions 0, so the cached range starts empty.
     */
    SearchHistory() {

    }

    /**
     * Unlike setSearchHistory, this takes cachedEnd as given and does not check it against the
     * length of scoreDocs.
     */
    SearchHistory(String queryJsonStr, Query query, Sort sort, ScoreDoc[] scoreDocs, int cachedStart, int cachedEnd,
        Map<String, Long> versions, Map<Integer, ScoreDoc> sentinelScoreDocs) {
        this.queryJsonStr = queryJsonStr;
        this.query = query;
        this.sort = sort;
        this.scoreDocs = scoreDocs;
        this.cachedStart = cachedStart;
        this.cachedEnd = cachedEnd;
        this.versions = versions;
        this.sentinelScoreDocs = sentinelScoreDocs;
    }

    String getQueryJsonStr() {
        return queryJsonStr;
    }

    void setQueryJsonStr(String queryJsonStr) {
        this.queryJsonStr = queryJsonStr;
    }

    Query getQuery() {
        return query;
    }

    void setQuery(Query query) {
        this.query = query;
    }

    Sort getSort() {
        return sort;
    }

    void setSort(Sort sort) {
        this.sort = sort;
    }

    ScoreDoc[] getScoreDocs() {
        return scoreDocs;
    }

    void setScoreDocs(ScoreDoc[] scoreDocs) {
        this.scoreDocs = scoreDocs;
    }

    int getCachedStart() {
        return cachedStart;
    }

    void setCachedStart(int cachedStart) {
        this.cachedStart = cachedStart;
    }

    int getCachedEnd() {
        return cachedEnd;
    }

    void setCachedEnd(int cachedEnd) {
        this.cachedEnd = cachedEnd;
    }

    Map<String, Long> getVersions() {
        return versions;
    }

    void setVersions(Map<String, Long> versions) {
        this.versions = versions;
    }

    Map<Integer, ScoreDoc> getSentinelScoreDocs() {
        return sentinelScoreDocs;
    }

    void setSentinelScoreDocs(Map<Integer, ScoreDoc> sentinelScoreDocs) {
        this.sentinelScoreDocs = sentinelScoreDocs;
    }

    /**
     * The parameter order differs from the constructor: versions and sentinel docs come before
     * scoreDocs, and no end position is passed.
     */
    void setSearchHistory(String queryJsonStr, Query query, Sort sort, Map<String, Long> versions,
        Map<Integer, ScoreDoc> sentinelScoreDocs, ScoreDoc[] scoreDocs, int cachedStart) {
        this.queryJsonStr = queryJsonStr;
        this.query = query;
        this.sort = sort;
        this.versions = versions;
        this.sentinelScoreDocs = sentinelScoreDocs;
        this.scoreDocs = scoreDocs;
        this.cachedStart = cachedStart;
        // A null slice sets the end to 0 whatever the start is.
        if (scoreDocs == null) {
            this.cachedEnd = 0;
        } else {
            // The end is one past the last cached position; for example, start 20 with 10 docs
            // gives end 30.
            this.cachedEnd = this.cachedStart + scoreDocs.length;
        }
    }
}
