/*
 * Base class for web-service requests: it holds the payload bytes, auth and retry flags, response
 * granularity and a lazily derived error state, while subclasses supply the root URL, the id and
 * the matching response object through createResponse. A caller builds the address with getUrl or
 * getMMApiRootUrl, sends getEntity as the body, can sign it with signBody, and uses shouldRetry
 * with upRetryCount to bound repeats. Errors come from mException and are cached on first read.
 * Subclasses parcel the shared fields through _writeToParcel and _readFromParcel, which must keep
 * the same field order.
 */
package com.motorola.blur.service.blur.ws;

import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.SRPUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/*
 * Title: MMApiWSRequest
 * 
 * Description: Base class for all web service requests
 */
public abstract class MMApiWSRequest {

	private static final String TAG = "MMApiWSRequest";

	public static final String KEY_REQUEST_DATA = "com.motorola.blur.service.ws.key.requestdata";

	protected byte[] mData = null;

	protected Exception mException = null;

	protected ErrorCodes mError = null;

	protected String mErrorMsg = null;

	/**
	 * Attempts made so far; shouldRetry compares it with mMaxRetries.
	 */
	protected byte mRetryCount = 0;

	/**
	 * A negative value means retries are never limited (see shouldRetry).
	 */
	protected byte mMaxRetries = 0;

	protected ResponseLevel mResponseLevel = ResponseLevel.ALL;

	protected int mOffset = 0;

	protected String mReqKey = null;

	protected boolean mUseAuth = true;

	protected boolean mUseOAuth = true;

	protected String mSessionToken = null;

	protected boolean mUseUserSession = false;

	protected boolean mSignPayloadWithAppSecret = false;

	protected boolean mUseGlobalProvisioning = true;
	
	protected HttpRequestType mHttpRequestType = HttpRequestType.NONE;

	protected MessageFormat mMessageFormat = MessageFormat.JSON;

	protected String mAppId = null;

	protected String mAppSecret = null;

	protected static final String DEFAULT_QUERY_STRING = "?k=android&f=pb&of=0";

	public enum ResponseLevel {
		CHUNK, ITEM, ALL
	}

	public static final String ACTION = "com.motorola.blur.service.mmapiws.request";

	public static final String ACTION_AIDL = "com.motorola.blur.service.mmapiws.request.aidl";

	public enum HttpRequestType {
		POST, PUT, GET, NONE
	}

	public enum MessageFormat {
		JSON, GPB
	}

	protected List<Header> mHeaders = new ArrayList<Header>(0);

	protected String mChunkSeparator = null;

	public String toString() {
		return "MMApiWSRequest(" + getRootUrl() + ")";
	}

	public ResponseLevel getResponseLevel() {
		return mResponseLevel;
	}

	public HttpRequestType getHttpRequestType() {
		return mHttpRequestType;
	}

	public MessageFormat getMessageFormat() {
		return mMessageFormat;
	}

	public String getToken() {
		return mSessionToken;
	}

	public boolean useUserSession() {
		return mUseUserSession;
	}

	protected String getResource() {
		return null;
	}

	protected String getMMApiRootUrl() {
		return null;
	}

	protected abstract String getRootUrl();

	public byte[] getData() {
		return mData;
	}

	public HttpEntity getEntity() {
		ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
		reqEntity.setContentType("application/octet-stream");
		return reqEntity;
	}

	public String getUrl(final String serverBaseUrl, final String appId, final String deviceId, final String loadBalancerValue) {
		final StringBuilder url = new StringBuilder(serverBaseUrl).append(getRootUrl());
		if (useGlobalProvisioning() && deviceId != null && !deviceId.equals("")) {
			url.append("/").append(deviceId);
		}
		url.append("?appid=").append(Uri.encode(appId));
		Log.d(TAG, "getUrl() returning" + url.toString());
		return url.toString();
	}

	/**
	 * The root URL and device id are appended together only when deviceId is non-null, while the
	 * resource is appended either way, so a null id with resource "r" yields the base followed by
	 * "/r".
	 */
	public String getMMApiRootUrl(final String serverBaseUrl, final String deviceId) {
		final StringBuilder url = new StringBuilder(serverBaseUrl);
		if (deviceId != null) {
			url.append(getMMApiRootUrl()).append("/").append(deviceId);
		}
		final String resource = getResource();
		if (resource != null) {
			url.append("/").append(resource);
		}
		return url.toString();
	}

	public int getBodySize() {
		return mData != null ? mData.length : 0;
	}

	/**
	 * Returns the base64 SHA-1 of the body, or "" when there is no body or SHA-1 is unavailable;
	 * MMApiWSResponse.checkBodyHash computes the same form.
	 */
	public String signBody() {
		String ret = "";

		if (mData != null && mData.length > 0) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
				messageDigest.update(mData);
				byte[] bytes = messageDigest.digest();
				ret = SRPUtil.tob64(bytes);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "", e);
			}
		}

		return ret;
	}

	public boolean hasData() {
		return mData != null && mData.length > 0;
	}

	public abstract MMApiWSResponse createResponse(int statusCode, byte[] data);

	public abstract String id();

	public String getAction() {
		return ACTION;
	}

	/**
	 * Computed once from mException and kept, so an exception stored after the first call is not
	 * reflected here.
	 */
	public ErrorCodes getError() {
		if (mError == null) {
			mError = _getError();
		}

		return mError;
	}

	public String getErrorMsg() {
		if (mErrorMsg == null) {
			mErrorMsg = _getErrorMsg();
		}

		return mErrorMsg;
	}

	public List<Header> getHeaders() {
		return mHeaders;
	}

	public void addHeader(Header header) {
		mHeaders.add(header);
	}
	
	public String getChunkSeparator(){
		return mChunkSeparator;
	}

	public void setChunkSeparator(String chunkSeparator){
		mChunkSeparator = chunkSeparator;
	}

	/**
	 * With mMaxRetries 3, counts 0, 1 and 2 allow a retry and 3 stops; any negative maximum always
	 * allows one.
	 */
	public boolean shouldRetry() {
		return mMaxRetries < 0 || mRetryCount < mMaxRetries;
	}

	public void upRetryCount() {
		++mRetryCount;
	}

	public boolean isSecure() {
		return false;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public int getOffset() {
		return mOffset;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppSecret() {
		return mAppSecret;
	}

	public void setReqKey(String reqKey) {
		mReqKey = reqKey;
	}

	public String getReqKey() {
		return mReqKey;
	}

	/**
	 * A null or empty body is written as length 0, which _readFromParcel turns back into null.
	 * Fields not written here, such as mUseOAuth, mSessionToken and the headers, are not carried.
	 */
	protected void _writeToParcel(Parcel out, int flags) {
		if (mData != null && mData.length > 0) {
			out.writeInt(mData.length);
			out.writeByteArray(mData);
		} else {
			out.writeInt(0);
		}
		// Calling getError and getErrorMsg forces the lazy values, so the derived error travels
		// even though the exception itself does not.
		out.writeInt(getError().toValue());
		out.writeString(getErrorMsg());
		out.writeByte(mRetryCount);
		out.writeByte(mMaxRetries);
		out.writeString(mResponseLevel.toString());
		out.writeInt(mOffset);
		out.writeString(mReqKey);
		out.writeByte((byte) (mUseAuth ? 1 : 0));
	}

	protected void _readFromParcel(Parcel in) {
		final int dataLen = in.readInt();
		if (dataLen != 0) {
			mData = new byte[dataLen];
			in.readByteArray(mData);
		} else {
			mData = null;
		}
		// The exception is not parcelled, so it is cleared and the error code and message read
		// below stand in its place.
		mException = null;
		mError = ErrorCodes.fromValue(in.readInt());
		mErrorMsg = in.readString();
		mRetryCount = in.readByte();
		mMaxRetries = in.readByte();
		// valueOf throws if the string is not a ResponseLevel name, so the writer must have used
		// mResponseLevel.toString().
		mResponseLevel = ResponseLevel.valueOf(in.readString());
		mOffset = in.readInt();
		mReqKey = in.readString();
		mUseAuth = in.readByte() == 1;
	}

	protected ErrorCodes _getError() {
		return mException != null ? ErrorTranslator.toErrorCode(mException) : ErrorCodes.None;
	}

	protected String _getErrorMsg() {
		return mException != null ? mException.toString() : null;
	}

	public boolean useOAuth() {
		return mUseOAuth;
	}

	public boolean useAuth() {
		return mUseAuth;
	}

	public boolean useGlobalProvisioning() {
		return mUseGlobalProvisioning;
	}

	public boolean canUseMasterCloud() {
		return false;
	}

	public int maxReadSizeLimit() {
		return Integer.MAX_VALUE;
	}

	protected int mOAuthSigInvalidRetryCount = 0;

	/**
	 * Counted separately from mRetryCount, so these retries do not consume the general retry
	 * budget.
	 */
	public void upOAuthSigInvalidRetryCount() {
		++mOAuthSigInvalidRetryCount;
	}

	public int getOAuthSigInvalidRetryCount() {
		return mOAuthSigInvalidRetryCount;
	}

	public boolean getSignPayloadWithAppSecret() {
		return mSignPayloadWithAppSecret;
	}
}
