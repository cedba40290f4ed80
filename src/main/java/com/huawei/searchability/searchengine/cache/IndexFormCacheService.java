/*
 * Persists one set of index field definitions through XmlSettings and reads them back, reloading
 * the settings file on every read instead of keeping them in memory. Writes are versioned. A new
 * version is validated and then saved. Resubmitting the stored version succeeds only when the
 * field list matches, and it saves nothing. Results are integer codes: 1 for success, 0 for a
 * persist or clear failure, -1 for a same-version mismatch, -2 for a validation failure, -3 for a
 * negative version, and -4 when no version is stored.
 */
package com.huawei.searchability.searchengine.cache;

import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.utils.logger.LogUtil;
import com.huawei.searchability.xml.XmlSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class IndexFormCacheService {
    private static final String TAG = "IndexFormCacheService";

    /**
     * A loaded version equal to -1 is treated as no stored data, the same as a null or empty list.
     */
    private static final int DEFAULT_VERSION = -1;

    private XmlSettings xmlSettings;

    public IndexFormCacheService(XmlSettings xmlSettings) {
        this.xmlSettings = xmlSettings;
    }

    int clearIndexForms(String pkgName) {
        LogUtil.it(TAG, "clear indexForms of " + pkgName);
        // The package name is only logged. The file cleared is whichever one this service's
        // xmlSettings manages.
        boolean ret = xmlSettings.clearFile();
        return ret ? 1 : 0;
    }

    /**
     * Set indexform to cache.
     *
     * @param pkgName pkgName
     * @param version version
     * @param indexFormsList indexFormsList
     * @return status code
     */
    int setIndexForms(
            final String pkgName,
            final int version,
            final List<IndexForm> indexFormsList) {
        LogUtil.it(TAG, "client " + pkgName + " setIndexForms start, version: " + version);

        // If input version is illegal, return error.
        if (version < 0) {
            // This check runs before any file access, so a negative version never reads or changes
            // stored data.
            return -3;
        }

        IndexFormCache oldIndexFormCache = retrieveIndexForms();

        if (oldIndexFormCache != null) {
            LogUtil.it(TAG, "old version is " + oldIndexFormCache.getVersion());
        }

        int ret = 1;
        // Example: stored version 3 holds fields a and b. Calling setIndexForms(3, [a, b]) returns
        // 1, and calling it with [a, c] returns -1. Calling it with version 4, or with nothing
        // stored, validates and saves.
        if (oldIndexFormCache != null && oldIndexFormCache.getVersion() == version) {
            // If input version is same as related version
            // the config should also be same
            List<IndexForm> oldIndexFormList = oldIndexFormCache.getIndexFormList();
            if (!indexFormListsEquals(indexFormsList, oldIndexFormList)) {
                LogUtil.et(TAG, "same version cannot update indexForms");
                return -1;
            }
        } else {
            // version is not same, just update it.
            ret = updateIndexForms(version, indexFormsList);
        }

        LogUtil.it(TAG, "client " + pkgName + " setIndexForms end, resultCode: " + ret);
        return ret;
    }

    private boolean indexFormListsEquals(List<IndexForm> listLeft, List<IndexForm> listRight) {
        // Both lists are sorted in place by field name, descending. Equality then needs equal
        // sizes and every right element to be found in the left one through IndexForm.equals.
        final Comparator<IndexForm> comparator =
                (s1, s2) -> s2.getIndexFieldName().compareTo(s1.getIndexFieldName());
        Collections.sort(listLeft, comparator);
        Collections.sort(listRight, comparator);
        return listLeft.size() == listRight.size() && listLeft.containsAll(listRight);
    }

    private int updateIndexForms(final int version, final List<IndexForm> indexFormsList) {
        // Validate
        IndexFormCache newIndexFormCache = new IndexFormCache(indexFormsList, version);
        // Validation passes only for exactly one primary key with a no-analysis type. Otherwise
        // the method returns -2 and nothing is written.
        if (newIndexFormCache.validate() == 1) {
            return saveIndexForms(version, indexFormsList);
        }
        return -2;
    }

    /**
     * Get indexForm version
     *
     * @return indexForm version, or -4 if none is stored
     */
    int getIndexFormVersion() {
        IndexFormCache indexFormCache = retrieveIndexForms();
        // The value -4 cannot clash with a version saved here, because setIndexForms rejects
        // negative versions.
        return indexFormCache == null ? -4 : indexFormCache.getVersion();
    }

    /**
     * Get index forms.
     *
     * @return List of IndexForm
     */
    List<IndexForm> getIndexForms() {
        IndexFormCache indexFormCache = retrieveIndexForms();
        return indexFormCache == null ? null : indexFormCache.getIndexFormList();
    }

    /**
     * Get search fields
     *
     * @return List of field names
     */
    List<String> getSearchFields() {
        IndexFormCache indexFormCache = retrieveIndexForms();
        // The method returns null when nothing is stored, but an empty list when data exists and
        // no field is searchable.
        return (indexFormCache != null) ? indexFormCache.getSearchFields() : null;
    }

    /**
     * Get group fields
     *
     * @return List of group field names
     */
    List<String> getGroupFields() {
        IndexFormCache indexFormCache = retrieveIndexForms();
        return (indexFormCache != null) ? indexFormCache.getGroupFields() : null;
    }

    private int saveIndexForms(final int version, final List<IndexForm> indexFormsList) {
        // Both values are assigned on xmlSettings before persisting, so a failed write returns 0
        // after they are already set in memory.
        xmlSettings.setVersion(version);
        xmlSettings.setIndexForms(indexFormsList);
        try {
            xmlSettings.persistSettings();
            return 1;
        } catch (IOException e) {
            LogUtil.et(TAG, "persistSettings failed e:" + e.getMessage());
            return 0;
        }
    }

    // get raw data from cache
    private IndexFormCache retrieveIndexForms() {
        IndexFormCache result = null;
        try {
            // A load failure is only logged. The getters below then read whatever xmlSettings
            // currently holds.
            xmlSettings.loadDataFromFile();
        } catch (IOException e) {
            LogUtil.et(TAG, "retrieveIndexForms loadDataFromFile throws IOException.");
        }
        final List<IndexForm> indexFormsList = xmlSettings.getIndexForms();
        final int version = xmlSettings.getVersion();
        // For example, an empty list with version 2 yields null, and so does a non-empty list with
        // version -1.
        if (null != indexFormsList && !indexFormsList.isEmpty()
                && version != DEFAULT_VERSION) {
            result = new IndexFormCache(indexFormsList, version);
        }
        return result;
    }
}
