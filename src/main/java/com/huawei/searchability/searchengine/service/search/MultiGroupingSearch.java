/*
 * Counts how many matching documents fall into each value of one or more indexed fields and turns
 * those counts into Recommendation lists. The constructor creates one TermGroupSelector per field.
 * Each search method wraps those selectors in per-field SimpleCollector subclasses, runs one
 * searcher.search pass over them, and then asks each collector for its result. Stored values are
 * treated as several values joined by "|" and counted one by one, except in the timeline path,
 * which counts the whole values of the first field only. Collectors keep counts in their own maps,
 * so results can only be read after the search has returned.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.Recommendation;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.grouping.GroupSelector;
import org.apache.lucene.search.grouping.TermGroupSelector;
import org.apache.lucene.util.BytesRef;

public class MultiGroupingSearch {
    private static final String TAG = "MultiGroupingSearch";

    /**
     * Field names in constructor order; searchAndGroupMultiFields emits its per-field blocks in
     * this order, and groupByTimeline uses only the first entry.
     */
    private final List<String> groupFields = new ArrayList<>();
    /**
     * One selector per field, created once here and reused by every search call on this instance;
     * each collector rebinds it to the current segment through setNextReader before reading
     * values.
     */
    private final Map<String, GroupSelector<BytesRef>> groupSelectorMap = new HashMap<>();

    MultiGroupingSearch(List<String> groupFieldList) {
        for (String groupField : groupFieldList) {
            groupFields.add(groupField);
            groupSelectorMap.put(groupField, new TermGroupSelector(groupField));
        }
    }

    /**
     * return grouping result of list for all group fields
     *
     * @param searcher the searcher of query
     * @param query the query
     * @param extra the extra query
     * @param groupLimit the limit of one field
     * @return the list of fields result
     * @throws IOException IOException
     */
    public List<Recommendation> searchAndGroupMultiFields(IndexSearcher searcher, Query query, String extra,
            int groupLimit) throws IOException {
        // One counting collector per field, all given the same extra filter text and the same
        // groupLimit.
        List<AllGroupsWithGroupDocNumCollector> allGroupFieldsCollectors = new ArrayList<>();
        for (String groupField : groupFields) {
            GroupSelector<BytesRef> groupSelector = groupSelectorMap.get(groupField);
            AllGroupsWithGroupDocNumCollector allGroupsCollector = new AllGroupsWithGroupDocNumCollector(groupSelector,
                groupField, extra, groupLimit);
            allGroupFieldsCollectors.add(allGroupsCollector);
        }
        // MultiCollector feeds every matched document to each field collector in a single pass
        // over the index instead of one search per field; a null wrap result returns an empty list
        // without searching.
        Collector allWrappedCollectors = MultiCollector.wrap(allGroupFieldsCollectors);
        if (allWrappedCollectors == null) {
            return Collections.emptyList();
        }
        searcher.search(query, allWrappedCollectors);
        List<Recommendation> allFieldsRecommendationList = new ArrayList<>();
        // Per-field top lists are appended one after another, so the result is grouped by field in
        // groupFields order, each block sorted by count descending.
        for (AllGroupsWithGroupDocNumCollector collector : allGroupFieldsCollectors) {
            allFieldsRecommendationList.addAll(collector.dumpTopNToRecommendationList());
        }
        return allFieldsRecommendationList;
    }

    /**
     * Counts matched documents per single "|"-separated value of one field, optionally keeping
     * only values that contain the extra text; counting happens in collect during the search, and
     * dumpTopNToRecommendationList reads the result afterwards.
     */
    private static class AllGroupsWithGroupDocNumCollector extends SimpleCollector {
        private static final String ONE_FIELD_MULTI_VALUE_SEPARATOR = "\\|";
        private static final int DEFAULT_TOP_N = 10;
        /**
         * True when extra text was given; then only values containing that text, ignoring case,
         * are counted.
         */
        private final boolean isSearchKeyWordsAutoCompletion;
        private final String extraQueryText;
        private final int groupLimit;

        private final GroupSelector<BytesRef> groupSelector;
        private final String groupField;
        /**
         * Matched-document count per single value; a document whose field holds the same value
         * twice, as in "a|a", adds two to that value.
         */
        private final Map<String, Integer> groupDocNum = new HashMap<>();

        AllGroupsWithGroupDocNumCollector(GroupSelector<BytesRef> groupSelector, String groupField, String extraQueryText,
                int groupLimit) {
            this.groupSelector = groupSelector;
            this.groupField = groupField;
            isSearchKeyWordsAutoCompletion = extraQueryText != null;
            // Lowercased once with Locale.ROOT so that each value check compares two lowercased
            // strings without depending on the default locale.
            this.extraQueryText = extraQueryText != null ? extraQueryText.toLowerCase(Locale.ROOT) : null;
            this.groupLimit = groupLimit;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            // empty
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            // Binds the selector to the new segment; collect relies on this having run first,
            // since advanceTo reads the current segment's values.
            groupSelector.setNextReader(context);
        }

        @Override
        public void collect(int doc) throws IOException {
            // advanceTo positions the selector on this segment-local document; a null currentValue
            // means there is no group value, and the document adds nothing.
            groupSelector.advanceTo(doc);
            BytesRef currentValue = groupSelector.currentValue();
            if (currentValue == null) {
                return;
            }
            // Example: a stored value "Red||blue" yields Red and blue, and each of their counts
            // goes up by one.
            List<String> currentSeparatedValueList = splitIntoSingleValuesAndFilter(currentValue);
            for (String currentSeparatedValue : currentSeparatedValueList) {
                groupDocNum.merge(currentSeparatedValue, 1, Integer::sum);
            }
        }

        @Override
        public boolean needsScores() {
            // Scores are never read, so Lucene need not compute them for this collector.
            return false;
        }

        /**
         * dump the topN to recommendation list, as result recommendation.
         *
         * @return the recommendation list
         */
        public List<Recommendation> dumpTopNToRecommendationList() {
            List<Recommendation> recommendationList = new ArrayList<>();
            // Every counted value becomes a Recommendation carrying its count and no documents.
            for (Map.Entry<String, Integer> entry : groupDocNum.entrySet()) {
                String suggestWord = entry.getKey();
                recommendationList.add(new Recommendation(groupField, suggestWord, null, entry.getValue()));
            }
            LogUtil.it(TAG, "groupSearch groupField: " + groupField + ", total group: " + recommendationList.size());
            if (recommendationList.isEmpty()) {
                return recommendationList;
            }

            // The groups are sorted by document count descending and then cut to groupLimit. With
            // 25 groups and groupLimit 5, the first 5 are kept. A groupLimit of 0 or below gives an
            // empty list.
            Collections.sort(recommendationList, (o1, o2) -> Long.compare(o2.getCount(), o1.getCount()));
            // Equal counts keep HashMap iteration order, which is not defined, so which tied
            // groups survive the cut is not fixed.
            int limit = groupLimit < recommendationList.size() ? groupLimit : recommendationList.size();
            List<Recommendation> topRecommendationList = new ArrayList<>(limit);
            for (int i = 0; i < limit; i++) {
                topRecommendationList.add(recommendationList.get(i));
            }
            return topRecommendationList;
        }

        /**
         * split one value which represents multi single values into single value list, filter empty item.
         *
         * @param multiValues one field value holding several single values joined by the separator
         * @return one field single values list
         */
        private List<String> splitIntoSingleValuesAndFilter(BytesRef multiValues) {
            String multiValuesString = multiValues.utf8ToString();
            // split takes a regular expression, hence the escaped bar; split drops trailing empty
            // pieces, and the check below drops inner ones.
            String[] valueArray = multiValuesString.split(ONE_FIELD_MULTI_VALUE_SEPARATOR);
            List<String> result = new ArrayList<>();
            for (String value : valueArray) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (!isSearchKeyWordsAutoCompletion) {
                    result.add(value);
                } else {
                    // Example: extra text "bl" keeps "Blue" and drops "Red", because both sides
                    // are compared in lowercase.
                    if (value.toLowerCase(Locale.ROOT).contains(extraQueryText)) {
                        result.add(value);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Generate timeline based on grouping.
     *
     * @param searcher index searcher
     * @param query search condition
     * @return timeline data
     * @throws IOException io exception
     */
    public List<Recommendation> groupByTimeline(IndexSearcher searcher, Query query) throws IOException {
        // Needs at least one configured field; with an empty list, get(0) throws
        // IndexOutOfBoundsException.
        String groupField = groupFields.get(0);
        GroupSelector<BytesRef> groupSelector = groupSelectorMap.get(groupField);
        TimelineCollector collector = new TimelineCollector(groupSelector, groupField);
        searcher.search(query, collector);
        return collector.dumpTopNToRecommendationList();
    }

    /**
     * Counts matched documents per whole value of one field, without splitting on "|" and without
     * any text filter.
     */
    private static class TimelineCollector extends SimpleCollector {
        private final GroupSelector<BytesRef> groupSelector;
        private final String groupField;
        private final Map<String, Integer> groupNumMap = new HashMap<>();

        /**
         * Instantiates a new Timeline collector.
         *
         * @param groupSelector the association between field and value.
         * @param groupField the alias of result key
         */
        public TimelineCollector(GroupSelector<BytesRef> groupSelector, String groupField) {
            this.groupSelector = groupSelector;
            this.groupField = groupField;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            groupSelector.setNextReader(context);
        }

        @Override
        public void collect(int doc) throws IOException {
            groupSelector.advanceTo(doc);
            BytesRef currentValue = groupSelector.currentValue();
            if (currentValue == null) {
                return;
            }
            String value = currentValue.utf8ToString();
            // Empty values are counted here too and are only dropped when the result is dumped.
            groupNumMap.merge(value, 1, Integer::sum);
        }

        @Override
        public boolean needsScores() {
            return false;
        }

        /**
         * dump all non-empty groups to recommendation list, sorted by value in descending order.
         *
         * @return timeline result
         */
        public List<Recommendation> dumpTopNToRecommendationList() {
            List<Recommendation> recommendationList = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : groupNumMap.entrySet()) {
                String suggestWord = entry.getKey();
                int count = entry.getValue();
                // Empty values are left out, so the result can be one shorter than the number of
                // counted groups.
                if (!TextUtils.isEmpty(suggestWord)) {
                    recommendationList.add(new Recommendation(groupField, suggestWord, null, count));
                }
            }
            LogUtil.it(TAG, "groupTimeline field: " + groupField + ", total group: " + recommendationList.size());
            // Ordered by getValue descending with no limit, so every non-empty group is returned;
            // counts do not affect the order.
            Collections.sort(recommendationList, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
            return recommendationList;
        }
    }

    /**
     * group by multiple fields while the group keeps one document.
     *
     * @param searcher the information of lucene index searcher
     * @param query the condition which need searching
     * @param groupLimit the limit number of group
     * @return the group result
     * @throws IOException IOException
     */
    public Map<String, List<Recommendation>> groupMultiFieldsWithOneDoc(IndexSearcher searcher,
            Query query, int groupLimit) throws IOException {
        // One collector per field; each counts groups and also remembers one document per group.
        List<AllGroupsWithOneDocCollector> allCollectors = new ArrayList<>(groupFields.size());
        for (String groupField : groupFields) {
            GroupSelector<BytesRef> groupSelector = groupSelectorMap.get(groupField);
            AllGroupsWithOneDocCollector collector = new AllGroupsWithOneDocCollector(groupSelector, groupField,
                groupLimit);
            allCollectors.add(collector);
        }
        // Single pass for all fields; a null wrap result gives an empty map without searching.
        Collector allWrappedCollector = MultiCollector.wrap(allCollectors);
        if (allWrappedCollector == null) {
            return new HashMap<>(0);
        }
        searcher.search(query, allWrappedCollector);

        // Keyed by field name; a field listed twice ends up with one entry, holding the later
        // collector's result.
        Map<String, List<Recommendation>> coverData = new HashMap<>(allCollectors.size());
        for (AllGroupsWithOneDocCollector collector : allCollectors) {
            String groupField = collector.getGroupField();
            // Cover documents come back in count-descending order, up to groupLimit entries, and
            // the list built below keeps that order.
            LinkedHashMap<String, Document> coverDocuments = collector.getCoverData(searcher);
            List<Recommendation> coverRecommendations = new ArrayList<>(coverDocuments.size());
            for (Map.Entry<String, Document> entry : coverDocuments.entrySet()) {
                String key = entry.getKey();
                // Each group's stored document is converted by PublicSearchHelper.transform and
                // wrapped in a one-element list, paired with the group's full document count from
                // the collector.
                IndexData indexData = PublicSearchHelper.transform(entry.getValue());
                List<IndexData> indexDataList = new ArrayList<>(1);
                indexDataList.add(indexData);
                coverRecommendations.add(new Recommendation(groupField, key, indexDataList,
                    collector.getNumOfGroup(key)));
            }
            coverData.put(groupField, coverRecommendations);
        }

        return coverData;
    }

    /**
     * Counts matched documents per single "|"-separated value like the doc-count collector but
     * without text filtering, and also records one matched document id per value so a
     * representative document can be loaded after the search.
     */
    private static class AllGroupsWithOneDocCollector extends SimpleCollector {
        private static final String TAG = "AllGroupsWithOneDocCollector";
        private static final String ONE_FIELD_MULTI_VALUE_SEPARATOR_SPLIT = "\\|";

        private final int groupLimit;
        private final GroupSelector<BytesRef> groupSelector;

        private final String groupField;
        private final Map<String, Integer> groupDocNum = new HashMap<>();
        /**
         * Global document id per value; each later match overwrites it, so the kept document is
         * the last one collected for that group.
         */
        private final Map<String, Integer> docIds = new HashMap<>();
        /**
         * Start of the current segment in the top-level doc id space, set in doSetNextReader and
         * added to segment-local ids in collect.
         */
        private int docBase;

        AllGroupsWithOneDocCollector(GroupSelector<BytesRef> groupSelector, String groupField, int groupLimit) {
            this.groupSelector = groupSelector;
            this.groupField = groupField;
            this.groupLimit = groupLimit;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            // empty
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            groupSelector.setNextReader(context);
            this.docBase = context.docBase;
        }

        @Override
        public void collect(int doc) throws IOException {
            groupSelector.advanceTo(doc);
            BytesRef currentValue = groupSelector.currentValue();
            if (currentValue == null) {
                return;
            }
            List<String> currentSeparatedValueList = splitIntoSingleValuesAndFilter(currentValue);
            for (String currentSeparatedValue : currentSeparatedValueList) {
                groupDocNum.merge(currentSeparatedValue, 1, Integer::sum);
                // Example: docBase 1000 and local doc 5 store 1005, the top-level id that
                // IndexSearcher.doc expects.
                docIds.put(currentSeparatedValue, docBase + doc);
            }
        }

        @Override
        public boolean needsScores() {
            return false;
        }

        public String getGroupField() {
            return groupField;
        }

        public int getGroupCount() {
            return groupDocNum.size();
        }

        public int getNumOfGroup(String group) {
            // Values that were never counted give 0 instead of unboxing a null Integer.
            Integer num = groupDocNum.get(group);
            if (num == null) {
                return 0;
            }
            return num;
        }

        public LinkedHashMap<String, Document> getCoverData(IndexSearcher indexSearcher) {
            LogUtil.it(TAG, "getCoverData groupField: " + groupField + ", total group: " + groupDocNum.size());

            List<Map.Entry<String, Integer>> list = new ArrayList<>(groupDocNum.entrySet());
            Collections.sort(list, (o1, o2) -> Integer.compare(o2.getValue(), o1.getValue()));
            // At most groupLimit groups, fewer when fewer exist; a groupLimit of 0 or below gives
            // an empty map.
            int limit = list.size() < groupLimit ? list.size() : groupLimit;
            // LinkedHashMap keeps the count-descending insertion order for the caller.
            LinkedHashMap<String, Document> coverData = new LinkedHashMap<>(limit);
            for (int i = 0; i < limit; i++) {
                String suggestWord = list.get(i).getKey();
                // Every key of groupDocNum was also put into docIds in collect, so this lookup
                // finds an id.
                int docId = docIds.get(suggestWord);
                try {
                    // A read failure is logged and that group is skipped, so the map can hold
                    // fewer than limit entries.
                    final Document document = indexSearcher.doc(docId);
                    coverData.put(suggestWord, document);
                } catch (IOException e) {
                    LogUtil.et(TAG, "read a document has IOException: " + e.getMessage());
                }
            }
            return coverData;
        }

        /**
         * split one value which represents multi single values into single value list without empty item.
         *
         * @param multiValues one field value holding several single values joined by the separator
         * @return one field single values list
         */
        private List<String> splitIntoSingleValuesAndFilter(BytesRef multiValues) {
            String multiValuesString = multiValues.utf8ToString();
            String[] valueArray = multiValuesString.split(ONE_FIELD_MULTI_VALUE_SEPARATOR_SPLIT);
            List<String> result = new ArrayList<>();
            for (String value : valueArray) {
                // Unlike the doc-count collector, no extra-text filter applies here; only empty
                // pieces are dropped.
                if (!TextUtils.isEmpty(value)) {
                    result.add(value);
                }
            }
            return result;
        }
    }
}
