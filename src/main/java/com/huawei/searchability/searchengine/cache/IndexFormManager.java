package com.huawei.searchability.searchengine.cache;

import com.huawei.searchability.searchengine.common.IndexForm;
import com.huawei.searchability.xml.XmlSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IndexFormManager.
 *
 */
public class IndexFormManager {
    /**
     * One service per package, created lazily and never removed.
     */
    private static final Map<String, IndexFormCacheService> INDEX_FORM_SERVICE_MAP = new
            HashMap<>();

    private static final Object LOCK = new Object();

    /**
     * Set IndexForms to cache before insert or update data.
     *
     * @param pkgName pkgName
     * @param version configuration version number
     * @param indexForms configuration forms from client
     * @return returnCode
     */
    public static int setIndexForms(String pkgName, int version, List<IndexForm> indexForms) {
        IndexFormCacheService indexFormCacheService = getIndexService(pkgName);
        return indexFormCacheService.setIndexForms(pkgName, version, indexForms);
    }

    /**
     * Clear IndexForms.
     *
     * @param pkgName pkgName
     * @return result index forms file cleared status
     */
    public static int clearIndexForms(String pkgName) {
        IndexFormCacheService indexFormCacheService = getIndexService(pkgName);
        return indexFormCacheService.clearIndexForms(pkgName);
    }

    /**
     * Get IndexForms from cache.
     *
     * @param pkgName pkgName
     * @return raw data
     */
    public static List<IndexForm> getIndexForms(String pkgName) {
        IndexFormCacheService indexFormCacheService = getIndexService(pkgName);
        return indexFormCacheService.getIndexForms();
    }

    /**
     * Get indexForm Version from cache.
     *
     * @param pkgName pkgName
     * @return raw data Version
     */
    public static int getIndexFormVersion(String pkgName) {
        IndexFormCacheService indexFormCacheService = getIndexService(pkgName);
        return indexFormCacheService.getIndexFormVersion();
    }

    /**
     * Get searchFields from cache.
     *
     * @param pkgName pkgName
     * @return field names
     */
    public static List<String> getSearchFields(String pkgName) {
        IndexFormCacheService indexFormCacheService = getIndexService(pkgName);
        return indexFormCacheService.getSearchFields();
    }

    /**
     * Get groupFields from cache.
     *
     * @param pkgName pkgName
     * @return field names to be sorted
     */
    public static List<String> getGroupFields(String pkgName) {
        IndexFormCacheService indexFormCacheService = getIndexService(pkgName);
        return indexFormCacheService.getGroupFields();
    }

    private static IndexFormCacheService getIndexService(String pkgName) {
        // Guards the map from concurrent first access; calls on the returned service are not under
        // this lock.
        synchronized (LOCK) {
            IndexFormCacheService indexFormCacheService = INDEX_FORM_SERVICE_MAP
                    .get(pkgName);
            if (indexFormCacheService == null) {
                // The settings object is bound to pkgName, so each package reads and writes its
                // own file.
                XmlSettings xmlSettings = new XmlSettings(pkgName);
                indexFormCacheService = new IndexFormCacheService(xmlSettings);
                INDEX_FORM_SERVICE_MAP.put(pkgName, indexFormCacheService);
            }
            return indexFormCacheService;
        }
    }

    /**
     * Get the field name of the first primary key form.
     *
     * @param indexForms index forms
     * @return primary key field name, or null if there is none
     */
    public static String getPrimaryKey(final List<IndexForm> indexForms) {

        if (indexForms == null || indexForms.isEmpty()) {
            return null;
        }

        String primaryKey = null;

        // Takes the first primary key in list order and skips null entries; it does not check that
        // only one exists.
        for (IndexForm indexForm : indexForms) {
            if (indexForm == null || !indexForm.isPrimaryKey()) {
                continue;
            }

            primaryKey = indexForm.getIndexFieldName();
            break;
        }

        return primaryKey;
    }
}
