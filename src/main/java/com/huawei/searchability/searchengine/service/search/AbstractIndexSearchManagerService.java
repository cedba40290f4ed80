/*
 * Runs a search over a Lucene index stored under a per-package, per-group directory and returns
 * the matched documents. executeSearch checks the inputs and escapes the query. It then opens the
 * directory, reader and searcher, builds a fresh GroupingSearch, and either runs a wildcard search
 * across the fields or hands off to the subclass's groupSearch. groupSearch can call
 * executeGroupSearch and getTopGroups, which in turn call the subclass hooks buildQuery,
 * setFieldBoost and getSorter. The fields mReader, mSearcher, mSearchDirectory, mGroupSearch and
 * timeFieldName are set once per call and released in executeSearch's finally block, so those
 * helpers only work while executeSearch is running. Hits are grouped on "_id", with one document
 * kept per group.
 */
package com.huawei.searchability.searchengine.service.search;

import com.huawei.searchability.searchengine.analyzer.ODMFAnalyzer;
import com.huawei.searchability.searchengine.common.Attributes;
import com.huawei.searchability.searchengine.rank.HwSimilarity;
import com.huawei.searchability.searchengine.utils.FileUtils;
import com.huawei.searchability.searchengine.utils.SearchUtils;
import com.huawei.searchability.searchengine.utils.TextUtils;
import com.huawei.searchability.utils.SearchConfig;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public abstract class AbstractIndexSearchManagerService implements IIndexSearchManagerService {
    private static final String TAG = "AbstractIndexSearchManagerService";

    private static final String TOKEN_STREAM_FIELD_NAME_TEMP = "temp";
    /**
     * One document is kept per "_id" group, so a document indexed several times under the same id
     * comes back once.
     */
    private static final int GROUP_DOCS_LIMIT = 1;
    private static final int GROUP_OFFSET = 0;
    /**
     * Number of groups returned when the configured "groupLimit" is not an int; the first group is
     * at index 0.
     */
    private static final int GROUP_LIMIT = 10;

    /**
     * Set by openSearcher and closed by closeSearcher. Both run inside a single executeSearch
     * call.
     */
    protected IndexReader mReader = null;
    protected IndexSearcher mSearcher = null;
    protected Directory mSearchDirectory = null;

    /**
     * Read by sortByTime's comparator. It is refreshed from getTimeFieldName on every
     * executeSearch.
     */
    private String timeFieldName = null;

    private GroupingSearch mGroupSearch = null;

    private static GroupingSearch newGroupSearch() {
        GroupingSearch groupSearch = new GroupingSearch("_id");
        groupSearch.setIncludeMaxScore(true);
        groupSearch.setGroupDocsLimit(GROUP_DOCS_LIMIT);
        return groupSearch;
    }

    /**
     * 查询,模糊或普通
     *
     * @return 符合条件的结果集
     */
    public ArrayList<Document> search(String pkgName, String queryString, String[] fields, String groupId) {
        return executeSearch(pkgName, queryString, fields, null, groupId);
    }

    /**
     * Returns null for an empty query or package, for a directory that can't be opened, and for
     * any IOException or RuntimeException. Otherwise it returns whatever the wildcard search or
     * the subclass's groupSearch returns. The finally block closes the reader and directory on
     * every path, including the early returns.
     */
    protected ArrayList<Document> executeSearch(String pkgName, String queryString, String[] fields,
                                                List<Attributes> attributesList, String groupId) {
        try {
            LogUtil.it(TAG, "executeSearch begins.");
            if (TextUtils.isEmpty(queryString)) {
                return null;
            }
            if (TextUtils.isEmpty(pkgName)) {
                return null;
            }
            // 将查询字符串里的转义字符、保留字符等替换为"\"+"对应字符"
            queryString = QueryParser.escape(queryString.trim());

            if (!openSearcher(pkgName, groupId)) {
                LogUtil.et(TAG, "openSearcher failed.");
                return null;
            }
            // A GroupingSearch keeps the groups of its last search and then finds only those, so
            // every search starts with a new one.
            mGroupSearch = newGroupSearch();

            // Must be set before wildcardSearch or groupSearch runs, because sortByTime reads it.
            timeFieldName = getTimeFieldName(pkgName);

            // 查询语句中有无法识别的词时，走通配符查询
            if (SearchUtils.isNonrecognitionStr(queryString)) {
                LogUtil.it(TAG, "go to wildcard search");
                return wildcardSearch(queryString, fields);
            }
            LogUtil.it(TAG, "executeSearch escapeQueryString.");
            // Only the grouped path is lowercased. The wildcard path above uses the escaped text
            // with its case unchanged.
            queryString = queryString.toLowerCase(Locale.ENGLISH);
            return groupSearch(pkgName, queryString, fields, attributesList);

        } catch (IOException ioExp) {
            LogUtil.et(TAG, "executeSearch has IOException：" + ioExp.getMessage());
            return null;
        } catch (RuntimeException runExp) {
            LogUtil.et(TAG, "executeSearch has RuntimeException：" + runExp.getMessage());
            return null;
        } finally {
            closeSearcher();
        }
    }

    /**
     * Call this method to instantiate IndexReader and IndexSearcher.
     *
     * @param pkgName pkgName.
     * @param groupId groupId.
     * @return If dir is invalid then return false. If not return true.
     * @throws IOException If opening the index reader fails.
     */
    private boolean openSearcher(String pkgName, String groupId) throws IOException {
        // If the directory checks fail, neither the reader nor the searcher is created.
        if (!openDir(pkgName, groupId)) {
            return false;
        }
        /*
         * Open an IndexReader on the directory and an IndexSearcher on top of it
         */
        mReader = DirectoryReader.open(mSearchDirectory);
        mSearcher = new IndexSearcher(mReader);

        // Replaces the default scoring with HwSimilarity, so every score on both search paths
        // comes from it.
        mSearcher.setSimilarity(new HwSimilarity());
        return true;
    }

    /**
     * Builds the path <index root>/0/<pkgName>/<groupId>, with the user id fixed at 0. It returns
     * false, with no directory opened, if the resolved path leaves the user directory, does not
     * exist, has zero length, or throws while being resolved or opened.
     */
    protected boolean openDir(String pkgName, String groupId) {
        try {
            File indexDir = FileUtils.getDirectory();
            int userId = 0;
            String userDirPath = indexDir.getCanonicalPath() + File.separator + userId;
            String dirPath = userDirPath + File.separator + pkgName
                    + File.separator + groupId;
            File file = new File(dirPath);

            // pkgName and groupId are joined into the path as given. Resolving the canonical path
            // here keeps a value such as "../other" from reaching outside the user directory.
            if (!isInsideDir(file, userDirPath)) {
                LogUtil.et(TAG, "dir is invalid");
                return false;
            }

            if (!file.exists() || file.length() == 0) {
                LogUtil.et(TAG, "dir is invalid");
                return false;
            }

            Path path = Paths.get(file.toURI());
            mSearchDirectory = FSDirectory.open(path);
            return true;
        } catch (RuntimeException runExp) {
            LogUtil.et(TAG, "openDir has RuntimeException, packageName: %s", pkgName);
        } catch (IOException ioExp) {
            LogUtil.et(TAG, "openDir has IOException, packageName: %s", pkgName);
        }

        return false;
    }

    /**
     * Compares canonical paths and adds a trailing separator to the base. For example, with base
     * "/idx/0", "/idx/0/pkg/g" passes but "/idx/01/pkg" fails. Without the separator, that second
     * path would match as a plain string prefix.
     */
    private static boolean isInsideDir(File file, String basePath) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return canonicalPath.startsWith(prefix);
    }

    /**
     * Sort basing on the timestamp.
     *
     * @param docs docs.
     */
    protected void sortByTime(List<Document> docs) {
        // Sorts newest first: the larger long value of the time field comes first. A value that
        // does not parse as a long is logged, and the sort stops there.
        try {
            Comparator<Document> c = new Comparator<Document>() {
                public int compare(Document o1, Document o2) {
                    if (Long.parseLong(o1.getField(timeFieldName).stringValue())
                            > Long.parseLong(o2.getField(timeFieldName).stringValue())) {
                        return -1;
                    } else if (Long.parseLong(o1.getField(timeFieldName).stringValue())
                            < Long.parseLong(o2.getField(timeFieldName).stringValue())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };
            Collections.sort(docs, c);
        } catch (NumberFormatException numExp) {
            LogUtil.et(TAG, "sortByTime NumberFormatException, errMsg: " + numExp.getMessage());
        } catch (RuntimeException runExp) {
            LogUtil.et(TAG, "sortByTime Exception, errMsg: " + runExp.getMessage());
        }
    }

    /**
     * The default returns an empty name. Subclasses return the name of the field that holds the
     * timestamp.
     */
    protected String getTimeFieldName(String pkgName) {
        return "";
    }


    /**
     * wildcard search, directly use the original query
     *
     * @return documents list
     */
    private ArrayList<Document> wildcardSearch(String question, String[] fields) {
        ArrayList<Document> docs = new ArrayList<>();
        String queryWord = "*" + question + "*";
        BooleanQuery.Builder bq = new BooleanQuery.Builder();

        for (String field : fields) {
            bq.add(new WildcardQuery(new Term(field, queryWord)), BooleanClause.Occur.SHOULD);
        }
        BooleanQuery query = bq.build();

        try {
            // No group sort is set on this path by this class, so groups come in relevance order.
            TopGroups<BytesRef> topGroups = mGroupSearch.search(mSearcher, query, GROUP_OFFSET, getGroupLimit());
            if (topGroups != null) {
                // Each group holds at most one document, so this adds one document per matching
                // "_id".
                for (GroupDocs<BytesRef> groupDocs : topGroups.groups) {
                    for (ScoreDoc scoredoc : groupDocs.scoreDocs) {
                        Document document = mSearcher.doc(scoredoc.doc);
                        docs.add(document);
                    }
                }
            }
        } catch (IOException ioExp) {
            LogUtil.et(TAG, "getSearchedDocuments has IOException, errMsg: " + ioExp.getMessage());
        }
        // 排序
        sortByTime(docs);

        return docs;
    }

    /**
     * Reads "groupLimit" from SearchConfig on every call. If the value does not parse as an int,
     * it falls back to 10.
     */
    private int getGroupLimit() {
        int groupLimit = GROUP_LIMIT;
        try {
            String groupLimitStr = SearchConfig.getInstance().getProperty("groupLimit");
            groupLimit = Integer.parseInt(groupLimitStr);
        } catch (NumberFormatException e) {
            LogUtil.et(TAG, "getGroupLimit has NumberFormatException, errMsg: " + e.getMessage());
        }
        return groupLimit;
    }

    /**
     * Runs in executeSearch's finally block. The reader is closed before the directory it reads
     * from, and a failure in either step is logged without stopping the other.
     */
    protected void closeSearcher() {
        if (mReader != null) {
            try {
                mReader.close();
            } catch (RuntimeException | IOException e) {
                LogUtil.et(TAG, "IndexReader close error, errMsg: " + e.getMessage());
            }
        }

        if (mSearchDirectory != null) {
            try {
                mSearchDirectory.close();
            } catch (RuntimeException | IOException e) {
                LogUtil.et(TAG, "Directory close error, errMsg: " + e.getMessage());
            }
        }
    }

    /**
     * Segments the query string into space-separated words ending with a wildcard.
     * A single-character query just gets the wildcard appended.
     *
     * @param queryString queryString.
     * @param analyzer    analyzer.
     * @return query string with searched words.
     */
    private String makeToWords(String queryString, Analyzer analyzer) {
        if (queryString == null) {
            return null;
        }
        if (queryString.length() == 1) {
            return queryString + "*";
        }

        StringBuilder sb = new StringBuilder();
        TokenStream tokenStream = null;
        try {
            tokenStream = analyzer.tokenStream(TOKEN_STREAM_FIELD_NAME_TEMP, new StringReader(queryString));
            // Lucene requires reset() before the first incrementToken(), and close() afterwards,
            // so the analyzer can be reused.
            tokenStream.reset();

            CharTermAttribute termAtt = tokenStream.addAttribute(CharTermAttribute.class);
            while (tokenStream.incrementToken()) {
                sb.append(termAtt.toString()).append(" ");
            }
            int lastIndex = sb.length();
            sb.replace(lastIndex - 1, lastIndex, "*");
        } catch (RuntimeException | IOException e) {
            LogUtil.et(TAG, "makeToWords error, errMsg: " + e.getMessage());
        } finally {
            if (tokenStream != null) {
                try {
                    tokenStream.close();
                } catch (IOException e) {
                    LogUtil.et(TAG, "makeToWords IOException, errMsg: " + e.getMessage());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns null if tokenizing yields null, if the subclass returns no query or no sort, or if
     * the search throws an IOException. The subclass receives both the raw query and the tokenized
     * form, so it can combine exact and prefix matching.
     */
    protected TopGroups<BytesRef> getTopGroups(String pkgName, String queryString, String[] fields) {
        TopGroups<BytesRef> topGroups = null;
        try {
            Analyzer analyzer = ODMFAnalyzer.getFiAnalyzer();

            // 将检索词分词
            String qstr = makeToWords(queryString, analyzer);
            if (qstr == null) {
                return null;
            }
            Map<String, Float> boostField = setFieldBoost();
            // 由子类构建BooleanQuery对象
            BooleanQuery query = buildQuery(fields, analyzer, boostField, queryString, qstr);
            if (query == null) {
                return null;
            }

            // Sort the groups by the order given by the subclass.
            Sort sorter = getSorter(pkgName);
            // With no sort from the subclass, no search runs at all, instead of falling back to
            // relevance order.
            if (sorter == null) {
                return null;
            }
            // Sets the sort on this search's GroupingSearch.
            mGroupSearch.setGroupSort(sorter);
            topGroups = mGroupSearch.search(mSearcher, query, GROUP_OFFSET, getGroupLimit());
        } catch (IOException ioExp) {
            LogUtil.et(TAG, "getTopGroups has IOException, errMsg: " + ioExp.getMessage());
        }
        return topGroups;
    }

    /**
     * Never returns null. When getTopGroups has nothing, or a document fails to load, the list
     * holds whatever was collected so far, possibly nothing.
     */
    protected ArrayList<Document> executeGroupSearch(String pkgName, String queryString, String[] fields) {
        ArrayList<Document> hitdocs = new ArrayList<>();
        try {
            TopGroups<BytesRef> topGroups = getTopGroups(pkgName, queryString, fields);
            if (topGroups == null) {
                return hitdocs;
            }

            for (GroupDocs<BytesRef> groupDocs : topGroups.groups) {
                for (ScoreDoc scoredoc : groupDocs.scoreDocs) {
                    Document document = mSearcher.doc(scoredoc.doc);
                    hitdocs.add(document);
                }
            }
        } catch (RuntimeException | IOException e) {
            LogUtil.et(TAG, " IndexSearchEngine, search has Exception, errMsg: " + e.getMessage());
        }

        return hitdocs;
    }

    /**
     * Called once per grouped search, with the field boosts from setFieldBoost. Returning null
     * ends the search with no results.
     */
    protected abstract BooleanQuery buildQuery(String[] fields, Analyzer analyzer, Map<String, Float> boostField,
                                               String queryString, String qstr);

    protected abstract Map<String, Float> setFieldBoost();

    protected abstract ArrayList<Document> groupSearch(String pkgName, String queryString,
                                                       String[] fields, List<Attributes> attributesList);

    /**
     * The group order for the grouped path. Returning null ends the search with no results.
     */
    protected abstract Sort getSorter(String pkgName);
}
