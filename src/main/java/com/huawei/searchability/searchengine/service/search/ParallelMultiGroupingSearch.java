/*
 * Does the same per-field, "|"-split document counting as searchAndGroupMultiFields, but through
 * CollectorManagers, so IndexSearcher can collect segment slices concurrently when it has an
 * executor. For each field, a GroupCollectorManager hands out a fresh collector per slice, and all
 * collectors of that manager add into one ConcurrentHashMap created for that field.
 * MultiCollectorManager bundles the managers so one search call covers every field and yields one
 * reduced collector per manager. The counts of each reduced collector are then cut to its top
 * groupLimit values.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.common.Recommendation;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollectorManager;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.grouping.GroupSelector;
import org.apache.lucene.search.grouping.TermGroupSelector;
import org.apache.lucene.util.BytesRef;

public class ParallelMultiGroupingSearch {
    private static final String TAG = "ParallelMultiGroupingSearch";

    /**
     * A separate copy of the caller's field names, kept in the same order, which the result blocks
     * follow.
     */
    private final List<String> groupFields;

    ParallelMultiGroupingSearch(List<String> groupFieldList) {
        groupFields = new ArrayList<>(groupFieldList.size());
        groupFields.addAll(groupFieldList);
    }

    /**
     * Group the matching documents by each field and return the most frequent values of each field.
     * Multithreading method
     *
     * @param searcher   lucene search object
     * @param query      search clause
     * @param extra      the extra query
     * @param groupLimit the limit of one field
     * @return grouping results of all fields
     * @throws IOException io exception
     */
    public List<Recommendation> parallelSearchAndGroupMultiFields(IndexSearcher searcher,
        Query query, String extra, int groupLimit) throws IOException {
        final int size = groupFields.size();

        List<GroupCollectorManager> groupCollectorManagers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String groupField = groupFields.get(i);
            // A fresh map per field per call, so counts never carry over between calls or mix
            // between fields.
            ConcurrentHashMap<String, Integer> groupDocNumMap = new ConcurrentHashMap<>();
            GroupCollectorManager collectorManager = new GroupCollectorManager(groupField,
                groupLimit, extra, groupDocNumMap);
            groupCollectorManagers.add(collectorManager);
        }

        // MultiCollectorManager asks each manager for a collector per slice, later calls each
        // manager's reduce, and returns the reduced results in manager order.
        MultiCollectorManager multiCollectorManager = new MultiCollectorManager(
        groupCollectorManagers.toArray(new GroupCollectorManager[size]));

        Object[] results = searcher.search(query, multiCollectorManager);
        List<GroupWithDocNumParallelCollector> allGroupCollectors = new ArrayList<>(results.length);
        // The instanceof check also drops a null that reduce returns when it received no
        // collectors.
        for (Object result : results) {
            if (result instanceof GroupWithDocNumParallelCollector) {
                allGroupCollectors.add((GroupWithDocNumParallelCollector) result);
            }
        }

        List<Recommendation> allFieldsRecommendationList = new ArrayList<>();
        for (GroupWithDocNumParallelCollector collector : allGroupCollectors) {
            // Each collector reads its field's shared map, so one collector per field yields that
            // field's complete counts.
            allFieldsRecommendationList.addAll(collector.dumpTopNToRecommendationList());
        }
        return allFieldsRecommendationList;
    }

    /**
     * Creates per-slice collectors for one field, all writing into the single map passed in.
     */
    private static class GroupCollectorManager implements CollectorManager<GroupWithDocNumParallelCollector,
            GroupWithDocNumParallelCollector> {
        private String groupField;
        private int groupLimit;
        private String extraQuery;
        private ConcurrentHashMap<String, Integer> groupDocNumMap;

        private GroupCollectorManager(String groupField, int groupLimit, String extraQuery,
                ConcurrentHashMap<String, Integer> groupDocNumMap) {
            this.groupField = groupField;
            this.groupLimit = groupLimit;
            this.extraQuery = extraQuery;
            this.groupDocNumMap = groupDocNumMap;
        }

        @Override
        public GroupWithDocNumParallelCollector newCollector() throws IOException {
            // Each collector gets its own TermGroupSelector because a selector holds the segment
            // set by setNextReader, which differs between slices running at the same time; only
            // the count map is shared.
            return new GroupWithDocNumParallelCollector(new TermGroupSelector(groupField), groupField, groupLimit,
                    extraQuery, groupDocNumMap);
        }

        @Override
        public GroupWithDocNumParallelCollector reduce(Collection<GroupWithDocNumParallelCollector> collectors)
                throws IOException {
            // all collectors of one manager share the same count map, so the first one holds the whole result
            GroupWithDocNumParallelCollector groupWithDocNumParallelCollector = null;
            for (GroupWithDocNumParallelCollector collector : collectors) {
                groupWithDocNumParallelCollector = collector;
                break;
            }
            return groupWithDocNumParallelCollector;
        }
    }

    private static class GroupWithDocNumParallelCollector extends SimpleCollector {
        private static final String ONE_FIELD_MULTI_VALUE_SEPARATOR = "\\|";
        private static final int DEFAULT_TOP_N = 10;

        private final boolean isSearchKeyWordsAutoCompletion;
        private final String extraQueryText;
        private final GroupSelector<BytesRef> groupSelector;
        private final String groupField;
        private final int groupLimit;
        /**
         * Shared with every other collector of the same manager; ConcurrentHashMap.merge updates a
         * key atomically, so increments from different slices are not lost.
         */
        private ConcurrentHashMap<String, Integer> groupDocNumMap;

        GroupWithDocNumParallelCollector(GroupSelector<BytesRef> groupSelector, String groupField, int groupLimit,
                String extraQueryText, ConcurrentHashMap<String, Integer> groupDocNumMap) {
            this.groupSelector = groupSelector;
            this.groupField = groupField;
            this.groupLimit = groupLimit;
            isSearchKeyWordsAutoCompletion = extraQueryText != null;
            // Lowercased once with Locale.ROOT to match the lowercased values in
            // splitIntoSingleValuesAndFilter.
            this.extraQueryText = extraQueryText != null ? extraQueryText.toLowerCase(Locale.ROOT) : null;
            this.groupDocNumMap = groupDocNumMap;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            // empty
        }

        @Override
        protected void doSetNextReader(LeafReaderContext context) throws IOException {
            groupSelector.setNextReader(context);
        }

        @Override
        public void collect(int doc) throws IOException {
            groupSelector.advanceTo(doc);
            // Null means the document has no value for this field, and it is not counted.
            BytesRef currentValue = groupSelector.currentValue();
            if (currentValue == null) {
                return;
            }
            final List<String> currentSeparatedValueList = splitIntoSingleValuesAndFilter(currentValue);
            for (String currentSeparatedValue : currentSeparatedValueList) {
                groupDocNumMap.merge(currentSeparatedValue, 1, Integer::sum);
            }
        }

        @Override
        public boolean needsScores() {
            return false;
        }

        /**
         * dump the topN to recommendation list, as result recommendation.
         *
         * @return the recommendation list
         */
        List<Recommendation> dumpTopNToRecommendationList() {
            List<Recommendation> recommendations = new ArrayList<>();
            // The search has finished when this runs, so the shared map holds the final counts
            // from all slices.
            for (Map.Entry<String, Integer> entry : groupDocNumMap.entrySet()) {
                final String suggestWord = entry.getKey();
                recommendations.add(new Recommendation(groupField, suggestWord, null, entry.getValue()));
            }
            LogUtil.it(TAG, "groupField: " + groupField + ", total count: "
                    + recommendations.size());
            // Same top-N rule as the sequential collector: the groups are sorted by count
            // descending and cut to groupLimit.
            if (recommendations.isEmpty()) {
                return recommendations;
            }

            Collections.sort(recommendations, (o1, o2) -> Long.compare(o2.getCount(), o1.getCount()));
            // Example: 12 groups with groupLimit 5 keep the five highest counts; a groupLimit of 0
            // or below gives an empty list.
            final int limit = groupLimit < recommendations.size() ? groupLimit : recommendations.size();
            List<Recommendation> topRecommendations = new ArrayList<>();
            for (int i = 0; i < limit; ++i) {
                topRecommendations.add(recommendations.get(i));
            }
            return topRecommendations;
        }

        /**
         * Split one value which represents multi single values into single value list, filter empty item.
         *
         * @param multiValues one field value holding several single values joined by the separator
         * @return one field single values list
         */
        private List<String> splitIntoSingleValuesAndFilter(BytesRef multiValues) {
            final String multiValuesString = multiValues.utf8ToString();
            // The bar is escaped because split takes a regular expression; empty pieces are
            // skipped below.
            final String[] valueArray = multiValuesString.split(ONE_FIELD_MULTI_VALUE_SEPARATOR);
            List<String> result = new ArrayList<>();
            for (String value : valueArray) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (!isSearchKeyWordsAutoCompletion) {
                    result.add(value);
                } else {
                    // Example: extra "SH" is stored as "sh" and keeps "Shoes" but not "Boots".
                    if (value.toLowerCase(Locale.ROOT).contains(extraQueryText)) {
                        result.add(value);
                    }
                }
            }
            return result;
        }
    }
}
