package com.huawei.pcmanager.search.service.impl;

import com.huawei.searchability.searchengine.common.IndexForm;

import java.util.List;

public class SearchFileIndexService extends AbstractSearchIndexService {
    @Override
    public List<IndexForm> getIndexFormList() {
        // The base fields, then "content" as the last field.
        List<IndexForm> indexForms = buildBaseIndexForms();
        indexForms.add(buildContentIndexForm());
        return indexForms;
    }

    private IndexForm buildContentIndexForm() {
        // Content is analyzed like "name" but, unlike it, is not stored.
        return new IndexForm("content", false, "analyzed", false, false);
    }
}
