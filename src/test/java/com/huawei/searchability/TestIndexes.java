package com.huawei.searchability;

import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.service.index.IndexInfo;
import com.huawei.searchability.searchengine.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;

/**
 * Test data for the library tests: items, forms, and counts read straight from an index folder.
 */
public final class TestIndexes {
    private TestIndexes() {
    }

    /**
     * An item from field name and value pairs.
     */
    public static IndexData item(Object... nameValues) {
        IndexData indexData = new IndexData();
        // Names and values are read in pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name, and a name that is not a String fails
        // the cast.
        for (int i = 0; i < nameValues.length; i += 2) {
            indexData.put((String) nameValues[i], nameValues[i + 1]);
        }
        return indexData;
    }

    /**
     * Forms with "id" as the primary key, then the given forms.
     */
    public static List<IndexForm> forms(IndexForm... others) {
        List<IndexForm> forms = new ArrayList<>();
        // The form store takes exactly one unanalyzed primary key, so "id" comes first and any key
        // among the other forms makes the list invalid.
        forms.add(new IndexForm("id", true, "noAnalyzed", true, false));
        forms.addAll(Arrays.asList(others));
        return forms;
    }

    /**
     * Remove what earlier runs left of a package: its index folders and its form file.
     */
    public static void clean(String pkgName) {
        // Index folders live under user "0" of the index directory, and the form file sits in the
        // working directory. A missing file on a first run is not an error.
        FileUtils.deleteFile(new File(FileUtils.getDirectory(), "0" + File.separator + pkgName));
        new File(pkgName + ".xml").delete();
    }

    /**
     * Count the documents of an index that match a query.
     */
    public static int count(IndexInfo indexInfo, Query query) throws IOException {
        File dir = new File(FileUtils.getDirectory(), indexInfo.getIndexPath());
        // Each call opens a new reader on the last commit and closes both it and the directory, so
        // it counts what the manager has written so far.
        try (FSDirectory directory = FSDirectory.open(dir.toPath());
                DirectoryReader reader = DirectoryReader.open(directory)) {
            return new IndexSearcher(reader).count(query);
        }
    }
}
