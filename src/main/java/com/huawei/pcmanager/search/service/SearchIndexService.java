/*
 * Contract for supplying the field definitions that make up a search index.
 */
package com.huawei.pcmanager.search.service;

import com.huawei.searchability.searchengine.common.IndexForm;

import java.util.List;

/**
 * 搜索索引信息
 */
public interface SearchIndexService {

    List<IndexForm> getIndexFormList();

}
