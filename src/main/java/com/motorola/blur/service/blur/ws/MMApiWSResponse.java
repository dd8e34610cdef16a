/*
 * Base class for web-service responses: it keeps the HTTP status and raw body and derives an error
 * code, message and error text lazily from the status, a stored exception and the body. A 403 body
 * is parsed as JSON or protocol-buffer according to mMessageFormat, yielding both the error string
 * and the optional error text. checkBodyHash compares the body with a base64 SHA-1 in the same
 * form MMApiWSRequest.signBody produces. Fields are parcelled in a fixed order that the read
 * method mirrors.
 */
package com.motorola.blur.service.blur.ws;

import android.os.Parcel;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.ws.MMApiWSRequest.MessageFormat;
import com.motorola.blur.service.cloudsvc.protocol.CloudsvcProtocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MMApiWSResponse {

	private static final String LOG_TAG = "MMApiWSResponse";

	public static final String KEY_RESPONSE_DATA = "com.motorola.blur.service.ws.key.responsedata";
	
	protected int mStatusCode = 0;

	protected byte[] mData = null;
	
	/**
	 * The two-argument constructor starts it false, and setError clears it for any code other than
	 * None.
	 */
	protected boolean mIsOk;

	protected Exception mException = null;

	protected ErrorCodes mError = null;

	protected String mErrorMsg = null;

	protected String mErrorText = null;

	protected int mOffset = 0;

	protected String mReqKey = null;

	protected MessageFormat mMessageFormat = MessageFormat.JSON;

	/**
	 * Written and read by the parcel methods; for a 400 with a body it also becomes the error
	 * message.
	 */
	protected int mAppError;

	protected String mIntentCategory; 	//Optional intent category to fire the response intent.
	
	protected MMApiWSResponse() {
	}

	protected MMApiWSResponse(final int statusCode, final byte[] data) {
		mStatusCode = statusCode;
		mData = data;
		mIsOk = false;
	}
	
	public boolean isOk() {
		return mIsOk;
	}

	public abstract String getAction();

	protected void _writeToParcel(final Parcel out, final int flags) {
		out.writeInt(mStatusCode);
		if (mData != null && mData.length > 0) {
			out.writeInt(mData.length);
			out.writeByteArray(mData);
		} else {
			out.writeInt(0);
		}
		// getError and getErrorMsg are forced here so the derived values travel; the exception
		// itself is not written, which is why the reader clears mException.
		out.writeInt(getError().toValue());
		out.writeString(getErrorMsg());
		out.writeInt(mOffset);
		out.writeString(mReqKey);
		out.writeString(mIntentCategory);
		out.writeInt(mAppError);
	}

	protected void _readFromParcel(final Parcel in) {
		mStatusCode = in.readInt();
		final int dataLen = in.readInt();
		if (dataLen != 0) {
			mData = new byte[dataLen];
			in.readByteArray(mData);
		} else {
			mData = null;
		}
		mException = null;
		mError = ErrorCodes.fromValue(in.readInt());
		mErrorMsg = in.readString();
		mOffset = in.readInt();
		mReqKey = in.readString();
		mIntentCategory = in.readString();
		mAppError = in.readInt();
	}

	/**
	 * Status 0 or 200 counts as transport success, so the code comes from any stored exception or
	 * is None; any other status, e.g. 404, is mapped from the status alone.
	 */
	protected ErrorCodes _getError() {
		return mStatusCode == 0 || mStatusCode == 200 ? (mException != null ? ErrorTranslator.toErrorCode(mException)
				: ErrorCodes.None) : ErrorTranslator.toErrorCode(mStatusCode);
	}

	/**
	 * For 500 and 502 the raw body is the message, for 400 the application error number as text,
	 * and for 403 the parsed error, which may be null; other cases fall back to the exception or
	 * the error code's name.
	 */
	protected String _getErrorMsg() {
		if (403 == mStatusCode) {
			return _parseErrorFromGlobalService();
		} else if(500 == mStatusCode && null != mData) {		// still get raw error detail from server for 500
			return new String(mData);
		} else if(400 == mStatusCode && null != mData) {
			return String.valueOf(mAppError);
		} else if (502 == mStatusCode && null != mData)
			return new String(mData);
		return mException != null ? mException.toString() : getError().toString();
	}
	
	/**
	 * Parsing a 403 body sets mErrorText as a side effect, so the value is read after the call
	 * rather than from its result.
	 */
	private String _getErrorText() {
		if (403 == mStatusCode) {
			_parseErrorFromGlobalService();
		}
		return mErrorText != null ? mErrorText : "";
	}

	/**
	 * JSON needs an "error" key, while "error_text" is optional and optString gives "" when
	 * absent; on any parse failure the error is logged and null is returned.
	 */
	protected String _parseErrorFromGlobalService() {
		String ret = null;
		if (mData != null) {
			if (mMessageFormat == MessageFormat.JSON) {
				try {
					String respData = new String(mData);
					JSONObject rdata = new JSONObject(respData);
					ret = rdata.getString("error");
					mErrorText = rdata.optString("error_text");
				} catch (JSONException ex) {
					Log.e(LOG_TAG, "_parseErrorFromMMService(): got JSON exception trying to parse error for data: " + mData + " ex: " + ex);
				}
			} else if (mMessageFormat == MessageFormat.GPB) {
				try {
					CloudsvcProtocol.ErrorResponse errorResp = CloudsvcProtocol.ErrorResponse.parseFrom(mData);				
					CloudsvcProtocol.Error error = errorResp.getError();
					ret = error.toString();
					if (errorResp.hasErrorText()) {
						mErrorText = errorResp.getErrorText();
					}
				} catch (Exception ex) {
					Log.e(LOG_TAG, "_parseErrorFromMMService(): got GPB exception trying to parse error for data: " + mData + " ex: " + ex);
				}
			}
		}
		return ret;
	}

	public void setMessageFormat(final MessageFormat theFormat) {
		mMessageFormat = theFormat;
	}

	public MessageFormat getMessageFormat(final MessageFormat theFormat) {
		return mMessageFormat;
	}

	/**
	 * Returns true when no hash is given, the body is null or SHA-1 is unavailable; only a real
	 * mismatch returns false.
	 */
	public boolean checkBodyHash(final String payloadHash) {
		boolean ret = true;

		if (payloadHash != null && payloadHash.length() > 0) {
			if (mData != null) {
				try {
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
					messageDigest.update(mData);
					byte[] bytes = messageDigest.digest();
					String hash = SRPUtil.tob64(bytes);
					if (!hash.equals(payloadHash)) {
						Log.e(LOG_TAG, "body hash doesn't match!!!");
						ret = false;
					}

				} catch (NoSuchAlgorithmException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}

		return ret;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * Clearing the cached error and message makes the next getError or getErrorMsg recompute them
	 * from the new exception.
	 */
	public void setException(final Exception ex) {
		mException = ex;
		if (mException != null) {
			mError = null;
			mErrorMsg = null;
		}
	}

	public void setError(final ErrorCodes error) {
		mError = error;
		if (error != ErrorCodes.None) {
			mIsOk = false;
		}
	}
	
	/**
	 * Goes through setError so a derived non-None code also clears mIsOk.
	 */
	public ErrorCodes getError() {
		if (mError == null) {
			setError(_getError());
		}

		return mError;
	}

	/**
	 * Never returns null; a null derived message becomes "" but stays uncached, so later calls
	 * derive it again.
	 */
	public String getErrorMsg() {
		if (mErrorMsg == null) {
			mErrorMsg = _getErrorMsg();
		}
		return mErrorMsg != null ? mErrorMsg : "";
	}

	public String getErrorText() {
		if (mErrorText == null) {
			mErrorText = _getErrorText();
		}
		return mErrorText != null ? mErrorText : "";
	}
	
	/**
	 * Returns the application (server) specific error.
	 * @return the application (server) specific error.
	 */
	public int getAppError() {
		return mAppError;
	}

	public void setOffset(final int offset) {
		mOffset = offset;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setReqKey(String reqKey) {
		mReqKey = reqKey;
	}

	public byte[] getRawMsgData() {
		return mData;
	}
	
	public String getReqKey() {
		return mReqKey;
	}

	/**
	 * Returns the optional intent category used to fire the response intent.
	 */
	public String getIntentCategory() {
		return mIntentCategory;
	}
}
