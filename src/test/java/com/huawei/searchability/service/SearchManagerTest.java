/*
 * Tests shared, reference-counted search sessions. A package with no index gives null from
 * beginSearch. Once two documents are indexed, repeated begins for the same group return one
 * session that keeps finding both documents until an equal number of ends has been called. After
 * that the old session finds nothing, and the next begin creates a new one.
 */
package com.huawei.searchability.service;

import static com.huawei.searchability.TestIndexes.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.huawei.searchability.TestIndexes;
import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.manager.indexmanager.PublicIndexManager;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.service.search.PublicSearchSessionManager;
import com.huawei.searchability.searchengine.service.search.SearchSession;

import java.util.Arrays;

import org.junit.Test;

public class SearchManagerTest {
    private static final String PKG = "libSessions";

    private static final String QUERY = "{\"query\":{\"北京\":[\"name\"]}}";

    @Test
    public void sessionsAreSharedAndCountedUntilTheLastEnd() {
        // Clearing the package first keeps data from earlier runs from breaking the null checks
        // that follow.
        TestIndexes.clean(PKG);
        SearchManager searchManager = SearchManager.getInstance();
        // With no index yet, a real group name and an empty one both give null.
        assertNull(searchManager.beginSearch("g1", PKG));
        assertNull(searchManager.beginSearch("", PKG));

        // The name field is analyzed, so the query for "北京" also matches "北京大学", which is why the
        // expected hit count is 2.
        IndexFormManager.setIndexForms(PKG, 1, TestIndexes.forms(new IndexForm("name", false, "analyzed", true, true)));
        new PublicIndexManager().insert(new IndexInfo("g1", PKG),
                Arrays.asList(item("id", "a", "name", "北京"), item("id", "b", "name", "北京大学")),
                IndexFormManager.getIndexForms(PKG));

        SearchSession first = searchManager.beginSearch("g1", PKG);
        assertNotNull(first);
        // The second begin returns the same instance and adds a second reference.
        assertSame(first, searchManager.beginSearch("g1", PKG));
        searchManager.endSearch("g1", PKG, first);
        // One end leaves one reference, so the session still answers.
        assertEquals(2, first.getSearchHitCount(QUERY));

        searchManager.endSearch("g1", PKG, first);
        // After the last end the reader is closed, so the old session finds nothing.
        assertEquals(0, first.getSearchHitCount(QUERY));
        SearchSession second = searchManager.beginSearch("g1", PKG);
        assertNotSame(first, second);
        assertEquals(2, second.getSearchHitCount(QUERY));
        searchManager.endSearch("g1", PKG, second);

        // A first begin for two references keeps the reader open until both are ended.
        PublicSearchSessionManager sessionManager = new PublicSearchSessionManager();
        IndexInfo indexInfo = new IndexInfo("g1", PKG);
        // A count of 2 taken in one begin needs two ends of 1 each to close the reader.
        SearchSession shared = sessionManager.beginSearch(indexInfo, 2);
        sessionManager.endSearch(indexInfo, shared, 1);
        assertEquals(2, shared.getSearchHitCount(QUERY));
        sessionManager.endSearch(indexInfo, shared, 1);
        assertEquals(0, shared.getSearchHitCount(QUERY));
    }
}
