/*
 * Sends proxy-manager log messages to one slf4j logger named by TAG; each method writes at its
 * matching level whatever tag it is given.
 */
package com.motorola.ccc.http.proxy;

import org.slf4j.LoggerFactory;

public class Logger {
    public static final String TAG = "HttpProxyManager";

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(TAG);

    public static void debug(String tag, String log) {
        logger.debug(log);
    }

    public static void error(String tag, String log) {
        logger.error(log);
    }

    public static void info(String tag, String log) {
        logger.info(log);
    }

    public static void warn(String tag, String log) {
        logger.warn(log);
    }
}
