package com.huawei.searchability.utils.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LogUtil
 *
 */
public class LogUtil {
    /**
     * Every tag shares this one logger; the tag only prefixes the text.
     */
    private static final Logger logger = Logger.getLogger("SearchServiceJar");

    /**
     * CONFIG is used as the debug level, so these lines are hidden under the default INFO
     * threshold.
     */
    public static void dt(String tag, String msg, Object... args) {
        logger.log(Level.CONFIG, buildMessage(tag, msg), args);
    }

    public static void it(String tag, String msg, Object... args) {
        logger.log(Level.INFO, buildMessage(tag, msg), args);
    }

    public static void wt(String tag, String msg, Object... args) {
        logger.log(Level.WARNING, buildMessage(tag, msg), args);
    }

    public static void et(String tag, String msg, Object... args) {
        logger.log(Level.SEVERE, buildMessage(tag, msg), args);
    }

    /**
     * building message prefixed by tag
     *
     * @param tag LOG tag
     * @param msg LOG message
     * @return message prefixed with the tag, or the message alone if tag is null
     */
    private static String buildMessage(String tag, String msg) {
        // A null tag leaves the message bare instead of printing "null: ".
        if (tag == null) {
            return msg;
        } else {
            return tag + ": " + msg;
        }
    }
}
