package com.huawei.searchability.searchengine.manager.searchmanager;

import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.service.search.PublicIndexSearchManagerService;
import com.huawei.searchability.utils.logger.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

/**
 * Query result class of the public core library.
 */
public class PublicIndexSearchManager extends IndexSearchManager {
    private static final String TAG = "PublicIndexSearchManager";
    private PublicIndexSearchManagerService service = new PublicIndexSearchManagerService();

    /**
     * retrieve from index files.
     *
     * @param pkgName Package name of the index
     * @param queryStr Query string
     * @param fields Query field
     * @param groupId Group id
     * @return list
     */
    @Override
    public ArrayList<Document> searchDocs(String pkgName, String queryStr, String[] fields, String groupId) {
        return service.search(pkgName, queryStr, fields, groupId);
    }

    /**
     * Convert a lucene Document list to an IndexData list.
     *
     * @param pkgName Package name of the index
     * @param queryStr Query string
     * @param docList Result document list
     * @return IndexData List
     */
    @Override
    public List<IndexData> transformDocToIndexDataList(String pkgName, String queryStr, List<Document> docList) {
        List<IndexData> indexDataList = new ArrayList<>();
        Iterator<IndexableField> iterator;
        IndexData indexData;
        // An empty list is returned rather than null, even when searchDocs gives back null.
        if (docList == null || docList.isEmpty()) {
            return indexDataList;
        }
        for (Document indexFields : docList) {
            iterator = indexFields.iterator();
            indexData = new IndexData();
            while (iterator.hasNext()) {
                IndexableField indexableField = iterator.next();
                // A field name that appears more than once keeps only its last value, if put
                // replaces earlier values.
                indexData.put(indexableField.name(), indexableField.stringValue());
            }
            indexDataList.add(indexData);
        }
        return indexDataList;
    }

    /**
     * Multi-factor retrieval of index files.
     *
     * @param pkgName Package name of the index
     * @param queryStr Query string
     * @param fields Query field
     * @param attributesList Other query fields
     * @param groupId Group id
     * @return list
     */
    private ArrayList<Document> searchDocsEx(String pkgName, String queryStr, String[] fields,
                                             List<Attributes> attributesList, String groupId) {
        return service.searchEx(pkgName, queryStr, fields, attributesList, groupId);
    }

    /**
     * Multi-factor retrieval.
     *
     * @param pkgName Package name of the index
     * @param queryStr Query string
     * @param searchField Query field
     * @param attributesList Other query fields
     * @param groupId Group id
     * @return list
     */
    @Override
    public List<IndexData> search(String pkgName, String queryStr, String[] searchField,
                                  List<Attributes> attributesList, String groupId) {
        // Only a non-empty attribute list switches to the multi-factor search. A null or empty
        // list falls back to the plain search.
        if (attributesList != null && attributesList.size() != 0) {
            List<Document> docList = searchDocsEx(pkgName, queryStr, searchField, attributesList, groupId);
            return transformDocToIndexDataList(pkgName, queryStr, docList);
        }
        LogUtil.it(TAG, "search attributesList is empty.");
        List<Document> docList = searchDocs(pkgName, queryStr, searchField, groupId);
        return transformDocToIndexDataList(pkgName, queryStr, docList);
    }

    /**
     * Each output slot follows the order of fieldColumns. A column that is not present in the
     * document stays null, and for repeated fields the last value wins.
     */
    private Object[] buildResult(Document doc, String[] fieldColumns) {
        List<IndexableField> fields = doc.getFields();
        Object[] result = new Object[fieldColumns.length];
        String fieldVal;
        String fieldName;
        Map<String, Object> resultMap = new HashMap<String, Object>();
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            IndexableField field = fields.get(i);
            fieldVal = field.stringValue();
            fieldName = field.name();
            resultMap.put(fieldName, fieldVal);
        }
        for (int i = 0; i < fieldColumns.length; i++) {
            result[i] = resultMap.get(fieldColumns[i]);
        }
        return result;
    }
}
