package com.motorola.blur.service.blur;

/**
 * Told of each web-service connection attempt of an app, so failures can be backed off.
 */
public interface IConnectStatus {
    /**
     * @param appName the app the attempt was made for
     * @param connectSuccess whether the attempt reached the server
     */
    public void connectStatus(String appName, boolean connectSuccess);
}
