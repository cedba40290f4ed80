package com.huawei.searchability.searchengine.manager.searchmanager;

import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.service.search.IIndexSearchManagerService;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;

/**
 * Common index query and retrieval class.
 */
public abstract class IndexSearchManager implements IIndexSearchManager {
    public static final String SUGGEST_VIRTUAL_COLUMN_SEARCH = "search";
    public static final String ID = "id";
    private static final int NOTE_TITLE_MAX_LENGTH = 150;
    protected IIndexSearchManagerService indexSearchManagerService;

    @Override
    public List<IndexData> search(String pkgName, String queryStr, String[] searchField,
                                  List<Attributes> attributesList, String groupId) {
        // The base class cannot handle attribute filters, so it returns null for them instead of
        // an empty list. Subclasses must override search if they need that support.
        if (attributesList != null && attributesList.size() != 0) {
            return null;
        }
        List<Document> docList = searchDocs(pkgName, queryStr, searchField, groupId);
        return transformDocToIndexDataList(pkgName, queryStr, docList);
    }

    /**
     * Query performed on the index.
     *
     * @param pkgName Package name of the index
     * @param queryStr Query string
     * @param fields Query field
     * @param groupId Group id
     * @return Query result
     */
    public ArrayList<Document> searchDocs(String pkgName, String queryStr, String[] fields, String groupId) {
        // If no service has been set, this returns null. Subclasses either set
        // indexSearchManagerService or override this method.
        if (indexSearchManagerService == null) {
            return null;
        }
        return indexSearchManagerService.search(pkgName, queryStr, fields, groupId);
    }

    /**
     * Trims the string and cuts it at the first line separator or the maximum title length.
     *
     * @param temp String elements for processing
     * @return String elements for processing
     */
    protected String trimString(String temp) {
        String str = temp;
        if (str != null) {
            str = str.trim();
            // The cut index never goes past the trimmed length, so substring cannot run out of
            // bounds.
            int enterIndex = checkEnterIndex(str);
            return str.substring(0, enterIndex);
        }
        return "";
    }

    private int checkEnterIndex(String noteTitle) {
        // Only the platform line separator ends the title. On a system where the separator is
        // "\r\n", a bare "\n" will not end it.
        int enterIndex = noteTitle.indexOf(System.lineSeparator());
        if (enterIndex == -1) {
            enterIndex = noteTitle.length();
        }
        // The title is capped at 150 characters. For example, a 200-character line with no
        // separator keeps characters 0 to 149.
        if (enterIndex > NOTE_TITLE_MAX_LENGTH) {
            enterIndex = NOTE_TITLE_MAX_LENGTH;
        }
        return enterIndex;
    }

    public abstract List<IndexData> transformDocToIndexDataList(String pkgName, String queryStr, List<Document> docList);
}
