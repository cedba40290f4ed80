package com.huawei.searchability.searchengine.service.search;

import java.util.ArrayList;

import org.apache.lucene.document.Document;

/**
 * 检索索引引擎接口
 *
 */
public interface IIndexSearchManagerService {
    /**
     * 查询索引
     *
     * @param packageName    应用名
     * @param queryString    检索字串
     * @param queryFieldList 检索域
     * @param groupId        分组ID
     * @return 返回符合查询条件的文档列表
     */
    ArrayList<Document> search(String packageName, String queryString, String[] queryFieldList,
                               String groupId);
}
