package com.motorola.blur.service.blur.ws;

/**
 * What an app bound with BIND_WSPROXY_SVC can do: send one web request through the service.
 * The answer comes back as a broadcast with responseAction (and responseCategory, if given).
 * Returns an ErrorTranslator.ErrorCodes value: 0 when the request was taken.
 */
interface IAppWSProxy {
    int sendRequest(String appId, String appSecret, String rootUrl, String method, in byte[] body,
            String reqKey, String responseAction, String responseCategory);
}
