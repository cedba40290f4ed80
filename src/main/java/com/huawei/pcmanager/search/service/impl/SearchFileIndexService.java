package com.huawei.pcmanager.search.service.impl;

import com.huawei.searchability.searchengine.common.IndexForm;

import java.util.ArrayList;
import java.util.List;

public class SearchFileIndexService extends AbstractSearchIndexService {
    @Override
    public List<IndexForm> getIndexFormList() {
        // Copies the base fields and then appends "content" as the last field.
        List<IndexForm> indexForms = new ArrayList<>();
        indexForms.addAll(buildBaseIndexForms());
        indexForms.add(buildContentIndexForm());
        return indexForms;
    }

    private IndexForm buildContentIndexForm() {
        // Content is analyzed like "name" but, unlike it, has the fourth flag false.
        return new IndexForm("content", false, "analyzed", false, false);
    }
}
