/*
 * Drives the agent end to end against the real index folder and form files in the working folder,
 * and also checks log configuration, uncaught-error logging and thread naming. setUp wipes the
 * folders of both indexes, starts the singleton agent while watching its logger for the warm-up
 * message, and registers version 1 forms for both indexes. Each write test uses its own group id,
 * so its counts see only its own documents while the agent and forms stay shared. Hits are
 * compared by sorted name, so hit order never matters.
 */
package com.huawei.pcmanager.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.pcmanager.search.model.SearchIndexEnum;
import com.huawei.pcmanager.search.model.SearchResult;
import com.huawei.searchability.searchengine.cache.IndexFormManager;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchEngineAgentTest {
    private static final String FILES = SearchIndexEnum.SEARCH_FILE_INDEX.getIndexName();

    private static final String GALLERY = SearchIndexEnum.SEARCH_GALLERY_INDEX.getIndexName();

    /**
     * Matches every item whose type field holds "txt", which counts all the .txt items of a group.
     */
    private static final String ALL_TEXT_FILES = "{\"query\":{\"txt\":[\"type\"]}}";

    private static SearchEngineAgent agent;

    /**
     * Kept rather than asserted in setUp, so a slow warm-up fails only the test that checks it.
     */
    private static boolean isWarmedUp;

    @BeforeClass
    public static void setUp() throws InterruptedException {
        for (String pkg : Arrays.asList(FILES, GALLERY)) {
            // IndexInfo paths run user "0", then package, then group, so this removes every group
            // of the index left by an earlier run. The return value is ignored.
            FileUtils.deleteFile(new File(FileUtils.getDirectory(), "0" + File.separator + pkg));
        }
        CountDownLatch warmedUp = new CountDownLatch(1);
        // Added before getInstance so a warm-up message logged while the agent starts is not
        // missed. The handler stays attached for the whole class, and later count-downs on the
        // spent latch do nothing.
        Logger.getLogger(SearchEngineAgent.class.getName()).addHandler(handler(record -> {
            if (record.getMessage().startsWith("Prepare search complete")) {
                warmedUp.countDown();
            }
        }));
        agent = SearchEngineAgent.getInstance();
        // await returns false if the message does not arrive within 30 seconds.
        isWarmedUp = warmedUp.await(30, TimeUnit.SECONDS);
        assertTrue(agent.setIndexForm(FILES, 1));
        assertTrue(agent.setIndexForm(GALLERY, 1));
    }

    /**
     * Adapts a lambda to a Handler. Records go straight to the lambda, so flush and close have
     * nothing to do.
     */
    private static Handler handler(Consumer<LogRecord> publish) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                publish.accept(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Builds an item with the same fields the example host sends. Here the type keeps its case,
     * disk_name is always "/", and a null content leaves the field out, as the host does for
     * images.
     */
    private static IndexData file(String path, String category, String content) {
        File file = new File(path);
        IndexData indexData = new IndexData();
        indexData.put("id", path);
        indexData.put("full_name", path);
        indexData.put("pid", file.getParent());
        indexData.put("name", file.getName());
        indexData.put("type", path.substring(path.lastIndexOf('.') + 1));
        indexData.put("category", category);
        indexData.put("disk_name", "/");
        if (content != null) {
            indexData.put("content", content);
        }
        return indexData;
    }

    private static String query(String keyword, String field) {
        // For example, query("x", "content") gives {"query":{"x":["content"]}}, which searches for
        // the keyword in that one field.
        return "{\"query\":{\"" + keyword + "\":[\"" + field + "\"]}}";
    }

    private static List<String> names(List<IndexData> hits) {
        List<String> names = new ArrayList<>();
        for (IndexData hit : hits) {
            names.add(hit.getAsString("name"));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void startRegistersBothIndexesAndWarmsUp() {
        assertTrue(isWarmedUp);
        // 8 forms are registered for the file index and 7 for the gallery index.
        assertEquals(8, IndexFormManager.getIndexForms(FILES).size());
        assertEquals(7, IndexFormManager.getIndexForms(GALLERY).size());
    }

    @Test
    public void indexFormsAreKeptPerIndexUnderAVersion() {
        assertEquals(1, agent.getIndexFormVersion(FILES));
        // The forms live in "<index>.xml" in the working folder. Clearing deletes that file and
        // the version becomes -4; the gallery forms are then set again so later tests can still
        // write to that index.
        assertTrue(new File(FILES + ".xml").isFile());
        assertFalse(agent.setIndexForm("UnknownIndex", 1));
        assertTrue(agent.clearIndexForm(GALLERY));
        assertFalse(new File(GALLERY + ".xml").exists());
        assertEquals(-4, agent.getIndexFormVersion(GALLERY));
        assertTrue(agent.setIndexForm(GALLERY, 1));
        assertEquals(1, agent.getIndexFormVersion(GALLERY));
    }

    @Test
    public void updateWritesAndReplacesItemsById() {
        assertTrue(agent.update("a3", FILES, Arrays.asList(file("/docs/文件一.txt", "1", "北京"),
                file("/docs/文件二.txt", "1", "上海"))));
        assertEquals(2, agent.getSearchHitCount("a3", FILES, query("文件", "name")));
        IndexData renamed = file("/docs/文件一.txt", "1", "北京");
        renamed.put("name", "报告.txt");
        // Same id, so the item is replaced rather than added: the total stays 2, the old name
        // keyword now matches 1 item, and the new name matches 1.
        assertTrue(agent.update("a3", FILES, Collections.singletonList(renamed)));
        assertEquals(2, agent.getSearchHitCount("a3", FILES, ALL_TEXT_FILES));
        assertEquals(1, agent.getSearchHitCount("a3", FILES, query("文件", "name")));
        assertEquals(1, agent.getSearchHitCount("a3", FILES, query("报告", "name")));

        IndexData noId = file("/docs/无名.txt", "1", null);
        noId.getValues().remove("id");
        // An item without an id fails, and so do an empty list and null.
        assertFalse(agent.update("a3", FILES, Collections.singletonList(noId)));
        assertFalse(agent.update("a3", FILES, Collections.emptyList()));
        assertFalse(agent.update("a3", FILES, null));
    }

    @Test
    public void deleteByIdTermAndQuery() {
        assertTrue(agent.update("a4", FILES, Arrays.asList(file("/a.pdf", "1", "x"), file("/b.pdf", "1", "x"),
                file("/c.txt", "1", "x"), file("/会议记录.txt", "1", "x"))));
        // Only the id matters for a delete, so an item without content removes a.pdf, leaving 3.
        assertTrue(agent.delete("a4", FILES, Collections.singletonList(file("/a.pdf", "1", null))));
        assertEquals(3, agent.getSearchHitCount("a4", FILES, query("x", "content")));
        // An empty list of failed values means the term delete worked; it removes b.pdf, leaving
        // 2.
        assertTrue(agent.deleteByTerm("a4", FILES, "type", Collections.singletonList("pdf")).isEmpty());
        assertEquals(2, agent.getSearchHitCount("a4", FILES, query("x", "content")));
        // Malformed JSON gives false. The name query then removes the item whose name holds that
        // keyword, so only c.txt is left.
        assertFalse(agent.deleteByQuery("a4", FILES, "{bad"));
        assertTrue(agent.deleteByQuery("a4", FILES, query("会议", "name")));
        assertEquals(Collections.singletonList("c.txt"),
                names(agent.search("a4", FILES, query("x", "content"), 0, 10)));
        assertFalse(agent.delete("a4", FILES, Collections.emptyList()));
    }

    @Test
    public void stoppedIndexManagerLetsTheNextWriteStartAnew() {
        assertTrue(agent.update("a5", FILES, Collections.singletonList(file("/a.txt", "1", null))));
        // The cached manager is dropped and the next update makes a new one. The count of 2 shows
        // the first write survived.
        agent.stopIndexManager("a5", FILES);
        assertTrue(agent.update("a5", FILES, Collections.singletonList(file("/b.txt", "1", null))));
        assertEquals(2, agent.getSearchHitCount("a5", FILES, ALL_TEXT_FILES));
    }

    @Test
    public void countAndPage() {
        List<IndexData> files = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            files.add(file("/报告" + i + ".txt", "1", null));
        }
        assertTrue(agent.update("a6", FILES, files));
        String query = query("报告", "name");
        assertEquals(5, agent.getSearchHitCount("a6", FILES, query));
        // Offsets 0, 2 and 4 with page size 2 return 2, 2 and 1 items. Five distinct names prove
        // the pages neither overlap nor skip.
        List<IndexData> pages = new ArrayList<>(agent.search("a6", FILES, query, 0, 2));
        assertEquals(2, pages.size());
        pages.addAll(agent.search("a6", FILES, query, 2, 2));
        List<IndexData> last = agent.search("a6", FILES, query, 4, 2);
        assertEquals(1, last.size());
        pages.addAll(last);
        assertEquals(5, new HashSet<>(names(pages)).size());
        // A group that was never written gives 0 hits and an empty list rather than an error.
        assertEquals(0, agent.getSearchHitCount("noIndex", FILES, query));
        assertTrue(agent.search("noIndex", FILES, query, 0, 2).isEmpty());
    }

    @Test
    public void groupSearchCountsHitsPerCategoryFromBothIndexes() {
        assertTrue(agent.update("a7", FILES, Arrays.asList(file("/docs/旅行计划.docx", "1", "去北京旅行"),
                file("/data/北京/readme.md", "1", "notes"), file("/docs/Hello.txt", "1", "hello"),
                file("/video/北京之旅.mp4", "3", null), file("/pics/北京风景.jpg", "2", null))));
        // The jpg, categorised as "2", is written to both indexes.
        assertTrue(agent.update("a7", GALLERY, Collections.singletonList(file("/pics/北京风景.jpg", "2", null))));

        Map<Integer, SearchResult> results = agent.groupSearch("a7", "北京");
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), results.keySet());
        // Found by content, and by the folder in the full name.
        assertEquals(2, results.get(1).getHitCount());
        // Hello.txt does not hold the keyword, so category 1 lists only these two.
        assertEquals(Arrays.asList("readme.md", "旅行计划.docx"), names(results.get(1).getSearchFileList()));
        // The jpg is listed once, though it is present in both indexes.
        assertEquals(Collections.singletonList("北京风景.jpg"), names(results.get(2).getSearchFileList()));
        assertEquals(1, results.get(3).getHitCount());
        // The uppercase keyword still finds Hello.txt, and nothing outside category 1.
        assertEquals(Collections.singleton(1), agent.concurrentSearch("a7", "HELLO").keySet());
    }

    @Test
    public void closedSessionIsOpenedAgainByTheNextSearch() {
        assertTrue(agent.update("a8", FILES, Collections.singletonList(file("/a.txt", "1", null))));
        assertEquals(1, agent.getSearchHitCount("a8", FILES, ALL_TEXT_FILES));
        // After a close, the next write and count reopen the session and see both items. Closing
        // twice in a row is accepted, and the search after it still reopens the session.
        agent.closeSearchSession("a8", FILES);
        assertTrue(agent.update("a8", FILES, Collections.singletonList(file("/b.txt", "1", null))));
        assertEquals(2, agent.getSearchHitCount("a8", FILES, ALL_TEXT_FILES));
        agent.closeSearchSession("a8", FILES);
        agent.closeSearchSession("a8", FILES);
        assertEquals(2, agent.search("a8", FILES, ALL_TEXT_FILES, 0, 5).size());
    }

    @Test
    public void updateFileContentIsDeprecatedAndAlwaysFails() {
        // Expects result code 4 for this input.
        assertEquals(4, agent.updateFileContent("a9", FILES, file("/a.txt", "1", "text")));
    }

    @Test
    public void logConfigIsReadFromItsFixedPathOrKeptAsItIs() throws IOException {
        // A fixed Windows path; its folder must already exist for the write below to succeed.
        File config = new File("C:\\Program Files\\Huawei\\PCManager\\search\\log.properties");
        LogConfigLoader.initLogConfig();
        // With no file at that path, the current logging configuration is kept as it is.
        assertNull(LogManager.getLogManager().getProperty("searchTest.marker"));
        // ISO-8859-1 is the encoding a properties stream is read in.
        Files.write(config.toPath(), "searchTest.marker=loaded\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            LogConfigLoader.initLogConfig();
            assertEquals("loaded", LogManager.getLogManager().getProperty("searchTest.marker"));
        } finally {
            assertTrue(config.delete());
            // Deleting the file and rereading the default configuration keeps the marker from
            // reaching later tests.
            LogManager.getLogManager().readConfiguration();
        }
    }

    @Test
    public void anUncaughtErrorOfAnyThreadIsLogged() throws InterruptedException {
        List<Throwable> logged = new ArrayList<>();
        Handler handler = handler(record -> logged.add(record.getThrown()));
        Logger logger = Logger.getLogger(SearchEngineAgent.class.getName());
        logger.addHandler(handler);
        RuntimeException error = new IllegalStateException("not caught");
        // The thread has no handler of its own, so its uncaught error is expected to reach the
        // agent's logger.
        Thread thread = new Thread(() -> {
            throw error;
        });
        thread.start();
        // join lets the thread finish, and its error be logged, before the handler is removed.
        thread.join();
        logger.removeHandler(handler);
        assertTrue(logged.contains(error));
    }

    @Test
    public void threadFactoryNamesNonDaemonThreadsInTurn() {
        ThreadFactoryBuilder factory = new ThreadFactoryBuilder();
        Thread first = factory.newThread(() -> { });
        Thread second = factory.newThread(() -> { });
        // Names count from 1 in creation order for each factory.
        assertEquals("SearchEngineAgent-1", first.getName());
        assertEquals("SearchEngineAgent-2", second.getName());
        assertFalse(first.isDaemon());
    }
}
