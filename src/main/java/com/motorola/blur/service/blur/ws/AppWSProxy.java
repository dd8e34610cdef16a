/*
 * Lets apps send web requests through the shared MMApiWebService without handling the transport
 * themselves. The binder checks and wraps each call in an AppRequest and hands it to the web
 * service with a callback. The request later creates an AppResponse that carries the app's
 * response action and category, and the callback turns it into the broadcast. sendRequest returns
 * at once; its result reports only whether the request was accepted.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Intent;
import android.os.IBinder;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.Locale;

/**
 * The web service proxy that apps bind to with BIND_WSPROXY_SVC: an app's request goes out
 * through MMApiWebService with the device's credentials, and its response comes back to the app as
 * a broadcast with the action (and category) the app named, carrying
 * MMApiWSResponse.KEY_RESPONSE_DATA, KEY_STATUS, KEY_ERROR and KEY_REQ_KEY.
 */
public class AppWSProxy {
    private static final String LOG_TAG = "AppWSProxy";

    /** The HTTP status of the answer (0 when none came). */
    public static final String KEY_STATUS = "com.motorola.blur.service.ws.key.status";
    /** The ErrorTranslator.ErrorCodes value of the answer. */
    public static final String KEY_ERROR = "com.motorola.blur.service.ws.key.error";
    /**
     * The caller's own request key, returned unchanged so the app can match a response to its
     * request.
     */
    public static final String KEY_REQ_KEY = "com.motorola.blur.service.ws.key.reqkey";

    private final MMApiWebService mWebService;
    private final IPlatform mPlatform;

    private final IAppWSProxy.Stub mBinder = new IAppWSProxy.Stub() {
        @Override
        public int sendRequest(String appId, String appSecret, String rootUrl, String method,
                byte[] body, String reqKey, String responseAction, String responseCategory) {
            MMApiWSRequest.HttpRequestType type;
            try {
                // Uppercasing with Locale.US maps "get" to GET whatever the device locale. A null
                // method or an unknown name throws a RuntimeException, which is caught and leaves
                // type null so the check below refuses it.
                type = MMApiWSRequest.HttpRequestType.valueOf(method.toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                type = null;
            }
            // Secret, body, request key and response category may be null; only these four are
            // required.
            if (appId == null || rootUrl == null || responseAction == null || type == null) {
                Log.e(LOG_TAG, "sendRequest(): refusing a request without app id, root url, "
                        + "response action or a known method");
                return ErrorCodes.IllegalArgumentError.toValue();
            }
            AppRequest req = new AppRequest(appId, appSecret, rootUrl, type, body, responseAction,
                    responseCategory);
            req.setReqKey(reqKey);
            // The callback runs when the web service produces a response; by then sendRequest has
            // already returned None.
            mWebService.initiateWebRequest(req, new MMApiWebService.WSRequestCallback() {
                @Override
                public void onResponse(MMApiWSResponse response) {
                    _sendResponse(response);
                }
            });
            return ErrorCodes.None.toValue();
        }
    };

    public AppWSProxy(MMApiWebService webService, IPlatform platform) {
        mWebService = webService;
        mPlatform = platform;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    private void _sendResponse(MMApiWSResponse response) {
        Intent intent = new Intent(response.getAction());
        if (response.getIntentCategory() != null) {
            intent.addCategory(response.getIntentCategory());
        }
        intent.putExtra(MMApiWSResponse.KEY_RESPONSE_DATA, response.getRawMsgData());
        // The status and error are sent as ints, the error through toValue, so receivers need no
        // service classes to read them.
        intent.putExtra(KEY_STATUS, response.getStatusCode());
        intent.putExtra(KEY_ERROR, response.getError().toValue());
        intent.putExtra(KEY_REQ_KEY, response.getReqKey());
        BSUtils.sendBroadcast(mPlatform.getContext(), intent);
    }

    /** An app's request: its own app id and secret, root url, method and body. */
    private static class AppRequest extends MMApiWSRequest {
        private final String mRootUrl;
        private final String mResponseAction;
        private final String mResponseCategory;

        AppRequest(String appId, String appSecret, String rootUrl, HttpRequestType type,
                byte[] body, String responseAction, String responseCategory) {
            mAppId = appId;
            mAppSecret = appSecret;
            mRootUrl = rootUrl;
            mHttpRequestType = type;
            mData = body;
            mResponseAction = responseAction;
            mResponseCategory = responseCategory;
        }

        @Override
        protected String getRootUrl() {
            return mRootUrl;
        }

        /**
         * Every app request is marked secure regardless of its root url.
         */
        @Override
        public boolean isSecure() {
            return true;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // The response action and category travel from the request into the response, which is
            // how _sendResponse knows where to broadcast without any table of pending requests.
            return new AppResponse(statusCode, data, mResponseAction, mResponseCategory);
        }

        @Override
        public String id() {
            // All app requests share one id, the proxy's log tag.
            return LOG_TAG;
        }
    }

    private static class AppResponse extends MMApiWSResponse {
        private final String mAction;

        AppResponse(int statusCode, byte[] data, String action, String category) {
            super(statusCode, data);
            mAction = action;
            mIntentCategory = category;
            // Set after the superclass constructor has taken the status and data; the response
            // counts as ok only when getError reports None.
            mIsOk = getError() == ErrorCodes.None;
        }

        @Override
        public String getAction() {
            return mAction;
        }
    }
}
