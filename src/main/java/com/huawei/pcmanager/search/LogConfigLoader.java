/*
 * Loads java.util.logging settings from a fixed properties file into the global LogManager. If the
 * file is missing or unreadable, the existing configuration stays and one warning is logged.
 */
package com.huawei.pcmanager.search;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * 初始化日志配置信息
 */
public final class LogConfigLoader {
    private static final Logger LOGGER = Logger.getLogger(LogConfigLoader.class.getName());

    private LogConfigLoader() {
        // do nothing
    }

    /**
     * 初始化日志配置
     */
    public static void initLogConfig() {
        File logFile = new File("C:\\Program Files\\Huawei\\PCManager\\search\\log.properties");
        try (FileInputStream fis = new FileInputStream(logFile)) {
            // readConfiguration resets the LogManager before applying the file, so any logging
            // settings made earlier in code are replaced.
            LogManager.getLogManager().readConfiguration(fis);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Init log config error.");
        }
    }
}
