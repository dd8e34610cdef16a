/*
 * Stand-in for the cloud's activation location endpoint, part of the cloud stand-in
 * (CloudStandIn), for this machine only. It takes the JSON report that
 * ActivationLocationUploader posts, checks its "Authorization: Motorola <signature>" header
 * (Base64 HMAC-SHA256 of the body with the uploader's key), keeps the report and answers 200.
 * answerNext(status, times) makes it answer another status for the next tries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ActivationLocationEndpoint implements HttpHandler {

    public static final String PATH = "/activationlocation";

    /** The key ActivationLocationUploader signs with. */
    private static final byte[] KEY = "ACTIVATION_LOCATION_HMAC_KEY_PLACEHOLDER"
            .getBytes(StandardCharsets.UTF_8);

    /** A report taken: its body as sent and the signature it carried. */
    public static class Report {
        public final String body;
        public final String signature;

        Report(String body, String signature) {
            this.body = body;
            this.signature = signature;
        }

        @Override
        public String toString() {
            return "Authorization: Motorola " + signature + "\n" + body;
        }
    }

    private final List<Report> mReports = new ArrayList<>();
    private int mForcedStatus;
    private int mForcedTimes;
    private int mTries;

    /** Answer the next `times` tries with `status` (4xx or 5xx) and keep nothing from them. */
    public synchronized void answerNext(int status, int times) {
        mForcedStatus = status;
        mForcedTimes = times;
    }

    /** The reports taken so far, oldest first. */
    public synchronized List<Report> getReports() {
        return new ArrayList<>(mReports);
    }

    /** How many posts arrived, whatever their answer. */
    public synchronized int getTries() {
        return mTries;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        synchronized (this) {
            mTries++;
            status = check(exchange, body);
        }
        String reply = status == 200 ? "" : "{\"error\":" + status + "}";
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private int check(HttpExchange exchange, byte[] body) {
        if (mForcedTimes > 0) {
            mForcedTimes--;
            return mForcedStatus;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            return 405;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Motorola ")) {
            return 401;
        }
        String signature = auth.substring("Motorola ".length());
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            expected = mac.doFinal(body);
        } catch (Exception e) {
            return 500;
        }
        byte[] given;
        try {
            given = Base64.getDecoder().decode(signature);
        } catch (IllegalArgumentException e) {
            return 401;
        }
        if (!MessageDigest.isEqual(expected, given)) {
            return 401;
        }
        String json = new String(body, StandardCharsets.UTF_8);
        try {
            JSONObject report = new JSONObject(json);
            if (!report.has("anonSerial") || !report.has("networkOperator")) {
                return 400;
            }
        } catch (Exception e) {
            return 400;
        }
        mReports.add(new Report(json, signature));
        return 200;
    }
}
