/*
 * Gallery index fields: exactly the shared base fields, with no content field added.
 */
package com.huawei.pcmanager.search.service.impl;

import com.huawei.searchability.searchengine.common.IndexForm;

import java.util.List;

public class SearchGalleryIndexService extends AbstractSearchIndexService {

    @Override
    public List<IndexForm> getIndexFormList() {
        return buildBaseIndexForms();
    }

}
