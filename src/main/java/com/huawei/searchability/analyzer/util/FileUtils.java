package com.huawei.searchability.analyzer.util;

import com.huawei.searchability.analyzer.exception.FiException;
import com.huawei.searchability.analyzer.separator.SeparatorBinFactory;
import com.huawei.searchability.utils.logger.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

/**
 * 文件工具类，负责关闭流及加载分隔符配置文件。
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            LogUtil.et(TAG, "Failed to close closeable.");
        }
    }

    /**
     * Reads until the buffer is full or the input ends, since one read may return fewer chars.
     *
     * @param reader input
     * @param buffer buffer to fill from its start
     * @return number of chars read
     * @throws IOException if reading fails
     */
    public static int read(Reader reader, char[] buffer) throws IOException {
        int numberRead = 0;
        int readCount;
        while (numberRead < buffer.length
                && (readCount = reader.read(buffer, numberRead, buffer.length - numberRead)) > 0) {
            numberRead += readCount;
        }
        return numberRead;
    }

    /**
     * 加载分隔符参数获取Properties对象。
     *
     * @return 返回获取的Properties对象。
     * @throws FiException 获取properties过程中引起的异常。
     */
    public static Properties getProperties() throws FiException {
        String path = "analyzer/fi-analysis.properties";

        Properties properties = new Properties();
        // Loads through SeparatorBinFactory's loader, so the file must be on that class's
        // classpath.
        ClassLoader classLoader = SeparatorBinFactory.class.getClassLoader();
        if (classLoader == null) {
            throw new FiException("getProperties failed. classLoader is null.");
        }
        // The path is relative to the classpath root, with no leading slash.
        InputStream in = classLoader.getResourceAsStream(path);
        if (in == null) {
            throw new FiException("getProperties failed. InputStream is null.");
        }
        try {
            properties.load(in);
        } catch (IOException e) {
            throw new FiException("Loading properties failed. " + e.getMessage());
        } finally {
            try {
                // Closed in finally even when loading fails. A close failure is only logged, and
                // the loaded properties are still returned.
                in.close();
            } catch (IOException e) {
                LogUtil.et(TAG, "Failed to close inputStream.");
            }
        }
        return properties;
    }
}
