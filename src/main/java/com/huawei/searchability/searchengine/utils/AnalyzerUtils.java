package com.huawei.searchability.searchengine.utils;

import com.huawei.searchability.searchengine.analyzer.EmptyAnalyzer;
import com.huawei.searchability.searchengine.analyzer.ODMFAnalyzer;
import com.huawei.searchability.searchengine.common.IndexForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

/**
 * Builds the analyzer that matches each field's index type.
 */
public class AnalyzerUtils {
    /**
     * Shared by every wrapper this class builds; each call builds a new wrapper but not new
     * instances of these two.
     */
    private static final Analyzer EMPTY_ANALYZER = new EmptyAnalyzer();

    private static final Analyzer KEYWORD_ANALYZER = new KeywordAnalyzer();

    private AnalyzerUtils() {
    }

    /**
     * Get an analyzer per field: analyzed fields get the FI analyzer, sorted fields are split on
     * white space and "|", and every other field is kept whole.
     *
     * @param indexForms index forms, or null
     * @return the per-field analyzer, with the FI analyzer for fields not in the forms
     */
    public static Analyzer getWrapperAnalyzer(List<IndexForm> indexForms) {
        Analyzer fiAnalyzer = ODMFAnalyzer.getFiAnalyzer();
        Map<String, Analyzer> fieldAnalyzers = new HashMap<>();
        if (indexForms != null) {
            for (IndexForm indexForm : indexForms) {
                // Forms without a field name are skipped, so those fields fall back to the default
                // analyzer.
                if (indexForm == null || indexForm.getIndexFieldName() == null) {
                    continue;
                }
                String indexType = indexForm.getIndexType();
                // Any other type, null included, gets the keyword analyzer, which keeps the whole
                // value as one token.
                Analyzer analyzer = KEYWORD_ANALYZER;
                if ("analyzed".equals(indexType) || "analyzedNoNorms".equals(indexType)) {
                    analyzer = fiAnalyzer;
                } else if ("sorted".equals(indexType)) {
                    analyzer = EMPTY_ANALYZER;
                }
                // When two forms name the same field, the later one wins.
                fieldAnalyzers.put(indexForm.getIndexFieldName(), analyzer);
            }
        }
        // Fields missing from the map use fiAnalyzer, as do all fields when indexForms is null or
        // empty.
        return new PerFieldAnalyzerWrapper(fiAnalyzer, fieldAnalyzers);
    }
}
