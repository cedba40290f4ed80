/*
 * Checks plain text search through PublicIndexSearchManager over a twelve-item index built once
 * for the class. Each call passes the package, the text, the fields, optional attributes and group
 * g1, and gets back the matching items. The tests cover text parsed across fields, attributes that
 * make an unanalyzed field match only whole terms, the wildcard path for characters the parser
 * does not split on, and empty results for empty text or a bad group path.
 */
package com.huawei.searchability.searchengine.manager.searchmanager;

import static com.huawei.searchability.TestIndexes.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.searchability.TestIndexes;
import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.manager.indexmanager.PublicIndexManager;
import com.huawei.searchability.searchengine.service.index.IndexInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class PublicIndexSearchManagerTest {
    private static final String PKG = "libPlain";

    /**
     * Marks code as unanalyzed, so text given for it must equal a whole stored code.
     */
    private static final List<Attributes> ATTRIBUTES = Arrays.asList(new Attributes("name", "analyzed", "true"),
            new Attributes("code", "noAnalyzed", "true"));

    private final PublicIndexSearchManager manager = new PublicIndexSearchManager();

    /**
     * Twelve items: even names are about 北京, odd ones say hello; codes are a-b-0 to a-b-10, and ab12.
     */
    @BeforeClass
    public static void setUp() {
        TestIndexes.clean(PKG);
        List<IndexData> items = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Even i gets 北京风景 and odd i gets Hello World; i11's code is ab12 in place of a-b-11.
            items.add(item("id", "i" + i, "_id", "i" + i, "name", i % 2 == 0 ? "北京风景" : "Hello World",
                    "code", i == 11 ? "ab12" : "a-b-" + i));
        }
        assertTrue(new PublicIndexManager().insert(new IndexInfo("g1", PKG), items, TestIndexes.forms(
                new IndexForm("_id", false, "sortedNoAnalyzed", true, false),
                new IndexForm("name", false, "analyzed", true, true),
                new IndexForm("code", false, "noAnalyzed", true, true))).isEmpty());
    }

    private int count(String text, String[] fields, List<Attributes> attributes) {
        return manager.search(PKG, text, fields, attributes, "g1").size();
    }

    @Test
    public void textIsParsedOverTheFields() {
        List<IndexData> hits = manager.search(PKG, "北京", new String[] {"name"}, null, "g1");
        // The six even items hold 北京, and the first hit is one of them.
        assertEquals(6, hits.size());
        assertEquals("北京风景", hits.get(0).getAsString("name"));
        // Upper-case HELLO still finds the six odd names.
        assertEquals(6, count("HELLO", new String[] {"name", "code"}, null));
    }

    @Test
    public void unanalyzedAttributesMatchTheWholeTerm() {
        // ab12 equals one code; ab equals none, since code is matched as a whole term; world still
        // finds six through the analyzed name field.
        assertEquals(1, count("ab12", new String[] {"name", "code"}, ATTRIBUTES));
        assertEquals(0, count("ab", new String[] {"code"}, ATTRIBUTES));
        assertEquals(6, count("world", new String[] {"name", "code"}, ATTRIBUTES));
    }

    @Test
    public void unrecognisedCharactersTakeTheWildcardPathUpToTheGroupLimit() {
        // "-" is no separator's character; the wildcard matches inside the codes, ten groups at most.
        assertEquals(10, count("a-b", new String[] {"code"}, null));
        // b-10 occurs only in the code a-b-10.
        assertEquals(1, count("b-10", new String[] {"code"}, null));
    }

    @Test
    public void noTextOrNoIndexFindsNothing() {
        // Empty text, an unknown group and a group path that climbs out of the package each return
        // an empty list.
        assertTrue(manager.search(PKG, "", new String[] {"name"}, null, "g1").isEmpty());
        assertTrue(manager.search(PKG, "北京", new String[] {"name"}, null, "none").isEmpty());
        assertTrue(manager.search(PKG, "北京", new String[] {"name"}, null, "../../1/g1").isEmpty());
    }
}
