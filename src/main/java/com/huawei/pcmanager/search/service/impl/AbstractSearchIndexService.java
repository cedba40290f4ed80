/*
 * Supplies the seven index field definitions shared by the file and gallery index services, which
 * build on buildBaseIndexForms.
 */
package com.huawei.pcmanager.search.service.impl;

import com.huawei.pcmanager.search.service.SearchIndexService;
import com.huawei.searchability.searchengine.common.IndexForm;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSearchIndexService implements SearchIndexService {

    /**
     * Shared fields in a fixed order; only "id" is the primary key, and "full_name" is the only one
     * not stored.
     */
    protected List<IndexForm> buildBaseIndexForms() {
        // A new list on each call, so subclasses can append their own fields without changing what
        // other calls return.
        List<IndexForm> indexForms = new ArrayList<>();
        // Only name uses the analyzed mode; type and category use sortedNoAnalyzed, and the rest
        // use noAnalyzed.
        indexForms.add(new IndexForm("id", true, "noAnalyzed", true, false));
        indexForms.add(new IndexForm("pid", false, "noAnalyzed", true, false));
        indexForms.add(new IndexForm("name", false, "analyzed", true, true));
        indexForms.add(new IndexForm("full_name", false, "noAnalyzed", false, true));
        indexForms.add(new IndexForm("type", false, "sortedNoAnalyzed", true, false));
        indexForms.add(new IndexForm("category", false, "sortedNoAnalyzed", true, false));
        indexForms.add(new IndexForm("disk_name", false, "noAnalyzed", true, false));
        return indexForms;
    }

}
