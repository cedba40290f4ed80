/*
 * Checks SearchSession against a shared twelve-item index opened once for the class. The tests
 * cover hit counts and pages from JSON queries, sorting, filters, ranges and device ids, argument
 * checks, group counts and keyword recommendations. setUp stores the forms, inserts the items and
 * begins a session through SearchManager, and tearDown ends it. Tests that need their own data
 * build a separate package with beginSearch and end its session in finally. One test adds and then
 * deletes an extra item so the shared index is back to twelve when it finishes.
 */
package com.huawei.searchability.searchengine.service.search;

import static com.huawei.searchability.TestIndexes.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.searchability.TestIndexes;
import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.common.Recommendation;
import com.huawei.searchability.searchengine.manager.indexmanager.PublicIndexManager;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.service.GroupData;
import com.huawei.searchability.service.SearchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchSessionTest {
    private static final String PKG = "libSearch";

    /**
     * Query 照片 on name, without its closing brace. Every name ends in 照片, so it matches all twelve
     * items; the other constants and tests append their own keys and the final brace.
     */
    private static final String MATCH_ALL = "{\"query\":{\"照片\":[\"name\"]}";

    private static final String ALL = MATCH_ALL + "}";

    /**
     * Sizes are i * 10, so ascending size orders the items i0 to i11.
     */
    private static final String BY_SIZE = MATCH_ALL + ",\"orderBy\":{\"size\":\"ASC\"}}";

    private static SearchSession session;

    /**
     * A fresh list on each call: id key, name and tag searched, kind sortable, size long, rank
     * integer, device unanalyzed.
     */
    private static List<IndexForm> forms() {
        return TestIndexes.forms(new IndexForm("name", false, "analyzed", true, true),
                new IndexForm("tag", false, "sorted", true, true),
                new IndexForm("kind", false, "sortedNoAnalyzed", true, false),
                new IndexForm("size", false, "long", true, false),
                new IndexForm("rank", false, "integer", true, false),
                new IndexForm("device", false, "noAnalyzed", true, false));
    }

    /**
     * Twelve items i0 to i11: even ones are about 北京, odd ones about 上海; i8 to i11 are images.
     */
    @BeforeClass
    public static void setUp() {
        TestIndexes.clean(PKG);
        IndexFormManager.setIndexForms(PKG, 1, forms());
        // Tags cycle by i % 3: i0, i3, i6 and i9 get 旅行|北京; i1, i4, i7 and i10 get 北京|美食; the rest
        // get 上海.
        String[] tags = {"旅行|北京", "北京|美食", "上海"};
        List<IndexData> items = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // kind is doc for i0 to i7 and img for i8 to i11; device is d0 for even i and d1 for
            // odd i.
            items.add(item("id", "i" + i, "name", i % 2 == 0 ? "北京风景照片" : "上海新闻照片", "tag", tags[i % 3],
                    "kind", i < 8 ? "doc" : "img", "size", (long) i * 10, "rank", i, "device", "d" + i % 2));
        }
        insert(items);
        // One session serves every test and is ended in tearDown.
        session = SearchManager.getInstance().beginSearch("g1", PKG);
    }

    private static void insert(List<IndexData> items) {
        assertTrue(new PublicIndexManager().insert(new IndexInfo("g1", PKG), items, forms()).isEmpty());
    }

    @AfterClass
    public static void tearDown() {
        SearchManager.getInstance().endSearch("g1", PKG, session);
    }

    private static List<String> ids(List<IndexData> hits) {
        List<String> ids = new ArrayList<>();
        for (IndexData hit : hits) {
            ids.add(hit.getAsString("id"));
        }
        return ids;
    }

    private static List<String> ids(String query) {
        // Asks for 20 hits from the start, more than the twelve items, so the full ordered list
        // comes back.
        return ids(session.search(query, 0, 20));
    }

    @Test
    public void countAndSearchFromJson() {
        assertEquals(12, session.getSearchHitCount(ALL));
        // The six even names hold 北京.
        assertEquals(6, session.getSearchHitCount("{\"query\":{\"北京\":[\"name\"]}}"));
        // With no field list the form's search fields are used: odd names, or tags i2 and i8.
        assertEquals(8, session.getSearchHitCount("{\"query\":{\"上海\":[]}}"));
        // The first two by size are i0 (0) and i1 (10); stored numbers come back as strings.
        List<IndexData> hits = session.search(BY_SIZE, 0, 2);
        assertEquals(Arrays.asList("i0", "i1"), ids(hits));
        assertEquals("北京风景照片", hits.get(0).getAsString("name"));
        assertEquals("0", hits.get(0).getAsString("size"));
    }

    @Test
    public void pagesFromTheCacheAndPastItAgreeWithAFreshSearch() {
        List<String> all = ids(BY_SIZE);
        assertEquals(12, all.size());
        // Pages must equal slices of the full list: start 3 with count 4 gives positions 3 to 6;
        // start 10 with count 5 runs past the end and gets the last two; start 12 gets none.
        assertEquals(all.subList(3, 7), ids(session.search(BY_SIZE, 3, 4)));
        assertEquals(all.subList(10, 12), ids(session.search(BY_SIZE, 10, 5)));
        assertTrue(session.search(BY_SIZE, 12, 5).isEmpty());

        // A changed index drops the cached page.
        insert(Collections.singletonList(item("id", "new", "name", "照片", "size", -5L)));
        try {
            // Size -5 sorts before i0's 0, so new leads once the session sees the insert.
            assertEquals(Arrays.asList("new", "i0"), ids(session.search(BY_SIZE, 0, 2)));
        } finally {
            // Deleted in finally so later tests see twelve items again; the next check confirms
            // the old order is back.
            new PublicIndexManager().delete(new IndexInfo("g1", PKG),
                    Collections.singletonList(item("id", "new")), forms());
        }
        assertEquals(all, ids(BY_SIZE));
    }

    @Test
    public void orderByAscendingAndDescending() {
        // The highest rank, 11, comes first.
        assertEquals("i11", ids(MATCH_ALL + ",\"orderBy\":{\"rank\":\"DESC\"}}").get(0));
        assertEquals(Arrays.asList("i7", "i6"),
                ids(MATCH_ALL + ",\"orderBy\":{\"kind\":\"ASC\",\"size\":\"DESC\"}}").subList(0, 2));
        assertEquals(Arrays.asList("i8", "i9"),
                ids(MATCH_ALL + ",\"orderBy\":{\"kind\":\"DESC\",\"size\":\"ASC\"}}").subList(0, 2));
    }

    @Test
    public void filtersRangesAndDeviceIdsNarrowTheHits() {
        // Filter 北京 keeps the six even items; the wildcard *风* matches the same six 风景 names.
        assertEquals(6, session.getSearchHitCount(MATCH_ALL + ",\"filter\":{\"北京\":[\"name\"]}}"));
        assertEquals(6, session.getSearchHitCount(MATCH_ALL + ",\"filter\":{\"*风*\":[\"name\"]}}"));
        // Separate conditions must all hold: img (i8 to i11) and device d0 or d1 (every item)
        // gives 4. One condition holding kind img and device d0 gives 4 + 6 − 2 shared (i8, i10) =
        // 8.
        assertEquals(4, session.getSearchHitCount(MATCH_ALL + ",\"filterCondition\":[{\"kind\":[\"img\"]},"
                + "{\"device\":[\"d0\",\"d1\"]}]}"));
        // Inside one condition any field may match.
        assertEquals(8, session.getSearchHitCount(MATCH_ALL + ",\"filterCondition\":[{\"kind\":[\"img\"],"
                + "\"device\":[\"d0\"]}]}"));
        // Sizes 20 to 50 cover i2 to i5, four items, so both ends are inclusive.
        assertEquals(4, session.getSearchHitCount(MATCH_ALL + ",\"size\":{\"lower\":\"20\",\"upper\":\"50\"}}"));
        // An empty lower end leaves the range open below: rank up to 2 gives i0, i1 and i2.
        assertEquals(3, session.getSearchHitCount(MATCH_ALL + ",\"rank\":{\"lower\":\"\",\"upper\":\"2\"}}"));
        // Device d1 is the six odd items.
        assertEquals(6, session.getSearchHitCount(MATCH_ALL + ",\"deviceIdList\":{\"device\":[\"d1\"]}}"));
        // A group or value that is not of its expected shape is skipped, and a missing or empty
        // range end is left open.
        assertEquals(6, session.getSearchHitCount(MATCH_ALL + ",\"filterCondition\":[\"img\",{\"kind\":\"img\"},"
                + "{\"device\":[\"d0\"]}]}"));
        // The previous check kept only the d0 condition (6). Here the device value is a string,
        // not a list, so the whole deviceIdList is skipped and all twelve remain.
        assertEquals(12, session.getSearchHitCount(MATCH_ALL + ",\"deviceIdList\":{\"device\":\"d1\"}}"));
        // Only a lower end: rank 9 and up gives i9, i10 and i11.
        assertEquals(3, session.getSearchHitCount(MATCH_ALL + ",\"rank\":{\"lower\":\"9\"}}"));
        // Ranges also apply to sortable text: from img with an open upper end keeps the four img
        // items and drops doc.
        assertEquals(4, session.getSearchHitCount(MATCH_ALL + ",\"kind\":{\"lower\":\"img\",\"upper\":\"\"}}"));
    }

    @Test
    public void invalidArgumentsGiveEmptyResults() {
        // Empty text or JSON that is not an object counts 0.
        assertEquals(0, session.getSearchHitCount(""));
        assertEquals(0, session.getSearchHitCount("[1]"));
        // A null query, a negative start, a zero count and a count of 10001 each give an empty
        // list.
        assertTrue(session.search(null, 0, 5).isEmpty());
        assertTrue(session.search(ALL, -1, 5).isEmpty());
        assertTrue(session.search(ALL, 0, 0).isEmpty());
        assertTrue(session.search(ALL, 0, 10001).isEmpty());
        // Group search returns null, not an empty list, for a null field, a zero limit or bad
        // JSON; the recommendation form also returns null for a zero limit.
        assertNull(session.groupSearch(ALL, null, 5));
        assertNull(session.groupSearch(ALL, "kind", 0));
        assertNull(session.groupSearch("{bad", "kind", 5));
        assertNull(session.groupSearch(ALL, 0));
    }

    @Test
    public void groupSearchCountsHitsPerGroup() {
        // Two kinds: doc with 8 hits and img with 4. Each group lists only 3 items, the limit,
        // while getTotalHit counts them all.
        List<GroupData> groups = session.groupSearch(ALL, "kind", 3);
        assertEquals(2, groups.size());
        for (GroupData group : groups) {
            assertEquals("doc".equals(group.getGroupName()) ? 8 : 4, group.getTotalHit());
            assertEquals(3, group.getIndexDataList().size());
        }
    }

    @Test
    public void recommendationsCountPipeJoinedValuesHoldingTheKeyword() {
        // Searches 北 on name and tag. With tag named as the group field, or with no list and tag
        // taken from the forms, pipe-joined values are split, and only 北京 holds 北. It appears in
        // eight tags: i0, i1, i3, i4, i6, i7, i9 and i10.
        String query = "{\"query\":{\"北\":[\"name\",\"tag\"]}";
        for (String json : Arrays.asList(query + ",\"groupFieldList\":[\"tag\"]}", query + "}")) {
            List<Recommendation> recommendations = session.groupSearch(json, 5);
            assertEquals(1, recommendations.size());
            assertEquals("tag", recommendations.get(0).getField());
            assertEquals("北京", recommendations.get(0).getValue());
            assertEquals(8, recommendations.get(0).getCount());
        }
        // No tag value holds 照片, so there are no recommendations.
        List<Recommendation> all = session.groupSearch("{\"query\":{\"照片\":[\"name\"]},\"groupFieldList\":[\"tag\"]}", 5);
        assertEquals(0, all.size());

        // 北京 is in all three tags, 北海 in two and 北方 in one, so a limit of 2 keeps 北京, then 北海.
        String[] tags = {"北京", "北京|北海", "北京|北海|北方"};
        List<IndexData> items = new ArrayList<>();
        for (int i = 0; i < tags.length; i++) {
            items.add(item("id", "r" + i, "name", "北京照片", "tag", tags[i]));
        }
        SearchSession ranked = beginSearch("libRanked", items);
        try {
            // The groups with the most documents come first, cut to the limit.
            List<Recommendation> top = ranked.groupSearch(query + ",\"groupFieldList\":[\"tag\"]}", 2);
            assertEquals(2, top.size());
            assertEquals("北京", top.get(0).getValue());
            assertEquals("北海", top.get(1).getValue());
        } finally {
            SearchManager.getInstance().endSearch("g1", "libRanked", ranked);
        }
    }

    /**
     * Gives a test its own package: clears it, stores the forms, inserts the items and opens a
     * session that the caller must end.
     */
    private static SearchSession beginSearch(String pkg, List<IndexData> items) {
        TestIndexes.clean(pkg);
        IndexFormManager.setIndexForms(pkg, 1, forms());
        assertTrue(new PublicIndexManager().insert(new IndexInfo("g1", pkg), items, forms()).isEmpty());
        return SearchManager.getInstance().beginSearch("g1", pkg);
    }

    @Test
    public void aPageOfMoreThanOneBatchHoldsEveryHitInOrder() {
        String pkg = "libPage";
        List<IndexData> items = new ArrayList<>();
        // 650 items with rank i, so rank DESC starts at i649.
        for (int i = 0; i < 650; i++) {
            items.add(item("id", "i" + i, "name", "照片", "rank", i));
        }
        SearchSession paged = beginSearch(pkg, items);
        try {
            String query = MATCH_ALL + ",\"orderBy\":{\"rank\":\"DESC\"}}";
            List<String> pages = new ArrayList<>();
            // Thirteen pages of 50 must equal one page of 650; a start of 20 with count 700 runs
            // past the end and gets the remaining 630.
            for (int start = 0; start < 650; start += 50) {
                pages.addAll(ids(paged.search(query, start, 50)));
            }
            assertEquals(650, pages.size());
            assertEquals("i649", pages.get(0));
            assertEquals(pages, ids(paged.search(query, 0, 650)));
            assertEquals(pages.subList(20, 650), ids(paged.search(query, 20, 700)));
        } finally {
            SearchManager.getInstance().endSearch("g1", pkg, paged);
        }
    }

    @Test
    public void aLargeIndexIsSearchedAndGroupedInParallel() {
        String pkg = "libLarge";
        List<IndexData> items = new ArrayList<>();
        // Every name holds 北京, so all 5001 match. Even i from 0 to 5000 gives 2501 tags holding
        // 北京, while 上海 lacks the keyword.
        for (int i = 0; i < 5001; i++) {
            items.add(item("id", "i" + i, "name", "北京照片", "tag", i % 2 == 0 ? "北京|旅行" : "上海"));
        }
        SearchSession large = beginSearch(pkg, items);
        try {
            assertEquals(5001, large.getSearchHitCount(ALL.replace("照片", "北京")));
            List<Recommendation> recommendations = large.groupSearch("{\"query\":{\"北京\":[\"name\"]}}", 5);
            assertEquals(1, recommendations.size());
            assertEquals("北京", recommendations.get(0).getValue());
            assertEquals(2501, recommendations.get(0).getCount());
        } finally {
            SearchManager.getInstance().endSearch("g1", pkg, large);
        }
    }
}
