package com.huawei.searchability.searchengine.service.index;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

/**
 * Index manager service.
 *
 */
public interface IIndexManagerService {

    /**
     * Add the document field into index file.
     *
     * @param doc
     *            document
     * @return add success or fail.
     */
    boolean addDocument(Document doc);

    /**
     * Update the document field in index file.
     *
     * @param query
     *            query matching the documents to replace
     * @param doc
     *            document after updated
     * @return update document success or fail.
     */
    boolean updateDocument(Query query, Document doc);

    /**
     * Deletes Documents.
     *
     * @param deleteQueries
     *            The queries; all documents matching them will be deleted.
     * @return Deleted Document success or fail.
     */
    boolean deleteDocuments(List<Query> deleteQueries);

    /**
     * Close writer.
     */
    void closeWriter();
}
