package com.motorola.blur.service.blur.pollingmanager;

interface IPollingManagerService {
    int registerApp(String appName, String appSecret, String action, String category, long startTime,
            long interval, int startTolerance, int intervalTolerance, boolean wakeup);
    int modifyApp(String appName, String appSecret, long startTime, long interval, int startTolerance,
            int intervalTolerance, boolean wakeup);
    int unregisterApp(String appName, String appSecret);
}
