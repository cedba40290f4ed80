/*
 * Opens an index writer for a package path and checks the settings it was built with: compound
 * files, a 16 MB RAM buffer, 1000 buffered documents and a log merge policy with merge factor 10.
 * Closing the writer leaves getWriter returning null.
 */
package com.huawei.searchability.searchengine.service.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogMergePolicy;
import org.junit.Test;

public class IndexManagerServiceTest {
    @Test
    public void writerTakesItsSettingsFromSearchConfig() {
        IndexManagerService service = new IndexManagerService();
        assertTrue(service.openWriter("0/libConfig/g1", null, null));
        try {
            // The cast holds because a Lucene writer's live config is the IndexWriterConfig it was
            // opened with.
            IndexWriterConfig config = (IndexWriterConfig) service.getWriter().getConfig();
            assertTrue(config.getUseCompoundFile());
            assertEquals(16.0, config.getRAMBufferSizeMB(), 0.0);
            assertEquals(1000, config.getMaxBufferedDocs());
            assertEquals(10, ((LogMergePolicy) config.getMergePolicy()).getMergeFactor());
        } finally {
            // Closed in finally, so a failed assertion does not leave the writer holding the index
            // lock.
            service.closeWriter();
        }
        assertNull(service.getWriter());
    }
}
