package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.common.IndexData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

/**
 * This class implements that transform lucene's Document class to IndexData class.
 * And to present to user.
 */
public class PublicSearchHelper {
    /**
     * The method provides transform function.
     * The function transforms Document in lucene to IndexData.
     *
     * @param documentList document list, which hold data from lucene
     * @return result transform IndexData list
     * @see IndexData
     */
    static List<IndexData> transformList(List<Document> documentList) {
        // The output keeps the input order, one IndexData per Document.
        int size = documentList.size();
        List<IndexData> indexDataList = new ArrayList<IndexData>(size);
        for (final Document document : documentList) {
            IndexData indexData = transform(document);
            indexDataList.add(indexData);
        }
        return indexDataList;
    }

    /**
     * The method provides transform function.
     * The function transforms Document in lucene to IndexData.
     *
     * @param document document which hold data from lucene
     * @return result IndexData
     * @see Document
     */
    static IndexData transform(Document document) {
        // Fields that share a name overwrite one another, so only the last value is kept. Fields
        // that are not stored as strings, such as numeric-only fields, give a null value.
        List<IndexableField> fields = document.getFields();
        Map<String, Object> map = new HashMap<>(fields.size());
        for (final IndexableField field : fields) {
            String name = field.name();
            String value = field.stringValue();
            //put field name and value to the map
            map.put(name, value);
        }
        IndexData indexData = new IndexData();
        indexData.setValues(map);
        return indexData;
    }
}
