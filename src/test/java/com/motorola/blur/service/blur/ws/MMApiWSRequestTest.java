package com.motorola.blur.service.blur.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.cloudsvc.protocol.CloudsvcProtocol;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMApiWSRequestTest {

    static class Req extends MMApiWSRequest {
        Req(byte[] data) {
            mData = data;
            mMaxRetries = 2;
        }

        @Override
        protected String getRootUrl() {
            return "/v1/test";
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Resp(statusCode, data);
        }

        @Override
        public String id() {
            return "test";
        }
    }

    static class Resp extends MMApiWSResponse {
        Resp() {
        }

        Resp(int statusCode, byte[] data) {
            super(statusCode, data);
        }

        @Override
        public String getAction() {
            return "test.response";
        }
    }

    @Test
    public void requestAndResponseSurviveParcel() {
        Req req = new Req("payload".getBytes());
        req.setReqKey("k1");
        req.setOffset(7);
        req.upRetryCount();
        req.mException = new SocketTimeoutException("slow");
        Parcel p = Parcel.obtain();
        req._writeToParcel(p, 0);
        p.setDataPosition(0);
        Req reqCopy = new Req(null);
        reqCopy._readFromParcel(p);
        assertArrayEquals("payload".getBytes(), reqCopy.getData());
        assertEquals(ErrorCodes.TimeoutError, reqCopy.getError());
        assertEquals("java.net.SocketTimeoutException: slow", reqCopy.getErrorMsg());
        assertEquals("k1", reqCopy.getReqKey());
        assertEquals(7, reqCopy.getOffset());
        assertTrue(reqCopy.shouldRetry());
        reqCopy.upRetryCount();
        assertFalse(reqCopy.shouldRetry());

        Resp resp = (Resp) req.createResponse(500, "boom".getBytes());
        resp.setReqKey("k1");
        resp.mIntentCategory = "cat";
        resp.mAppError = 42;
        p = Parcel.obtain();
        resp._writeToParcel(p, 0);
        p.setDataPosition(0);
        Resp respCopy = new Resp();
        respCopy._readFromParcel(p);
        assertEquals(500, respCopy.getStatusCode());
        assertArrayEquals("boom".getBytes(), respCopy.getRawMsgData());
        assertEquals(ErrorCodes.ServerError, respCopy.getError());
        assertEquals("boom", respCopy.getErrorMsg());
        assertEquals("k1", respCopy.getReqKey());
        assertEquals("cat", respCopy.getIntentCategory());
        assertEquals(42, respCopy.getAppError());
    }

    @Test
    public void errorMessagesByStatus() {
        Resp json = new Resp(403, "{\"error\":\"ERR_AUTH\",\"error_text\":\"bad token\"}".getBytes());
        assertEquals(ErrorCodes.ForbiddenError, json.getError());
        assertEquals("ERR_AUTH", json.getErrorMsg());
        assertEquals("bad token", json.getErrorText());

        Resp gpb = new Resp(403, CloudsvcProtocol.ErrorResponse.newBuilder()
                .setError(CloudsvcProtocol.Error.AUTHENTICATION_FAILED).setErrorText("nope")
                .build().toByteArray());
        gpb.setMessageFormat(MMApiWSRequest.MessageFormat.GPB);
        assertEquals("nope", gpb.getErrorText());
        assertEquals("AUTHENTICATION_FAILED", gpb.getErrorMsg());

        assertEquals("0", new Resp(400, "x".getBytes()).getErrorMsg());
        assertEquals("bad gw", new Resp(502, "bad gw".getBytes()).getErrorMsg());
        assertEquals("NotFoundError", new Resp(404, null).getErrorMsg());

        Resp failed = new Resp(0, null);
        failed.setException(new UnknownHostException("cloud"));
        assertEquals(ErrorCodes.UnknownHostError, failed.getError());
        assertEquals("java.net.UnknownHostException: cloud", failed.getErrorMsg());
        assertFalse(failed.isOk());
    }

    @Test
    public void bodyHashOfRequestMatchesSameBody() {
        String hash = new Req("body".getBytes()).signBody();
        assertTrue(hash.length() > 0);
        assertTrue(new Resp(200, "body".getBytes()).checkBodyHash(hash));
        assertFalse(new Resp(200, "Body".getBytes()).checkBodyHash(hash));
        assertTrue(new Resp(200, "Body".getBytes()).checkBodyHash(""));
        assertEquals("", new Req(null).signBody());
    }
}
