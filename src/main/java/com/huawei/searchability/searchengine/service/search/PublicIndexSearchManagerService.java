/*
 * Searches a shared Lucene index for documents that match a user query string over several fields,
 * returning up to ten stored documents. groupSearch turns the string into a query through the
 * private buildQuery. That method asks shouldBeAnalyzed whether each field was indexed as analyzed
 * text or kept as a raw value. It then combines per-field clauses, runs the query against the
 * inherited mSearcher and collects the stored documents of the top hits.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.analyzer.ODMFAnalyzer;
import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * 公共索引库搜索处理类
 *
 */
public class PublicIndexSearchManagerService extends AbstractIndexSearchManagerService {
    private static final String TAG = "PublicIndexSearchManagerService";

    /**
     * Number of top-scoring hits fetched per search; nothing shown here changes it.
     */
    private int searchResultSize = 10;

    /**
     * Public entry point; it passes all arguments unchanged to the inherited executeSearch.
     */
    public ArrayList<Document> searchEx(String pkgName, String queryString, String[] fields,
        List<Attributes> attributesList, String groupId) {
        return executeSearch(pkgName, queryString, fields, attributesList, groupId);
    }

    /**
     * With no attribute metadata, every field counts as analyzed. With metadata, a field counts as
     * analyzed only if some non-null entry with that exact index field name has status "analyzed".
     * Otherwise it is treated as an exact-match field, and that includes fields missing from the
     * list.
     */
    private boolean shouldBeAnalyzed(String fieldName, List<Attributes> attributesList) {
        if (attributesList != null && !attributesList.isEmpty()) {
            for (Attributes attr : attributesList) {
                if (null == attr) {
                    continue;
                }
                String indexFieldName = attr.getIndexFieldName();
                if (!TextUtils.isEmpty(indexFieldName)) {
                    if (indexFieldName.equals(fieldName)) {
                        String indexStatus = attr.getIndexStatus();
                        // An entry with the same name but another status does not end the loop, so
                        // a later duplicate entry marked "analyzed" can still win.
                        if ("analyzed".equals(indexStatus)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when parsing fails, and the caller checks for that null.
     */
    private Query buildQuery(String originQueryString, String[] fields, List<Attributes> attributesList) {
        Analyzer analyzer = ODMFAnalyzer.getFiAnalyzer();
        HwMultiFieldQueryParser multiFieldQueryParser;
        Query query = null;
        try {
            if (attributesList == null || attributesList.isEmpty()) {
                multiFieldQueryParser = new HwMultiFieldQueryParser(fields, analyzer);
                // Without attributes, one parser covers all fields at once.
                query = multiFieldQueryParser.parse(originQueryString, null);
            } else {
                BooleanQuery.Builder builder = new BooleanQuery.Builder();
                // Each field adds a SHOULD clause, so a document matches when any one field
                // matches. For example, with fields {"title","id"}, "id" not analyzed and the
                // query "a b", the result is title:(+a +b) OR id:"a b", where the second clause is
                // a single exact term.
                for (String field : fields) {
                    if (TextUtils.isEmpty(field)) {
                        continue;
                    }
                    if (!shouldBeAnalyzed(field, attributesList)) {
                        // The whole raw query string becomes one unanalyzed term, so it matches
                        // only if the stored value is identical.
                        Term t = new Term(field, originQueryString);
                        TermQuery termQuery = new TermQuery(t);
                        builder.add(termQuery, BooleanClause.Occur.SHOULD);
                    } else {
                        QueryParser queryParser = new QueryParser(field, analyzer);
                        // AND makes every analyzed word of the query required within this field.
                        queryParser.setDefaultOperator(QueryParser.Operator.AND);
                        Query parseQuery = queryParser.parse(originQueryString);
                        builder.add(parseQuery, BooleanClause.Occur.SHOULD);
                    }
                }
                query = builder.build();
            }
        } catch (ParseException e) {
            LogUtil.et(TAG, "search has ParseException, errMsg: " + e.getMessage());
        }
        return query;
    }

    @Override
    protected BooleanQuery buildQuery(String[] fields, Analyzer analyzer, Map<String, Float> boosts,
        String originQueryString, String wordsQueryString) { return null; }

    @Override
    protected Map<String, Float> setFieldBoost() {
        return null;
    }

    @Override
    protected ArrayList<Document> groupSearch(String pkgName, String queryString, String[] fields,
        List<Attributes> attributesList) {
        ArrayList<Document> docs = new ArrayList<>();
        try {
            LogUtil.it(TAG,"groupSearch begins.");
            // A null query means a parse error was already logged, so the method returns null
            // rather than an empty list.
            Query query = buildQuery(queryString, fields, attributesList);
            if (null == query) {
                LogUtil.it(TAG,"groupSearch query is null.");
                return null;
            }

            // Without a Sort, hits come back in descending relevance-score order.
            TopDocs topDocs = mSearcher.search(query, searchResultSize);
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document document = mSearcher.doc(scoreDoc.doc);
                docs.add(document);
            }
        } catch (CorruptIndexException e) {
            LogUtil.et(TAG, "search has CorruptIndexException, errMsg: " + e.getMessage());
        } catch (LockObtainFailedException e) {
            LogUtil.et(TAG, "search has LockObtainFailedException, errMsg: " + e.getMessage());
        } catch (IOException e) {
            LogUtil.et(TAG, "search has IOException, errMsg: " + e.getMessage());
        }
        return docs;
    }

    @Override
    protected Sort getSorter(String pkgName) {
        return null;
    }
}
