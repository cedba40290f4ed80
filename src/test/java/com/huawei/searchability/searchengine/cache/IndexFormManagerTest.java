/*
 * Exercises the per-package form store. Forms are validated, written to a file named after the
 * package with its version, read back and cleared, and each outcome is reported as an integer
 * status. setUp deletes that file and the package's index folder, so each test starts with no
 * stored forms. The last test writes and reads XmlSettings on its own.
 */
package com.huawei.searchability.searchengine.cache;

import static com.huawei.searchability.TestIndexes.forms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.searchability.TestIndexes;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.xml.XmlSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class IndexFormManagerTest {
    private static final String PKG = "libForms";

    /**
     * Primary key id plus four forms: name and tag are searched (last flag true), tag and kind are
     * sorted, and size is a long. A new list is built on each call because tests add to it and
     * reverse it.
     */
    private static List<IndexForm> validForms() {
        return forms(new IndexForm("name", false, "analyzed", true, true),
                new IndexForm("tag", false, "sorted", true, true),
                new IndexForm("kind", false, "sorted", true, false),
                new IndexForm("size", false, "long", true, false));
    }

    @Before
    public void setUp() {
        TestIndexes.clean(PKG);
    }

    @Test
    public void formsAreSetReadVersionedAndCleared() {
        // -4 means nothing is stored for the package, both before the first set and after a clear.
        assertEquals(-4, IndexFormManager.getIndexFormVersion(PKG));
        // 1 is success; version 3 is kept and read back on the next lines.
        assertEquals(1, IndexFormManager.setIndexForms(PKG, 3, validForms()));
        assertTrue(new File(PKG + ".xml").exists());
        assertEquals(3, IndexFormManager.getIndexFormVersion(PKG));
        List<IndexForm> stored = IndexFormManager.getIndexForms(PKG);
        assertEquals(validForms().size(), stored.size());
        // Checked by size and containsAll, so this does not fix the order in which the store
        // returns the forms.
        assertTrue(stored.containsAll(validForms()));
        assertEquals(Arrays.asList("name", "tag"), IndexFormManager.getSearchFields(PKG));
        // Only sorted forms that are also searched are group fields.
        assertEquals(Collections.singletonList("tag"), IndexFormManager.getGroupFields(PKG));
        assertEquals("id", IndexFormManager.getPrimaryKey(stored));

        assertEquals(1, IndexFormManager.clearIndexForms(PKG));
        assertFalse(new File(PKG + ".xml").exists());
        assertEquals(-4, IndexFormManager.getIndexFormVersion(PKG));
        assertNull(IndexFormManager.getIndexForms(PKG));
    }

    @Test
    public void oneUnanalyzedPrimaryKeyIsRequired() {
        // Three sets, each refused with -2: two primary keys, an analyzed primary key, and no
        // primary key at all. validForms has five entries, so subList(1, 5) keeps name, tag, kind
        // and size, and drops id.
        List<IndexForm> twoKeys = validForms();
        twoKeys.add(new IndexForm("other", true, "noAnalyzed", true, false));
        assertEquals(-2, IndexFormManager.setIndexForms(PKG, 1, twoKeys));
        List<IndexForm> analyzedKey = new ArrayList<>(validForms().subList(1, 5));
        analyzedKey.add(new IndexForm("id", true, "analyzed", true, false));
        assertEquals(-2, IndexFormManager.setIndexForms(PKG, 1, analyzedKey));
        assertEquals(-2, IndexFormManager.setIndexForms(PKG, 1, new ArrayList<>(validForms().subList(1, 5))));
        // A refused set stores nothing, so the version still reads -4.
        assertEquals(-4, IndexFormManager.getIndexFormVersion(PKG));
    }

    @Test
    public void aSameVersionNeedsTheSameFormsAndANegativeVersionIsRefused() {
        // -3 refuses a negative version; afterwards 1 accepts version 1.
        assertEquals(-3, IndexFormManager.setIndexForms(PKG, -1, validForms()));
        assertEquals(1, IndexFormManager.setIndexForms(PKG, 1, validForms()));
        List<IndexForm> reordered = validForms();
        Collections.reverse(reordered);
        // The same forms in reverse order under the same version are accepted, so the comparison
        // ignores order.
        assertEquals(1, IndexFormManager.setIndexForms(PKG, 1, reordered));
        List<IndexForm> changed = validForms();
        changed.add(new IndexForm("extra", false, "analyzed", true, true));
        // Different forms under a version already stored give -1.
        assertEquals(-1, IndexFormManager.setIndexForms(PKG, 1, changed));
        assertEquals(1, IndexFormManager.setIndexForms(PKG, 2, changed));
        // Version 2 accepts the changed list: five forms plus extra give 6.
        assertEquals(6, IndexFormManager.getIndexForms(PKG).size());
    }

    @Test
    public void xmlSettingsReadBackWhatTheyWrote() throws IOException {
        XmlSettings written = new XmlSettings(PKG);
        written.setVersion(7);
        written.setIndexForms(validForms());
        written.persistSettings();
        // No temporary libFormsTmp.xml is left behind after the write.
        assertFalse(new File(PKG + "Tmp.xml").exists());

        XmlSettings read = new XmlSettings(PKG);
        read.loadDataFromFile();
        assertEquals(7, read.getVersion());
        assertEquals(validForms(), read.getIndexForms());
        // clearFile reports true, and a load afterwards yields an empty list, not null, unlike the
        // manager's getIndexForms after a clear.
        assertTrue(read.clearFile());
        read.loadDataFromFile();
        assertTrue(read.getIndexForms().isEmpty());
    }
}
