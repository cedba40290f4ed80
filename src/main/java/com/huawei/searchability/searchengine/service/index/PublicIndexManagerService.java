/*
 * Converts one row of index data into a Lucene Document, using a list of index forms to decide how
 * each column is indexed, whether it is stored, and whether it gets doc values for sorting or
 * range search. buildDocument walks every column of the data, finds the forms whose field name
 * equals the column, and dispatches on the form's index type. Numeric types go to the point
 * helpers, the two sorted types build string fields plus sorted doc values, and any other type
 * takes a field type from IndexUtils. Building never touches the writer inherited from
 * IndexManagerService; the result can be passed to its addDocument or updateDocument.
 */
package com.huawei.searchability.searchengine.service.index;

import com.huawei.searchability.database.bean.IndexField;
import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.common.IndexData;
import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.searchengine.utils.IndexUtils;
import com.huawei.searchability.searchengine.utils.TextUtils;

import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;

/**
 * PublicIndexManagerService struct.
 *
 */
public class PublicIndexManagerService extends IndexManagerService {

    /**
     * Get the {@code IndexFieldType} object.
     *
     * @param indexName
     *            field name
     * @param attrsList
     *            attribute list
     * @return IndexFieldType object
     */
    private FieldType getIndexFieldType(String indexName, List<Attributes> attrsList) {
        // Starts from a stored, analyzed text type, which is returned unchanged when no attribute
        // names this field.
        FieldType fieldType = new FieldType(TextField.TYPE_STORED);
        // Each match overwrites the previous result, so when several attributes share the name the
        // last one in the list decides the type.
        for (Attributes attrs : attrsList) {
            if (attrs == null) {
                continue;
            }
            String name = attrs.getIndexFieldName();
            // Skips attributes with a null or empty name; the comparison with indexName is exact
            // and case-sensitive.
            if (TextUtils.isEmpty(name) || !name.equals(indexName)) {
                continue;
            }
            String storeStatus = attrs.getStoreStatus();
            String indexStatus = attrs.getIndexStatus();
            // A throwaway IndexField only carries the two statuses into IndexUtils, which maps
            // them to a FieldType.
            IndexField indexField = new IndexField();
            indexField.setIndexStatus(indexStatus);
            indexField.setStoreStatus(storeStatus);
            fieldType = IndexUtils.getIndexFieldType(indexField);
        }
        return fieldType;
    }

    /**
     * Build Document.
     *
     * @param indexData
     *            indexData collection for add index
     * @param indexFormList
     *            indexForm list to constrain index
     * @return Document
     */
    public Document buildDocument(IndexData indexData, List<IndexForm> indexFormList) {
        Document doc = new Document();
        Map<String, Object> mapValues = indexData.getValues();
        // Null or empty values give an empty Document rather than null, so callers always receive
        // something they can add.
        if ((mapValues == null) || mapValues.isEmpty()) {
            return doc;
        }
        for (String column : mapValues.keySet()) {
            // A null value becomes an empty string for the text branches; the numeric branches
            // reread the column through typed getters and ignore val.
            String val = indexData.getAsString(column);
            if (val == null) {
                val = "";
            }
            // get indexConfigs to constrain index
            for (IndexForm indexForm : indexFormList) {
                String name = indexForm.getIndexFieldName();
                if (column.equals(name)) {
                    // index type and store flag of the matching form
                    String indexStatus = indexForm.getIndexType();
                    boolean storeStatus = indexForm.isStore();
                    // Index types are compared case-sensitively; any unrecognised type, including
                    // a different case of these, falls through to the generic branch.
                    if ("long".equals(indexStatus)) {
                        Long num = indexData.getAsLong(column);
                        // When the typed getter yields null, the column contributes no field at
                        // all.
                        if (num != null) {
                            this.addLongPoint(doc, column, num, storeStatus);
                        }
                    } else if ("integer".equals(indexStatus)) {
                        Integer num = indexData.getAsInteger(column);
                        if (num != null) {
                            this.addIntPoint(doc, column, num, storeStatus);
                        }
                    } else if ("float".equals(indexStatus)) {
                        Float num = indexData.getAsFloat(column);
                        if (num != null) {
                            this.addFloatPoint(doc, column, num, storeStatus);
                        }
                    } else if ("double".equals(indexStatus)) {
                        Double num = indexData.getAsDouble(column);
                        if (num != null) {
                            this.addDoublePoint(doc, column, num, storeStatus);
                        }
                    } else if ("sorted".equals(indexStatus)) {
                        // Indexes the text with one of the IndexUtils types and also keeps the
                        // whole raw value as sorted doc values, so sorting uses the full string,
                        // not its tokens.
                        Field field = new Field(column, val, storeStatus ? IndexUtils.TYPE_STORED : IndexUtils.TYPE_NOT_STORED);
                        doc.add(field);
                        doc.add(new SortedDocValuesField(column, new BytesRef(val)));
                    } else if ("sortedNoAnalyzed".equals(indexStatus)) {
                        // An untokenized, docs-only field without norms makes the whole value one
                        // exact-match term; for example "New York" becomes a single term rather
                        // than "new" and "york".
                        FieldType fieldType = new FieldType();
                        fieldType.setTokenized(false);
                        fieldType.setIndexOptions(IndexOptions.DOCS);
                        fieldType.setStored(storeStatus);
                        fieldType.setOmitNorms(true);
                        doc.add(new Field(column, val, fieldType));
                        doc.add(new SortedDocValuesField(column, new BytesRef(val)));
                    } else {
                        IndexField indexField = new IndexField();
                        indexField.setIndexStatus(indexStatus);
                        FieldType type = IndexUtils.getIndexFieldType(indexField);
                        // The form's store flag overrides whatever storage setting IndexUtils
                        // chose for this type.
                        type.setStored(storeStatus);
                        doc.add(new Field(column, val, type));
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Add LongPoint.
     *
     * @param doc
     *            Document
     * @param fieldname
     *            fieldname
     * @param num
     *            number
     * @param store
     *            whether store field
     */
    private void addLongPoint(Document doc, String fieldname, Long num, boolean store) {
        // The point supports exact and range queries, the doc values support sorting, and a
        // separate stored copy is added only when storing is requested.
        doc.add(new LongPoint(fieldname, num));
        doc.add(new NumericDocValuesField(fieldname, num));
        if (store) {
            doc.add(new StoredField(fieldname, num));
        }
    }

    /**
     * Add IntPoint.
     *
     * @param doc
     *            Document
     * @param fieldname
     *            fieldname
     * @param num
     *            number
     * @param store
     *            whether store field
     */
    private void addIntPoint(Document doc, String fieldname, Integer num, boolean store) {
        doc.add(new IntPoint(fieldname, num));
        // The int is widened to long for the numeric doc values.
        doc.add(new NumericDocValuesField(fieldname, num));
        if (store) {
            doc.add(new StoredField(fieldname, num));
        }
    }

    /**
     * Add FloatPoint.
     *
     * @param doc
     *            Document
     * @param fieldname
     *            fieldname
     * @param num
     *            number
     * @param store
     *            whether store field
     */
    private void addFloatPoint(Document doc, String fieldname, Float num, boolean store) {
        // Unlike the long and int helpers, no doc values are added here, so these values can be
        // queried by range but not sorted through doc values.
        doc.add(new FloatPoint(fieldname, num));
        if (store) {
            doc.add(new StoredField(fieldname, num));
        }
    }

    /**
     * Add DoublePoint.
     *
     * @param doc
     *            Document
     * @param fieldname
     *            fieldname
     * @param num
     *            number
     * @param store
     *            whether store field
     */
    private void addDoublePoint(Document doc, String fieldname, Double num, boolean store) {
        // Same layout as the float helper: a point for queries plus an optional stored copy, with
        // no doc values.
        doc.add(new DoublePoint(fieldname, num));
        if (store) {
            doc.add(new StoredField(fieldname, num));
        }
    }
}
