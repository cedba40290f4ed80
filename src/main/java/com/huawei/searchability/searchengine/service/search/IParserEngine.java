package com.huawei.searchability.searchengine.service.search;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanQuery;

/**
 * Rule check and query building for one kind of query string; parse tells whether this engine
 * accepts the string.
 */
public interface IParserEngine {
    /**
     * 检索语句规则分析
     *
     * @param queryString 待解析的原始检索
     * @return 是否符合规则，是返回true，否则false
     */
    boolean parse(String queryString);

    /**
     * build Query
     *
     * @param queryString queryString
     * @param analyzer    analyzer
     * @param boostField  boostField
     * @return BooleanQuery
     */
    BooleanQuery buildQuery(String queryString, Analyzer analyzer, Map<String, Float> boostField);
}
