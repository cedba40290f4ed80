/*
 * Parses a query string separately against each configured field and joins the per-field queries
 * as SHOULD clauses, so a document matches if any field matches. Each field can carry a boost.
 */
package com.huawei.searchability.searchengine.service.search;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;

/**
 * Parses a query string against several fields and joins the per-field queries with SHOULD.
 **/
public class HwMultiFieldQueryParser {
    private static final float INFINITESIMAL = 0.000001f;
    private static final float DEFAULT_BOOST = 1.0f;


    private String[] fields = null;
    private Analyzer analyzer;

    /**
     * With AND as the default, every term must match within a single field's sub-query. The SHOULD
     * joins are only between fields.
     */
    private QueryParser.Operator operator = QueryParser.Operator.AND;

    public HwMultiFieldQueryParser(String[] fields, Analyzer analyzer) {
        // Copies the array, so later changes to the caller's array do not change the fields this
        // parser searches.
        this.fields = new String[fields.length];
        System.arraycopy(fields, 0, this.fields, 0, fields.length);
        this.analyzer = analyzer;
    }

    public void setDefaultOperator(QueryParser.Operator defaultOperator) {
        this.operator = defaultOperator;
    }

    /**
     * Each field gets its own QueryParser using the shared operator. A ParseException from any
     * field stops the whole parse. If there are no fields, an empty BooleanQuery is returned.
     */
    public Query parse(String queryString, Map<String, Float> boosts) throws ParseException {
        BooleanQuery.Builder bqBuilder = new BooleanQuery.Builder();
        if (fields != null && fields.length > 0) {
            boolean shouldUseBoost = boosts != null;
            for (String field : fields) {
                QueryParser queryParser = new QueryParser(field, analyzer);
                queryParser.setDefaultOperator(operator);
                Query subQuery = queryParser.parse(queryString);

                if (shouldUseBoost) {
                    Float boost = boosts.get(field);
                    // A boost is applied only if it differs from 1.0 by more than 0.000001. For
                    // example, 2.0 wraps the sub-query, while 1.0000001 leaves it unwrapped.
                    if ((boost != null) && (Math.abs(boost - DEFAULT_BOOST) > INFINITESIMAL)) {
                        subQuery = new BoostQuery(subQuery, boost);
                    }
                }
                bqBuilder.add(subQuery, BooleanClause.Occur.SHOULD);
            }
        }

        return bqBuilder.build();
    }
}
