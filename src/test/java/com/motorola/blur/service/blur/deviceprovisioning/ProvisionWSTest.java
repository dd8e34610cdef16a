package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisionWSTest {

    private static ProvisionWS.Response _answer(int status, String body) {
        ProvisionWS.Request req = new ProvisionWS.Request("{}",
                IDeviceProvisioning.request_type.create_device, "app", "secret");
        return (ProvisionWS.Response) req.createResponse(status, body != null ? body.getBytes() : null);
    }

    @Test
    public void okAnswerGivesCredentialsAndSettings() {
        ProvisionWS.Request req = new ProvisionWS.Request("{}",
                IDeviceProvisioning.request_type.update_device, "app", "secret");
        assertEquals(MMApiWSRequest.HttpRequestType.PUT, req.getHttpRequestType());
        assertEquals("BASE/v1/dp/devices.json/a%20b?appid=app", req.getUrl("BASE", "app", "a b", null));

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

        ProvisionWS.Response noConfig = _answer(200, "{\"error\":\"ERROR_OK\",\"deviceId\":\"d1\","
                + "\"sessionToken\":\"t1\",\"sessionExpiration\":\"99\",\"config\":{}}");
        assertFalse(noConfig.hasSettings());
        assertEquals(IDeviceProvisioning.request_type.create_device, noConfig.getType());
    }

    @Test
    public void dpErrorAndMalformedAnswers() {
        ProvisionWS.Response dpError = _answer(200,
                "{\"error\":\"ERROR_INVALID_REQUEST\",\"error_text\":\"no imei\"}");
        assertEquals("ERROR_INVALID_REQUEST", dpError.getDPError());
        assertEquals("no imei", dpError.getDPErrorText());
        assertNull(dpError.getDeviceId());

        // OK without the mandatory token
        ProvisionWS.Response missing = _answer(200, "{\"error\":\"ERROR_OK\",\"deviceId\":\"d1\"}");
        assertEquals(ErrorCodes.ProtocolError, missing.getError());
        assertEquals(ErrorCodes.ProtocolError, _answer(200, "<html>").getError());
        assertEquals(ErrorCodes.ProtocolError, _answer(200, null).getError());

        ProvisionWS.Response denied = _answer(401, "{\"error\":\"ERROR_OK\"}");
        assertEquals(ErrorCodes.AuthenticationError, denied.getError());
        assertFalse(denied.isOk());
        assertEquals("", denied.getDPError());
    }
}
