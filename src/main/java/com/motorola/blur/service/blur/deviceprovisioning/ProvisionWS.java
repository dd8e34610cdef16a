/*
 * Defines the request and response for the device provisioning web service call, built on the
 * shared MMApi web-service request and response types. Request carries a JSON payload and uses
 * POST for create_device and PUT for update_device. It builds the devices.json URL with the device
 * id appended for updates and the app id as a query parameter, and it retries without limit.
 * createResponse wraps the HTTP result in Response, which parses the JSON body. It reads the error
 * and error_text fields first. Only when error equals the OK code does it read the device id,
 * session token, expiration and an optional config block with a version and settings.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.dp.exception.DPException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionWS {
    public static class Response extends MMApiWSResponse {
        private static final String LOG_TAG = "MMApiProvisionService";
        private IDeviceProvisioning.request_type mType;
        private String mDPError = "";
        private String mDPErrorText = "";
        private String mDeviceId;
        private String mSessionToken;
        private String mSessionExpiration;
        private String mSettingsVersion;
        private JSONObject mSettings;

        public Response(IDeviceProvisioning.request_type type, int statusCode, byte[] data) {
            super(statusCode, data);
            mType = type;
            // Parsing runs only when the base class reports no error; otherwise the fields keep
            // their initial values, which are empty error strings and null ids and settings.
            if (getError() == ErrorCodes.None) {
                mIsOk = true;
                if (mData != null) {
                    // decodeDPMessage parses the body separately just for the error fields. If
                    // that parse fails, mDPError stays empty and is then compared with the OK code
                    // like any other value.
                    decodeDPMessage();
                    // new String(byte[]) decodes the body with the platform default charset.
                    String respData = new String(mData);
                    try {
                        final JSONObject rdata = new JSONObject(respData);
                        Log.d(LOG_TAG, "ProvisionWS.Response: processing response data");
                        if (mDPError.equals(DPException.Error.OK.toString())) {
                            // getString throws JSONException when deviceId, sessionToken or
                            // sessionExpiration is missing, which sends control to the catch and
                            // marks a protocol error.
                            mDeviceId = rdata.getString("deviceId");
                            mSessionToken = rdata.getString("sessionToken");
                            mSessionExpiration = rdata
                                    .getString("sessionExpiration");
                            final JSONObject config = rdata.optJSONObject("config");
                            // A missing or empty config object yields no settings. A non-empty one
                            // must hold both version and settings, or the parse fails as a
                            // protocol error.
                            if (config != null && config.length() > 0) {
                                mSettingsVersion = config.getString("version");
                                mSettings = config.getJSONObject("settings");
                                Log.d(LOG_TAG,
                                        "ProvisionWS.Response: Completed parsing response and found settings");
                            } else {
                                mSettings = null;
                                Log.d(LOG_TAG,
                                        "ProvisionWS.Response: Completed parsing response.. no settings sent by server");
                            }
                        } else {
                            // A non-OK provisioning error does not call setError; the outcome is
                            // exposed only through getDPError and getDPErrorText.
                            Log.e(LOG_TAG, "ProvisionWS.Response: received error code: "
                                    + mDPError + " Extra Info: " + mDPErrorText);
                        }
                    } catch (JSONException ex) {
                        Log.e(LOG_TAG, "ProvisionWS.Response: got JSON exception for data: "
                                + respData + " ex: " + ex);
                        // The exception is kept in the base-class field alongside the
                        // ProtocolError code.
                        mException = ex;
                        setError(ErrorCodes.ProtocolError);
                    }
                } else {
                    Log.e(LOG_TAG,
                            "ProvisionWS.Response: Missing mandatory message data in response from DM server...");
                    // A response with no error but no body is treated as a protocol error.
                    setError(ErrorCodes.ProtocolError);
                }
            }
        }

        @Override
        public String getAction() {
            Log.e(LOG_TAG, "ProvisionWS.Response: getAction(): should never be called!!!");
            return "";
        }

        private void decodeDPMessage() {
            String respData = new String(mData);
            try {
                JSONObject rdata = new JSONObject(respData);
                mDPError = rdata.getString("error");
                mDPErrorText = rdata.optString("error_text");
            } catch (JSONException ex) {
                Log.e(LOG_TAG,
                        "ProvisionWS.Response: got JSON exception trying to parse error for data: "
                                + respData + " ex: " + ex);
            }
        }

        @Override
        public void setError(ErrorCodes error) {
            super.setError(error);
            // Only error codes other than None and ProtocolError clear mIsOk here; those two leave
            // it unchanged.
            switch (error) {
                case None:
                    break;
                case ProtocolError:
                    break;
                default:
                    Log.e(LOG_TAG, "ProvisionWS.Response.setError: error " + getError());
                    mIsOk = false;
                    break;
            }
        }

        public String getDPError() {
            return mDPError;
        }

        public String getDPErrorText() {
            return mDPErrorText;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public String getSessionToken() {
            return mSessionToken;
        }

        public String getSessionExpiration() {
            return mSessionExpiration;
        }

        public String getSettingsVersion() {
            return mSettingsVersion;
        }

        public IDeviceProvisioning.request_type getType() {
            return mType;
        }

        /**
         * True only when a non-empty config block was parsed from an OK response.
         */
        public boolean hasSettings() {
            return mSettings != null;
        }

        public JSONObject getSettings() {
            return mSettings;
        }
    }

    public static class Request extends MMApiWSRequest {
        private IDeviceProvisioning.request_type mType;
        private static final String ID = "devices.json";
        private String _id;

        private static final int RETRY_FOREVER = -1;

        public Request(String payloadMsg, IDeviceProvisioning.request_type type, String appId,
                String appSecret) {
            // A limit of -1, named RETRY_FOREVER, is what this class sets as the base-class retry
            // count.
            mMaxRetries = RETRY_FOREVER;
            // getBytes() uses the platform default charset, while getEntity labels the body
            // application/json without naming a charset.
            mData = payloadMsg.getBytes();
            mUseGlobalProvisioning = false;
            mType = type;
            mAppId = appId;
            mAppSecret = appSecret;
            // Only create_device and update_device choose an HTTP method here.
            switch (type) {
                case create_device:
                    mHttpRequestType = HttpRequestType.POST;
                    break;
                case update_device:
                    mHttpRequestType = HttpRequestType.PUT;
                    break;
            }
        }

        @Override
        public HttpEntity getEntity() {
            final ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }
        
        private static final String MY_URL = "/v1/dp/devices.json";

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            final StringBuilder sb = new StringBuilder(serverUrlBase);
           
            sb.append(getRootUrl());
            // Example: base B with update_device and device id ab/c gives
            // B/v1/dp/devices.json/ab%2Fc?appid= followed by the encoded app id; create_device
            // omits the id segment. An update without a device id throws IllegalArgumentException
            // before any request is built.
            if (mType == IDeviceProvisioning.request_type.update_device) {
                if (deviceId != null) {
                    sb.append("/" + Uri.encode(deviceId));
                } else {
                    throw new IllegalArgumentException();
                }
            }
            sb.append("?").append("appid")
            .append("=").append(Uri.encode(appId));
            return sb.toString();
        }

        protected void setHttpRequestType(HttpRequestType httpReqType) {
            mHttpRequestType = httpReqType;
        }

        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // The request type is passed into the response, so getType tells callers which
            // operation the response answers.
            return new Response(mType, statusCode, data);
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return true;
        }
    }
}
