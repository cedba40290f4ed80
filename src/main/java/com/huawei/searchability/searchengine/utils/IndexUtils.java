package com.huawei.searchability.searchengine.utils;

import com.huawei.searchability.database.bean.IndexField;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;

/**
 * Lucene field types for the index statuses.
 */
public class IndexUtils {
    /**
     * Tokenized text, indexed with positions, stored.
     */
    public static final FieldType TYPE_STORED = TextField.TYPE_STORED;

    /**
     * Tokenized text, indexed with positions, not stored.
     */
    public static final FieldType TYPE_NOT_STORED = TextField.TYPE_NOT_STORED;

    private IndexUtils() {
    }

    /**
     * Get a new field type for an index status and a store status.
     *
     * @param indexField index status ("analyzed", "analyzedNoNorms", "noAnalyzed" or
     *                   "noAnalyzedNoNorms"; any other is not indexed) and store status ("true" or "false")
     * @return a field type that the caller may still change
     */
    public static FieldType getIndexFieldType(IndexField indexField) {
        // A new instance each call, so a caller can change it without touching the shared TYPE_
        // constants.
        FieldType fieldType = new FieldType();
        // indexField must not be null.
        String indexStatus = indexField.getIndexStatus();
        if ("analyzed".equals(indexStatus) || "analyzedNoNorms".equals(indexStatus)) {
            fieldType.setTokenized(true);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
            // Norms, used for length normalisation in scoring, are dropped only for the NoNorms
            // variant.
            fieldType.setOmitNorms("analyzedNoNorms".equals(indexStatus));
        } else if ("noAnalyzed".equals(indexStatus) || "noAnalyzedNoNorms".equals(indexStatus)) {
            fieldType.setTokenized(false);
            // Only document ids are indexed, with no frequencies or positions, so phrase queries
            // cannot match these fields.
            fieldType.setIndexOptions(IndexOptions.DOCS);
            fieldType.setOmitNorms("noAnalyzedNoNorms".equals(indexStatus));
        } else {
            // Not indexed. Tokenized keeps the FieldType default.
            fieldType.setIndexOptions(IndexOptions.NONE);
        }
        // Only "true", in any case, marks the field as stored. Null or any other text leaves it
        // not stored.
        fieldType.setStored(Boolean.parseBoolean(indexField.getStoreStatus()));
        return fieldType;
    }
}
