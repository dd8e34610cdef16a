/*
 * Checks that a web-service request, and the response it creates, carry their state across an
 * Android Parcel, and how a response derives its error message from status code and body. Every
 * parcel round trip writes one object, rewinds the parcel and reads into a new object, so the read
 * side must consume fields in the same order the write side produced them. Responses come from the
 * request's createResponse, and checkBodyHash is tested against the value from req.signBody().
 */
package com.motorola.blur.service.blur.ws;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.deviceprovisioning.IDeviceProvisioning.request_type;
import com.motorola.blur.service.blur.deviceprovisioning.ProvisionWS;
import com.motorola.blur.service.cloudsvc.protocol.CloudsvcProtocol;

import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMApiWSRequestTest {

    /**
     * Every request here uses the create_device type with fixed app and secret strings, so only
     * the body differs between them.
     */
    private static MMApiWSRequest _request(String body) {
        return new ProvisionWS.Request(body, request_type.create_device, "app", "secret");
    }

    @Test
    public void requestAndResponseSurviveParcel() {
        MMApiWSRequest req = _request("payload");
        req.setReqKey("k1");
        // mException is set directly, so the parcel has to carry an error derived from an
        // exception: the copy reports TimeoutError, with the exception's toString text as its
        // message.
        req.mException = new SocketTimeoutException("slow");
        Parcel p = Parcel.obtain();
        req._writeToParcel(p, 0);
        // Reading starts at the current data position, so without this rewind the read would begin
        // past the written data.
        p.setDataPosition(0);
        // The target starts with an empty body, which shows that the read replaces the body the
        // constructor gave it.
        MMApiWSRequest reqCopy = _request("");
        reqCopy._readFromParcel(p);
        assertEquals("payload", new String(reqCopy.getData()));
        assertEquals(ErrorCodes.TimeoutError, reqCopy.getError());
        assertEquals("java.net.SocketTimeoutException: slow", reqCopy.getErrorMsg());
        assertEquals("k1", reqCopy.getReqKey());
        p = Parcel.obtain();   // a copy passed on again keeps its error
        reqCopy._writeToParcel(p, 0);
        p.setDataPosition(0);
        // A new target again, so the error checked below can only have come from the second
        // parcel.
        reqCopy = _request("");
        reqCopy._readFromParcel(p);
        assertEquals(ErrorCodes.TimeoutError, reqCopy.getError());
        assertEquals("java.net.SocketTimeoutException: slow", reqCopy.getErrorMsg());

        MMApiWSResponse resp = req.createResponse(500, "boom".getBytes());
        resp.mIntentCategory = "cat";
        resp.mAppError = 42;
        p = Parcel.obtain();
        resp._writeToParcel(p, 0);
        p.setDataPosition(0);
        // The target's 200 status and null body are replaced by the parcel's values: status 500
        // maps to ServerError, and the body "boom" becomes the error message.
        MMApiWSResponse respCopy = req.createResponse(200, null);
        respCopy._readFromParcel(p);
        assertEquals(500, respCopy.getStatusCode());
        assertEquals(ErrorCodes.ServerError, respCopy.getError());
        assertEquals("boom", respCopy.getErrorMsg());
        assertEquals("cat", respCopy.getIntentCategory());
        assertEquals(42, respCopy.getAppError());
    }

    @Test
    public void errorMessagesByStatusAndBodyHash() {
        MMApiWSRequest req = _request("body");
        MMApiWSResponse json = req.createResponse(403, "{\"error\":\"E\",\"error_text\":\"bad\"}".getBytes());
        assertEquals("E", json.getErrorMsg());
        assertEquals("bad", json.getErrorText());
        // Once the GPB format is set, the body is read as an ErrorResponse protocol buffer: the
        // enum name becomes the error message and error_text becomes the error text.
        MMApiWSResponse gpb = req.createResponse(403, CloudsvcProtocol.ErrorResponse.newBuilder()
                .setError(CloudsvcProtocol.Error.AUTHENTICATION_FAILED).setErrorText("no").build().toByteArray());
        gpb.setMessageFormat(MMApiWSRequest.MessageFormat.GPB);
        assertEquals("no", gpb.getErrorText());
        assertEquals("AUTHENTICATION_FAILED", gpb.getErrorMsg());
        // A 400 body that is not JSON and is not set to GPB gives the message "0", while a 404
        // with no body gives the name NotFoundError.
        assertEquals("0", req.createResponse(400, "x".getBytes()).getErrorMsg());
        assertEquals("NotFoundError", req.createResponse(404, null).getErrorMsg());

        // The same "body" bytes match the signed hash, a change of case does not, and an empty
        // expected hash is accepted for any body.
        String hash = req.signBody();
        assertTrue(req.createResponse(401, "body".getBytes()).checkBodyHash(hash));
        assertFalse(req.createResponse(401, "Body".getBytes()).checkBodyHash(hash));
        assertTrue(req.createResponse(401, "Body".getBytes()).checkBodyHash(""));
    }
}
