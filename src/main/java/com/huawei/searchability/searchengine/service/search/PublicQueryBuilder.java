/*
 * Turns a JSON query string into a Lucene BooleanQuery and a Sort for one index bank. parse walks
 * the top-level keys of the JSON object and files each part into instance maps: device ids, the
 * keyword and its fields, filters, filter conditions, ranges, sort order and plain text values.
 * buildQuery then reads those maps and joins each non-empty part as a MUST clause, and getSort
 * turns the sort order into SortFields. The IndexForm metadata loaded in the constructor decides
 * which fields get lowercased values, which numeric type a range uses and which sort type applies.
 * Parsed state stays in the fields and is never cleared, so parse must run first, and a second
 * parse on the same instance keeps earlier entries unless a key is overwritten.
 */
package com.huawei.searchability.searchengine.service.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.utils.AnalyzerUtils;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Builds Lucene queries and sorts from a JSON query string.
 */
public class PublicQueryBuilder implements IParserEngine {
    private static final String TAG = "PublicQueryBuilder";

    /**
     * Tolerance for comparing a field weight with DEFAULT_BOOST, so a weight such as 1.0000005
     * counts as 1.0 and adds no BoostQuery.
     */
    private static final float INFINITESIMAL = 1e-6f;

    private static final float DEFAULT_BOOST = 1.0f;

    /**
     * Holds "fieldList", the keyword's search fields, which come from the query or are filled with
     * defaults by buildQuery, and "groupFieldList" from parse; getFieldList reads it.
     */
    private Map<String, List<String>> fieldsMap = new HashMap<>();

    /**
     * Text values of top-level primitive keys, plus "query" holding the trimmed, escaped keyword
     * from parseKeyWord; buildQuery reads "query" and getKeyWord exposes the rest.
     */
    private Map<String, String> map = new HashMap<>();

    /**
     * Range field name to a two-element list [lower, upper], where an empty string marks an open
     * end.
     */
    private Map<String, List<String>> rangeMap = new HashMap<>();

    /**
     * Keyed by the value to look for, not by field: each key maps to the fields it may match in,
     * as buildFilterQuery reads it.
     */
    private Map<String, List<String>> filterMap = new HashMap<>();

    /**
     * One map per object in the "filterCondition" array, from field name to its accepted values;
     * only maps with at least one array entry are added.
     */
    private List<Map<String, List<String>>> filterConditionList = new ArrayList<>();

    /**
     * LinkedHashMap keeps the JSON key order, so the first orderBy field becomes the primary sort
     * key in getSort.
     */
    private Map<String, String> orderByMap = new LinkedHashMap<>();

    /**
     * Index field name to its IndexForm, filled once by the constructor; a field absent here
     * counts as not analyzed, and range and sort skip it.
     */
    private Map<String, IndexForm> indexFormMap;

    /**
     * Analyzer built from the bank's index forms, used by buildQuery whenever the caller passes a
     * null analyzer.
     */
    private Analyzer wrapperAnalyzer;

    /**
     * Default operator for each QueryParser made in parseQuery; with AND a multi-word keyword
     * needs every word to match within one field.
     */
    private QueryParser.Operator operator = QueryParser.Operator.AND;

    /**
     * Set only by parseDeviceIdList together with deviceIds; both must be present for buildQuery
     * to add the device clause.
     */
    private String deviceIdKey;

    private List<String> deviceIds;

    /**
     * Constructor
     *
     * @param bankName index bank name
     */
    public PublicQueryBuilder(String bankName) {
        // May return null for an unknown bank; the else branch below then leaves an empty map so
        // later lookups return null instead of failing.
        List<IndexForm> indexFormList = IndexFormManager.getIndexForms(bankName);
        this.wrapperAnalyzer = AnalyzerUtils.getWrapperAnalyzer(indexFormList);

        if (indexFormList != null) {
            this.indexFormMap = new HashMap<>(indexFormList.size());
            for (final IndexForm indexForm : indexFormList) {
                // Null forms and forms without a field name are skipped; if two forms share a
                // name, the later one replaces the earlier one in the map.
                if (indexForm == null || indexForm.getIndexFieldName() == null) {
                    continue;
                }

                indexFormMap.put(indexForm.getIndexFieldName(), indexForm);
            }
        } else {
            this.indexFormMap = new HashMap<>(0);
        }
    }

    /**
     * Set default operator
     *
     * @param operator default operator of the query parser
     */
    void setDefaultOperator(final QueryParser.Operator operator) {
        // parseQuery reads this field on every call, so it must be set before buildQuery to affect
        // the built query.
        this.operator = operator;
    }

    /**
     * get field list by key, such as "fieldList"
     *
     * @param queryCommonKeyWords query keywords
     * @return field list by key
     */
    public List<String> getFieldList(String queryCommonKeyWords) {
        // Takes keys such as "fieldList" or "groupFieldList"; returns null when parse stored no
        // list and buildQuery filled in no defaults under that key.
        return fieldsMap.get(queryCommonKeyWords);
    }

    /**
     * get query keyword.
     *
     * @param parameter query param
     * @return query keyword
     */
    public String getKeyWord(String parameter) {
        // With "query" this returns the trimmed, escaped keyword; "recommendationLimit" always
        // gives null after parse, because parse removes it.
        return map.get(parameter);
    }

    /**
     * Converts each element to its string form in array order, dropping empty ones; for example
     * ["title","","body"] becomes [title, body].
     */
    private static List<String> jsonArray2List(JsonArray jsonArray) {
        int size = jsonArray.size();
        List<String> fields = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            JsonElement object = jsonArray.get(i);
            if (object == null || TextUtils.isEmpty(object.getAsString())) {
                continue;
            }

            fields.add(object.getAsString());
        }
        return fields;
    }

    /**
     * The value under the key when it is an array, else null.
     */
    private static JsonArray optJsonArray(JsonObject jsonObject, String key) {
        // Gives null both for a missing key and for a non-array value, so callers skip the two
        // cases in the same way.
        JsonElement element = jsonObject.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Only the first key is examined, because the break runs whatever happens; for
     * {"deviceId":["a","b"]} it sets deviceIdKey to deviceId and deviceIds to [a, b], and if that
     * first value is not an array nothing is set.
     */
    private void parseDeviceIdList(final JsonObject deviceIdListJSONObject) {
        // only the first key is used
        for (String key : deviceIdListJSONObject.keySet()) {
            JsonArray jsonArray = optJsonArray(deviceIdListJSONObject, key);
            if (jsonArray != null) {
                deviceIdKey = key;
                deviceIds = jsonArray2List(jsonArray);
            }
            break;
        }
    }

    /**
     * The keyword is the first key of the "query" object and its array value lists the fields; for
     * {"hello":["title","body"]} fieldList is [title, body] and query is hello.
     */
    private void parseKeyWord(final JsonObject jsonObject) {
        for (String keyword : jsonObject.keySet()) {
            JsonArray jsonArray = optJsonArray(jsonObject, keyword);
            if (jsonArray != null) {
                List<String> fields = jsonArray2List(jsonArray);
                fieldsMap.put("fieldList", fields);
            }
            // Stored even when the value is not an array, and buildQuery then falls back to the
            // package's default search fields. Escaping makes parser syntax such as ':' or '*'
            // literal, so "a:b" is stored as a\:b.
            map.put("query", QueryParser.escape(keyword.trim()));

            break;
        }
    }

    /**
     * Each key is a value to find and its array names the fields to look in, as in
     * {"*Stri*":["title","body"]}; keys whose value is not an array are skipped.
     */
    private void parseFilter(JsonObject jsonObject) {
        Iterator<String> iterator = jsonObject.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            JsonArray filterJSONArray = optJsonArray(jsonObject, next);
            if (filterJSONArray != null) {
                filterMap.put(next, jsonArray2List(filterJSONArray));
            }
        }
    }

    private void parseFilterCondition(JsonArray filterConditionJSONArray) {
        int size = filterConditionJSONArray.size();
        Iterator<String> iterator;
        String key;
        JsonArray jsonArray;
        JsonObject filterConditionObject;
        Map<String, List<String>> filterConditionMap;
        for (int i = 0; i < size; i++) {
            JsonElement filterConditionElement = filterConditionJSONArray.get(i);
            // Elements that are not objects are skipped, so an array such as ["x", {...}] only
            // contributes its object.
            filterConditionObject = filterConditionElement.isJsonObject() ? filterConditionElement.getAsJsonObject()
                    : null;
            if (filterConditionObject == null) {
                continue;
            }

            iterator = filterConditionObject.keySet().iterator();
            filterConditionMap = new LinkedHashMap<>();
            while (iterator.hasNext()) {
                key = iterator.next();
                //get field text message
                jsonArray = optJsonArray(filterConditionObject, key);
                if (jsonArray == null) {
                    continue;
                }

                //change the fields Message to list
                filterConditionMap.put(key, jsonArray2List(jsonArray));
            }

            // An object whose keys all held non-arrays would add an empty condition group, so it
            // is dropped here.
            if (filterConditionMap.isEmpty()) {
                continue;
            }
            //save all condition to a list
            filterConditionList.add(filterConditionMap);
        }
    }

    /**
     * Only the exact uppercase strings "DESC" and "ASC" are kept; "desc" is logged and dropped,
     * and the order of the accepted fields follows the JSON key order.
     */
    private void parseOrderBy(JsonObject orderByJsonObject) {
        Set<String> fieldSet = orderByJsonObject.keySet();
        for (String orderByField : fieldSet) {
            String sortOrder = orderByJsonObject.get(orderByField).getAsString();
            if (!"DESC".equals(sortOrder) && !"ASC".equals(sortOrder)) {
                LogUtil.et(TAG, "illegal orderBy type: %s", sortOrder);
                continue;
            }

            orderByMap.put(orderByField, sortOrder);
        }
    }

    /**
     * Routes by key name and value kind: objects named deviceIdList, query, filter and orderBy go
     * to their helpers and any other object becomes a range; arrays named groupFieldList and
     * filterCondition are parsed and other arrays are logged; primitives go into map. It returns
     * false only for a non-object root or a JsonParseException, so unsupported keys still give
     * true.
     */
    @Override
    public boolean parse(String queryStr) {
        try {
            // Malformed JSON throws JsonSyntaxException, a subclass of JsonParseException, which
            // the catch below turns into false.
            JsonElement jsonElement = JsonParser.parseString(queryStr);
            if (jsonElement == null || !jsonElement.isJsonObject()) {
                LogUtil.et(TAG, "wrong query string: %s", queryStr);
                return false;
            }

            JsonObject jsonObject = jsonElement.getAsJsonObject();
            for (String name : jsonObject.keySet()) {
                JsonElement element = jsonObject.get(name);
                if (element.isJsonObject()) {
                    JsonObject fieldJSONObject = element.getAsJsonObject();
                    if ("deviceIdList".equals(name)) {
                        parseDeviceIdList(fieldJSONObject);
                    } else if ("query".equals(name)) {
                        //get fieldlist and keywords
                        parseKeyWord(fieldJSONObject);
                    } else if ("filter".equals(name)) {
                        parseFilter(fieldJSONObject);
                    } else if ("orderBy".equals(name)) {
                        parseOrderBy(fieldJSONObject);
                    } else {
                        //get the upper and lower, a missing one is left open
                        String lower = fieldJSONObject.has("lower") ? fieldJSONObject.get("lower").getAsString() : "";

                        String upper = fieldJSONObject.has("upper") ? fieldJSONObject.get("upper").getAsString() : "";
                        rangeMap.put(name, Arrays.asList(lower, upper));
                    }
                } else if (element.isJsonArray()) {
                    JsonArray jsonArray = element.getAsJsonArray();
                    if ("groupFieldList".equals(name)) {
                        List<String> fields = jsonArray2List(jsonArray);
                        // Only stored for getFieldList; buildQuery does not use groupFieldList.
                        fieldsMap.put(name, fields);
                    } else if ("filterCondition".equals(name)) {
                        parseFilterCondition(jsonArray);
                    } else {
                        LogUtil.et(TAG, "JSONArray Parameter not support: " + jsonArray);
                    }
                } else {
                    //get field text message
                    String text = element.getAsString();
                    // Numbers and booleans are kept as their text; empty strings are not stored,
                    // so getKeyWord returns null for them.
                    if (!TextUtils.isEmpty(text)) {
                        map.put(name, text);
                    }
                }
            }
        } catch (JsonParseException e) {
            //query Str Exception
            LogUtil.et(TAG, "throw JSONException " + e.getMessage());
            return false;
        }
        //delete recommendationLimit
        map.remove("recommendationLimit");

        return true;
    }

    /**
     * Each parsed part that is present becomes one MUST clause, in the order device ids, keyword,
     * filter, range, filter condition, so a document must satisfy all of them. It returns null
     * when a keyword has no search fields at all or when any part throws ParseException; with
     * nothing parsed the query has no clauses.
     */
    @Override
    public BooleanQuery buildQuery(String pkgName, Analyzer analyzer,
                                   Map<String, Float> fieldWeightMap) {
        //record the query construction time
        long startTime = System.currentTimeMillis();

        if (analyzer == null) {
            //build analyzer
            analyzer = wrapperAnalyzer;
        }

        BooleanQuery.Builder mBuilder = new BooleanQuery.Builder();
        try {
            // The ids are SHOULD alternatives inside one MUST clause, so a document needs at least
            // one exact, unanalyzed id term; ids [a, b] under key deviceId give +(deviceId:a
            // deviceId:b).
            if (!TextUtils.isEmpty(deviceIdKey) && deviceIds != null && !deviceIds.isEmpty()) {
                BooleanQuery.Builder builder = new BooleanQuery.Builder();
                for (String deviceId : deviceIds) {
                    if (TextUtils.isEmpty(deviceId)) {
                        continue;
                    }

                    builder.add(new TermQuery(new Term(deviceIdKey, deviceId)),
                            BooleanClause.Occur.SHOULD);
                }

                mBuilder.add(builder.build(), BooleanClause.Occur.MUST);
            }

            //get query keyword message
            String keyword = map.get("query");
            if (!TextUtils.isEmpty(keyword)) {
                //get search fields list
                List<String> searchFields = fieldsMap.get(
                        "fieldList");
                // Missing query fields fall back to the package's search fields, which are written
                // back under "fieldList" so getFieldList and later buildQuery calls see them.
                if (searchFields == null || searchFields.isEmpty()) {
                    //get the field list
                    List<String> searchFieldLists = IndexFormManager.getSearchFields(pkgName);
                    if (searchFieldLists == null || searchFieldLists.isEmpty()) {
                        LogUtil.et(TAG, "get search fields null");
                        // Returning here drops the whole query, including the device, filter and
                        // range parts, not just the keyword clause.
                        return null;
                    } else {
                        //put the default search fields
                        fieldsMap.put("fieldList", searchFieldLists);
                        searchFields = searchFieldLists;
                    }
                }
                BooleanQuery keyWordQuery = buildKeyWordQuery(keyword, searchFields, analyzer,
                        fieldWeightMap);
                mBuilder.add(keyWordQuery, BooleanClause.Occur.MUST);
            }

            //get filter flag
            if (!filterMap.isEmpty()) {
                BooleanQuery filterQuery = buildFilterQuery(analyzer);
                mBuilder.add(filterQuery, BooleanClause.Occur.MUST);
            }

            //get range query request
            if (!rangeMap.isEmpty()) {
                mBuilder.add(buildRangeQuery(), BooleanClause.Occur.MUST);
            }

            //when there are filter conditions
            if (!filterConditionList.isEmpty()) {
                BooleanQuery filterConditQuery = buildFilterConditionQuery(
                        analyzer);
                mBuilder.add(filterConditQuery, BooleanClause.Occur.MUST);
            }
        } catch (ParseException e) {
            // Any parser failure in the keyword, filter or filter-condition parts aborts the whole
            // query instead of skipping only that part.
            LogUtil.et(TAG, "parse query exception: " + e.getMessage());
            return null;
        }

        BooleanQuery booleanQuery = mBuilder.build();

        long endTime = System.currentTimeMillis();
        LogUtil.it(TAG, "built query total cost:" + (endTime - startTime));
        return booleanQuery;
    }

    /**
     * For each field it adds two SHOULD clauses, the parsed keyword and a *keyword* wildcard, so a
     * document must match at least one of them in any field. For keyword Foo on analyzed field
     * title, both use foo: title:foo and title:*foo*. The wildcard term bypasses the analyzer, so
     * the lowercasing here is the only case folding it gets.
     */
    private BooleanQuery buildKeyWordQuery(String keyword,
                                           List<String> searchFields,
                                           Analyzer analyzer,
                                           Map<String, Float> fieldWeightMap)
            throws ParseException {
        BooleanQuery.Builder mBuilder = new BooleanQuery.Builder();
        //fieldWeight Map is not null, so need weight
        boolean shouldUseWeight = fieldWeightMap != null;

        for (String searchField : searchFields) {
            String queryWords = keyword;

            boolean isFieldAnalyzed = isFieldAnalyzed(searchField);
            if (isFieldAnalyzed) {
                queryWords = keyword.toLowerCase(Locale.ROOT);
            }

            Query query = parseQuery(searchField, analyzer, queryWords);
            if (shouldUseWeight) {
                Float fieldWeight = fieldWeightMap.get(searchField);
                // A weight of 2.0 wraps the query as BoostQuery(query, 2.0); a weight within 1e-6
                // of 1.0, or none, leaves it plain. Only the parsed clause is boosted, never the
                // wildcard clause.
                if (fieldWeight != null && Math.abs(fieldWeight - DEFAULT_BOOST)
                        > INFINITESIMAL) {
                    query = new BoostQuery(query, fieldWeight);
                }
            }
            mBuilder.add(query, BooleanClause.Occur.SHOULD);
            // The keyword was escaped by parseKeyWord, and WildcardQuery treats a backslash as an
            // escape, so '*' or '?' typed by the user match literally and only the added stars act
            // as wildcards.
            mBuilder.add(wildcardQuery(searchField, '*' + queryWords + '*'),
                    BooleanClause.Occur.SHOULD);
        }

        return mBuilder.build();
    }

    /**
     * A new parser is made per call, with the field as its default field and the current operator;
     * input it cannot parse throws ParseException to buildQuery.
     */
    private Query parseQuery(String searchField, Analyzer analyzer, String queryWords)
            throws ParseException {
        //new parser
        QueryParser parser = new QueryParser(searchField, analyzer);
        parser.setDefaultOperator(operator);
        return parser.parse(queryWords);
    }

    private Query wildcardQuery(String field, String queryWords) {
        return new WildcardQuery(new Term(field, queryWords));
    }

    /**
     * True only for the index types analyzed, analyzedNoNorms and sorted; sortedNoAnalyzed,
     * numeric types and unknown fields give false, so their values keep their case.
     */
    private boolean isFieldAnalyzed(String fieldName) {
        IndexForm indexForm = indexFormMap.get(fieldName);
        if (indexForm == null) {
            return false;
        }

        String indexType = indexForm.getIndexType();
        if (!"analyzed".equals(indexType) && !"analyzedNoNorms".equals(
                indexType) && !"sorted".equals(indexType)) {
            return false;
        }

        return true;
    }

    /**
     * Every filterMap entry becomes one MUST group whose fields are SHOULD alternatives, so each
     * value must be found in at least one of its fields. For "*Stri*" on analyzed field title, the
     * stars are stripped and the rest lowercased, giving title:stri and title:*stri*; a value
     * without surrounding stars gets only the parsed query.
     */
    private BooleanQuery buildFilterQuery(Analyzer analyzer) throws ParseException {
        BooleanQuery.Builder mBuilder = new BooleanQuery.Builder();
        for (final Map.Entry<String, List<String>> entry : filterMap.entrySet()) {
            String saveValue = entry.getKey();
            List<String> filterFields = entry.getValue();

            BooleanQuery.Builder subBuilder = new BooleanQuery.Builder();
            //eg:"*Stri*" is a multi matching statement
            if (saveValue.length() > 1 && saveValue.startsWith("*") && saveValue.endsWith("*")) {
                //get saveValue
                String queryWords = saveValue.substring(1, saveValue.length() - 1);
                queryWords = QueryParser.escape(queryWords);
                for (String field : filterFields) {
                    String realVal = queryWords;
                    //matching the Analyzed type field
                    boolean isFieldAnalyzed = isFieldAnalyzed(field);
                    if (isFieldAnalyzed) {
                        realVal = queryWords.toLowerCase(Locale.ROOT);
                    }
                    Query parserQuery = parseQuery(field, analyzer, realVal);
                    subBuilder.add(parserQuery, BooleanClause.Occur.SHOULD);

                    Query wildcardQuery = wildcardQuery(field, '*' + realVal + '*');

                    subBuilder.add(wildcardQuery, BooleanClause.Occur.SHOULD);
                }
            } else {
                // The length check sends a lone "*" here, where escaping turns it into a literal
                // star rather than a wildcard.
                saveValue = QueryParser.escape(saveValue);
                for (String field : filterFields) {
                    String realVal = saveValue;

                    boolean isFieldAnalyzed = isFieldAnalyzed(field);
                    if (isFieldAnalyzed) {
                        realVal = saveValue.toLowerCase(Locale.ROOT);
                    }

                    Query parserQuery = parseQuery(field, analyzer, realVal);
                    subBuilder.add(parserQuery, BooleanClause.Occur.SHOULD);
                }
            }

            // An entry with an empty field list still adds its group as MUST, with no clauses
            // inside.
            BooleanQuery subQuery = subBuilder.build();
            mBuilder.add(subQuery, BooleanClause.Occur.MUST);
        }
        return mBuilder.build();
    }

    /**
     * Three levels: condition objects are ANDed, fields inside one object are ORed, and values of
     * one field are ORed. [{"type":["a","b"],"tag":["x"]}] becomes +((type:a type:b) (tag:x)), so
     * a document needs type a or b, or tag x.
     */
    private BooleanQuery buildFilterConditionQuery(
            Analyzer analyzer) throws ParseException {
        //build query with filterCondition
        BooleanQuery.Builder filterConditQBuilder = new BooleanQuery.Builder();
        for (final Map<String, List<String>> filterConditionMap : filterConditionList) {
            BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
            for (final Map.Entry<String, List<String>> entry : filterConditionMap.entrySet()) {
                String field = entry.getKey();
                BooleanQuery.Builder filterFQueryBuilder = new BooleanQuery.Builder();
                //check whether the field value needs lower-casing
                boolean isFieldAnalyzed = isFieldAnalyzed(field);
                List<String> filterValueList = entry.getValue();
                //accept the filterValue
                for (String saveValue : filterValueList) {
                    //eg:"*Stri*" is a multi matching statement
                    if (saveValue.length() > 1 && saveValue.startsWith("*") && saveValue.endsWith(
                            "*")) {
                        //get saveValue
                        String queryWords = saveValue.substring(1, saveValue.length() - 1);
                        queryWords = QueryParser.escape(queryWords);
                        String realVal = queryWords;
                        //matching the Analyzed type field
                        if (isFieldAnalyzed) {
                            realVal = queryWords.toLowerCase(Locale.ROOT);
                        }
                        //build wildCard
                        Query wildcardQuery = wildcardQuery(field, '*' + realVal + '*');
                        filterFQueryBuilder.add(wildcardQuery, BooleanClause.Occur.SHOULD);
                        //build Parser
                        Query parserQuery = parseQuery(field, analyzer, realVal);
                        filterFQueryBuilder.add(parserQuery, BooleanClause.Occur.SHOULD);
                    } else {
                        saveValue = QueryParser.escape(saveValue);
                        String realVal = saveValue;
                        //matching the Analyzed type field
                        if (isFieldAnalyzed) {
                            realVal = saveValue.toLowerCase(Locale.ROOT);
                        }
                        //build Parser
                        Query parserQuery = parseQuery(field, analyzer, realVal);
                        filterFQueryBuilder.add(parserQuery, BooleanClause.Occur.SHOULD);
                    }
                }

                filterBuilder.add(filterFQueryBuilder.build(), BooleanClause.Occur.SHOULD);
            }

            filterConditQBuilder.add(filterBuilder.build(), BooleanClause.Occur.MUST);
        }

        return filterConditQBuilder.build();
    }

    /**
     * Each rangeMap entry becomes a MUST range typed by its IndexForm, with inclusive ends and an
     * empty end replaced by the type's extreme. For an integer field age with ["18", ""] it gives
     * IntPoint age in [18, Integer.MAX_VALUE]. Fields without an IndexForm are skipped, so if all
     * are skipped the result has no clauses but buildQuery still adds it.
     */
    private BooleanQuery buildRangeQuery() {
        BooleanQuery.Builder mBuilder = new BooleanQuery.Builder();
        for (final Map.Entry<String, List<String>> entry : rangeMap.entrySet()) {
            String field = entry.getKey();
            String lowerStr = entry.getValue()
                    .get(0);
            String upperStr = entry.getValue()
                    .get(1);

            IndexForm indexForm = indexFormMap.get(field);
            if (indexForm == null) {
                continue;
            }

            String indexStatus = indexForm.getIndexType();
            try {
                Query query;
                long lowerLongValue;
                long upperLongValue;
                if ("long".equals(indexStatus)) {
                    lowerLongValue =
                            TextUtils.isEmpty(lowerStr) ? Long.MIN_VALUE : Long.parseLong(
                                    lowerStr);
                    upperLongValue =
                            TextUtils.isEmpty(upperStr) ? Long.MAX_VALUE : Long.parseLong(
                                    upperStr);
                    query = LongPoint.newRangeQuery(field, lowerLongValue, upperLongValue);
                    mBuilder.add(query, BooleanClause.Occur.MUST);
                } else if ("integer".equals(indexStatus)) {
                    int lowerIntValue =
                            TextUtils.isEmpty(lowerStr) ? Integer.MIN_VALUE : Integer.parseInt(
                                    lowerStr);
                    int upperIntValue =
                            TextUtils.isEmpty(upperStr) ? Integer.MAX_VALUE : Integer.parseInt(
                                    upperStr);
                    query = IntPoint.newRangeQuery(field, lowerIntValue, upperIntValue);
                    mBuilder.add(query, BooleanClause.Occur.MUST);
                } else if ("float".equals(indexStatus)) {
                    // -Float.MAX_VALUE is the lowest finite float; Float.MIN_VALUE would be the
                    // smallest positive one and would cut off negative values. The same holds for
                    // the double branch.
                    float lowerFloatValue =
                            TextUtils.isEmpty(lowerStr) ? -Float.MAX_VALUE : Float.parseFloat(
                                    lowerStr);
                    float upperFloatValue =
                            TextUtils.isEmpty(upperStr) ? Float.MAX_VALUE : Float.parseFloat(
                                    upperStr);
                    query = FloatPoint.newRangeQuery(field, lowerFloatValue, upperFloatValue);
                    mBuilder.add(query, BooleanClause.Occur.MUST);
                } else if ("double".equals(indexStatus)) {
                    double lowerDoubleValue =
                            TextUtils.isEmpty(lowerStr) ? -Double.MAX_VALUE : Double.parseDouble(
                                    lowerStr);
                    double upperDoubleValue =
                            TextUtils.isEmpty(upperStr) ? Double.MAX_VALUE : Double.parseDouble(
                                    upperStr);
                    query = DoublePoint.newRangeQuery(field, lowerDoubleValue,
                            upperDoubleValue);
                    mBuilder.add(query, BooleanClause.Occur.MUST);
                } else if ("sorted".equals(indexStatus) || "sortedNoAnalyzed".equals(indexStatus)) {
                    // For string ranges the raw strings are passed as they are, and an empty upper
                    // end is left open; with both ends inclusive, "a" to "c" matches "a" and "c".
                    query = TermRangeQuery.newStringRange(field, lowerStr, TextUtils.isEmpty(upperStr) ? null
                            : upperStr, true, true);
                    mBuilder.add(query, BooleanClause.Occur.MUST);
                } else {
                    // Types such as analyzed have no range form, so the entry is logged and adds
                    // no clause.
                    LogUtil.et(TAG, "invalid indexStatus: " + indexStatus);
                }
            } catch (NumberFormatException e) {
                // A bound such as "abc" drops only this field's range; the loop goes on with the
                // other entries.
                LogUtil.et(TAG, "parse to %s exception: %s", indexStatus, e.getMessage());
            }
        }

        return mBuilder.build();
    }

    /**
     * Get sort object by order
     *
     * @return sort object
     */
    Sort getSort() {
        // Builds sort keys in orderByMap order, so the first accepted orderBy field sorts first.
        // For {"time":"DESC","relevance":"ASC"} with time indexed as long, it gives time as LONG
        // reversed, then score. Fields without an IndexForm or with types other than sorted,
        // sortedNoAnalyzed, long and integer are logged and skipped.
        List<SortField> sortFieldList = new ArrayList<>(orderByMap.size());
        for (final Map.Entry<String, String> entry : orderByMap.entrySet()) {
            String field = entry.getKey();
            String orderFlag = entry.getValue();

            if ("relevance".equals(field)) {
                // Added before the order flag is read, so relevance always uses the score's own
                // order, whatever ASC or DESC was given.
                sortFieldList.add(SortField.FIELD_SCORE);
                continue;
            }

            IndexForm indexForm = indexFormMap.get(field);
            if (indexForm == null) {
                LogUtil.it(TAG, "order field " + field + " is not found in IndexForm List");
                continue;
            }

            String indexType = indexForm.getIndexType();
            // reverse true makes Lucene sort that field in descending order; ASC keeps the natural
            // ascending order.
            boolean isReversedOrder = orderFlag.equals("DESC");
            if ("sorted".equals(indexType) || "sortedNoAnalyzed".equals(
                    indexType)) {
                SortField sortField =
                        new SortField(field, SortField.Type.STRING, isReversedOrder);
                sortFieldList.add(sortField);
            } else if ("long".equals(indexType)) {
                SortField sortField = new SortField(field, SortField.Type.LONG, isReversedOrder);
                sortFieldList.add(sortField);
            } else if ("integer".equals(indexType)) {
                SortField sortField = new SortField(field, SortField.Type.INT, isReversedOrder);
                sortFieldList.add(sortField);
            } else {
                LogUtil.it(TAG, "IndexStatus of " + field + " does not support sort");
            }
        }

        if (sortFieldList.isEmpty()) {
            // The no-argument Sort orders by relevance score, which also covers an orderBy whose
            // fields were all skipped.
            return new Sort();
        }

        SortField[] sortFields = new SortField[sortFieldList.size()];
        return new Sort(sortFieldList.toArray(sortFields));
    }
}
