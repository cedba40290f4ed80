/*
 * Checks writes to one package index through PublicIndexManager: insert, update and delete keyed
 * on the primary key, deletion by term and by JSON query, and clearing by device ids, the whole
 * index or a whole user folder. Each write returns the items it could not apply, so an empty
 * result means every item went in. setUp wipes the package and stores version 1 of the forms
 * before each test. Results are checked by opening the index folder with Lucene and counting
 * matching documents.
 */
package com.huawei.searchability.searchengine.manager.indexmanager;

import static com.huawei.searchability.TestIndexes.count;
import static com.huawei.searchability.TestIndexes.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.searchability.TestIndexes;
import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;
import org.junit.Before;
import org.junit.Test;

public class PublicIndexManagerTest {
    private static final String PKG = "libWrite";

    // The form store keeps and refills the list it is given, so every use gets a list of its own.
    private final List<IndexForm> forms = TestIndexes.forms(
            new IndexForm("name", false, "analyzed", true, true),
            new IndexForm("device", false, "sortedNoAnalyzed", true, false),
            new IndexForm("size", false, "long", true, false));

    private final PublicIndexManager manager = new PublicIndexManager();

    /**
     * Group g1 of the package; the first test finds its folder at 0/libWrite/g1 under the index
     * directory.
     */
    private final IndexInfo indexInfo = new IndexInfo("g1", PKG);

    @Before
    public void setUp() {
        TestIndexes.clean(PKG);
        // Stores version 1 of the forms for the package, which setIndexForms confirms by returning
        // 1.
        assertEquals(1, IndexFormManager.setIndexForms(PKG, 1, new ArrayList<>(forms)));
    }

    private void insertThree() {
        // The sizes are a long, a numeric string and a non-number. All three items are accepted;
        // the range check below finds only the first two sizes.
        assertTrue(manager.insert(indexInfo, Arrays.asList(
                item("id", "a", "name", "北京风景", "device", "d1", "size", 10L),
                item("id", "b", "name", "上海风景", "device", "d2", "size", "20"),
                item("id", "c", "name", "深圳新闻", "device", "d1", "size", "not a number")), forms).isEmpty());
    }

    private int count(String field, String value) throws IOException {
        return TestIndexes.count(indexInfo, new TermQuery(new Term(field, value)));
    }

    @Test
    public void insertUpdateAndDeleteByPrimaryKey() throws IOException {
        insertThree();
        assertTrue(new File(FileUtils.getIndexDirectoryPath(), "0/" + PKG + "/g1").isDirectory());
        assertEquals(3, TestIndexes.count(indexInfo, new MatchAllDocsQuery()));
        // name is analyzed, so 风景 is its own term in 北京风景 and 上海风景: 2 hits.
        assertEquals(2, count("name", "风景"));
        // Numbers are indexed as points; a value that is not a number adds no point.
        assertEquals(2, TestIndexes.count(indexInfo, LongPoint.newRangeQuery("size", 0, 100)));

        // The update replaces document a entirely. The total stays 3, 风景 drops to 1 (b) and 新闻
        // rises to 2 (a and c).
        assertTrue(manager.update(indexInfo, Collections.singletonList(
                item("id", "a", "name", "北京新闻", "device", "d1")), forms).isEmpty());
        assertEquals(3, TestIndexes.count(indexInfo, new MatchAllDocsQuery()));
        assertEquals(1, count("name", "风景"));
        assertEquals(2, count("name", "新闻"));
        // A value too long for one term fails the add, and so the update.
        IndexData tooLong = item("id", "b", "device", String.join("", Collections.nCopies(40000, "d")));
        // The failed item is returned in the list of items not applied.
        assertEquals(Collections.singletonList(tooLong), manager.update(indexInfo,
                Collections.singletonList(tooLong), forms));

        // Deleting a and b leaves only c.
        assertTrue(manager.delete(indexInfo, Arrays.asList(item("id", "a"), item("id", "b")), forms).isEmpty());
        assertEquals(1, TestIndexes.count(indexInfo, new MatchAllDocsQuery()));
    }

    @Test
    public void itemsWithoutAPrimaryKeyValueFail() throws IOException {
        IndexData noId = item("name", "北京");
        List<IndexData> items = Arrays.asList(item("id", "a", "name", "北京"), noId);
        // Failure is per item: only the item without an id value comes back, and the one with id a
        // is applied.
        assertEquals(Collections.singletonList(noId), manager.insert(indexInfo, items, forms));
        assertEquals(Collections.singletonList(noId), manager.update(indexInfo, items, forms));
        assertEquals(Collections.singletonList(noId), manager.delete(indexInfo, items, forms));
        // Forms with no primary key fail the whole list.
        List<IndexForm> noKey = forms.subList(1, forms.size());
        // assertSame: when the forms lack a primary key, the very input list is returned, not a
        // filtered copy.
        assertSame(items, manager.insert(indexInfo, items, noKey));
        assertSame(items, manager.update(indexInfo, items, noKey));
        assertSame(items, manager.delete(indexInfo, items, noKey));
    }

    @Test
    public void deleteByTermAndByQuery() throws IOException {
        insertThree();
        // An empty value in the term list causes no failure, and only d2's document b goes.
        assertTrue(manager.deleteByTerm(indexInfo, "device", Arrays.asList("d2", ""), forms).isEmpty());
        assertEquals(0, count("device", "d2"));
        // A query that is not JSON deletes nothing and returns 0, so a and c remain.
        assertEquals(0, manager.deleteByQuery(indexInfo, "not json", forms));
        assertEquals(2, TestIndexes.count(indexInfo, new MatchAllDocsQuery()));
        // Returns how many were deleted: of a and c, only a has 北京 in its name.
        assertEquals(1, manager.deleteByQuery(indexInfo, "{\"query\":{\"北京\":[\"name\"]}}", forms));
        assertEquals(0, count("id", "a"));
        assertEquals(1, count("id", "c"));
    }

    @Test
    public void clearIndexByDeviceIdsOrWhole() throws IOException {
        insertThree();
        // Clearing device d1 removes a and c, two documents, yet the call returns 1, so the result
        // is a status and not a count.
        assertEquals(1, manager.clearIndex(indexInfo, Collections.singletonMap("device", Arrays.asList("d1"))));
        assertEquals(1, TestIndexes.count(indexInfo, new MatchAllDocsQuery()));
        assertEquals(1, count("device", "d2"));
        // An empty id list clears nothing and returns 0.
        assertEquals(0, manager.clearIndex(indexInfo, Collections.singletonMap("device", Collections.emptyList())));
        // A null map clears the whole index and removes its folder.
        assertEquals(1, manager.clearIndex(indexInfo, null));
        assertFalse(new File(FileUtils.getDirectory(), indexInfo.getIndexPath()).exists());
    }

    @Test
    public void clearUserIndexRemovesTheUsersFolder() throws IOException {
        // Plants a file in user 7's folder so there is something to remove; the
        // mkdirs-or-isDirectory and create-or-isFile checks keep setup passing when an earlier run
        // left them.
        File userFile = new File(FileUtils.getDirectory(), "7/pkg/g/data");
        assertTrue(userFile.getParentFile().mkdirs() || userFile.getParentFile().isDirectory());
        assertTrue(userFile.createNewFile() || userFile.isFile());
        // clearUserIndex(7) returns 1 and removes the whole folder 7 under the index root.
        assertEquals(1, manager.clearUserIndex(7));
        assertFalse(new File(FileUtils.getDirectory(), "7").exists());
    }
}
