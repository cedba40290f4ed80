package com.huawei.searchability.searchengine.utils;

import com.huawei.searchability.utils.logger.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * Locates the index folder and the folders inside it.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * The index root is this folder in the working folder, beside the index form files.
     */
    private static final String INDEX_DIR_NAME = "index";

    private FileUtils() {
    }

    /**
     * Get the absolute path of the index root folder.
     *
     * @return index root path
     */
    public static String getIndexDirectoryPath() {
        return getDirectory().getAbsolutePath();
    }

    /**
     * Get the index root folder.
     *
     * @return index root folder
     */
    public static File getDirectory() {
        return new File(INDEX_DIR_NAME).getAbsoluteFile();
    }

    /**
     * Get a folder under a parent folder.
     *
     * @param parentPath parent folder path
     * @param childPath child path under the parent
     * @return the child folder, or null when either path is empty or the path can't be resolved
     */
    public static File getDirPath(String parentPath, String childPath) {
        if (TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(childPath)) {
            return null;
        }
        try {
            return new File(parentPath, childPath).getCanonicalFile();
        } catch (IOException e) {
            LogUtil.et(TAG, "getDirPath has IOException: " + e.getMessage());
            return null;
        }
    }

    /**
     * Delete a file, or a folder with all it holds.
     *
     * @param file file or folder
     * @return true when it is gone
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
