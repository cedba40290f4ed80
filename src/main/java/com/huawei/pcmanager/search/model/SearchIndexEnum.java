/*
 * Names the two search indexes, file and gallery, each by the string returned from getIndexName.
 */
package com.huawei.pcmanager.search.model;

public enum SearchIndexEnum {

    SEARCH_FILE_INDEX("SearchFileIndex"),
    SEARCH_GALLERY_INDEX("SearchGalleryIndex");
    private String indexName;

    private SearchIndexEnum(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }


}
