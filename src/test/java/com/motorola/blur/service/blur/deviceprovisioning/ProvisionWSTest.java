/*
 * Tests how ProvisionWS.Response parses answers, with no network involved. _answer builds a
 * create_device Request and feeds the given status and body straight to createResponse. The tests
 * then check credentials, settings, service errors and how malformed or refused answers are
 * classified.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.*;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProvisionWSTest {

    /**
     * A null body is passed to createResponse as null bytes, which covers the case of an answer
     * with no body.
     */
    private static ProvisionWS.Response _answer(int status, String body) {
        return (ProvisionWS.Response) new ProvisionWS.Request("{}",
                IDeviceProvisioning.request_type.create_device, "app", "secret")
                .createResponse(status, body != null ? body.getBytes() : null);
    }

    @Test
    public void okAnswerGivesCredentialsAndSettings() {
        ProvisionWS.Response resp = _answer(200, "{\"error\":\"ERROR_OK\",\"deviceId\":\"d1\","
                + "\"sessionToken\":\"t1\",\"sessionExpiration\":\"99\","
                + "\"config\":{\"version\":\"3\",\"settings\":{\"k\":\"v\"}}}");
        assertTrue(resp.isOk());
        assertEquals(ErrorCodes.None, resp.getError());
        assertEquals("d1", resp.getDeviceId());
        assertEquals("t1", resp.getSessionToken());
        assertEquals("99", resp.getSessionExpiration());
        assertEquals("3", resp.getSettingsVersion());
        assertEquals("v", resp.getSettings().optString("k"));
        // Parsing must not log the body: any log message containing "sessionToken" fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("sessionToken"));
        }
    }

    @Test
    public void dpErrorAndMalformedAnswers() {
        ProvisionWS.Response dpError = _answer(200,
                "{\"error\":\"ERROR_INVALID_REQUEST\",\"error_text\":\"no imei\"}");
        // An error the service reports inside a 200 body surfaces through getDPError and
        // getDPErrorText, and no device id is read from it.
        assertEquals("ERROR_INVALID_REQUEST", dpError.getDPError());
        assertEquals("no imei", dpError.getDPErrorText());
        assertNull(dpError.getDeviceId());

        // OK without the mandatory token, no JSON, no body
        assertEquals(ErrorCodes.ProtocolError,
                _answer(200, "{\"error\":\"ERROR_OK\",\"deviceId\":\"d1\"}").getError());
        assertEquals(ErrorCodes.ProtocolError, _answer(200, "<html>").getError());
        assertEquals(ErrorCodes.ProtocolError, _answer(200, null).getError());

        // A 401 maps to AuthenticationError even when the body claims ERROR_OK, and no credentials
        // are taken from it.
        ProvisionWS.Response denied = _answer(401, "{\"error\":\"ERROR_OK\"}");
        assertEquals(ErrorCodes.AuthenticationError, denied.getError());
        assertFalse(denied.isOk());
        assertNull(denied.getDeviceId());
    }
}
