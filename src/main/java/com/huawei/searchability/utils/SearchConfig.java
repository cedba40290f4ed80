package com.huawei.searchability.utils;

import com.huawei.searchability.utils.logger.LogUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * SearchConfig
 *
 */
public class SearchConfig {
    /* LOG tag */
    private static final String TAG = "SearchConfig";

    private static final Object LOCK = new Object();

    /**
     * Prefix of a file URL path; stripping it leaves the absolute file system path, which keeps
     * its leading slash when it has no drive letter.
     */
    private static final String PATH_HEAD = "file:/";

    private static final String JAR = ".jar";

    private static final String SEPARATOR = "/";

    private static final String PROPERTIES_FILE = "search_config.properties";

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object.
     */
    private static volatile SearchConfig instance = null;

    /**
     * Volatile so a reload on one thread is seen by readers on others.
     */
    private volatile Properties props = null;

    // Create instance
    public static SearchConfig getInstance() {
        // Double-checked locking: the outer test skips the lock once created, the inner test stops
        // a second creation.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SearchConfig();
                }
            }
        }
        return instance;
    }

    // Properties already loaded
    private boolean isLoaded() {
        // An empty file or a failed load counts as not loaded, so every getProperty retries the
        // load.
        return props != null && !props.isEmpty();
    }

    // Load configuration
    private void loadProperties() {
        LogUtil.it(TAG, "begin to loadProperties");
        // Assigned before any early return, so props is never null after this call.
        props = new Properties();

        // Read configuration file(search_config.properties) from the directory of the jar or of this class
        // When the project is packaged into jar, localPath is: file:/*absolutePath*/xx.jar!/*relativePath*/
        URL url = SearchConfig.class.getResource("");
        if (url == null) {
            LogUtil.et(TAG, "loadProperties is null");
            return;
        }
        String path = url.getPath();
        try {
            // Decoding turns escapes such as %20 back into characters so FileInputStream gets a
            // real path.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.et(TAG, "path decode error");
        }
        int fileStrIndex = path.indexOf(PATH_HEAD);
        if (fileStrIndex >= 0) {
            path = path.substring(PATH_HEAD.length());
            if (path.indexOf(':') != 1) {
                path = SEPARATOR + path;
            }
        }
        int index = path.indexOf(JAR);
        String realPath = null;
        // Inside a jar the path is cut at ".jar" and then after the last slash, so the file is
        // looked up next to the jar itself.
        if (index > 0) {
            path = path.substring(0, index);
            index = path.lastIndexOf(SEPARATOR) + 1;
            realPath = path.substring(0, index);
            realPath = realPath + PROPERTIES_FILE;
        } else {
            // Outside a jar the file sits in this class's own package directory.
            realPath = path + PROPERTIES_FILE;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(realPath))) {
            props.load(in);
        } catch (IOException e) {
            LogUtil.et(TAG, "loadProperties throws IOException");
        }
    }

    // Get property; one thread at a time, so none reads the properties while another loads them
    public synchronized String getProperty(String fieldName) {
        if (!isLoaded()) {
            loadProperties();
        }
        if (props == null) {
            LogUtil.et(TAG, "getProperty props is still null");
            // Missing keys and unloaded config both yield an empty string, never null.
            return "";
        } else if (props.containsKey(fieldName)) {
            return props.getProperty(fieldName);
        }
        return "";
    }
}
