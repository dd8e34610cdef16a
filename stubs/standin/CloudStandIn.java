/*
 * Stand-in for the cloud, for this machine only: one small program on loopback holding the
 * cloud's web API (device provisioning at /v1/dp/devices.json, the build page
 * /blur-services-1.0/build.html) and the device registry (DeviceRegistry) that the push server
 * stand-in and the activation location endpoint share. HTTPS and plain HTTP are answered on the
 * same port (the first byte of a connection tells them apart), as the app puts https:// or http://
 * before the one MMAPI_URL host. The certificate is made at the first start (JDK keytool, SAN
 * localhost) and the starting JVM trusts it through javax.net.ssl.trustStore (trustThisJvm()).
 *
 * From tests and the launcher: start()/stop() (stop is "the cloud is down", start brings it back
 * on the same port), answerNext(status, times), corruptNextBodyHashes(times), putSetting(key,
 * value) (the config handed out at provisioning), registerApp(id, secret), addHandler(path,
 * handler). main() starts it and prints its host:port.
 */
package standin;

import com.motorola.blur.service.blur.Configuration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CloudStandIn {

    /** The headers of the web API (MMApiWebService sends and reads the same names). */
    public static final String HEADER_BODY_HASH = "X-MMApi-BodyHash";
    public static final String HEADER_SIGNATURE = "X-MMApi-Signature";
    public static final String HEADER_DEVICE_ID = "X-MMApi-DeviceId";
    public static final String HEADER_SESSION_TOKEN = "X-MMApi-SessionToken";

    public static final String DEVICES_PATH = "/v1/dp/devices.json";
    public static final String BUILD_PATH = "/blur-services-1.0/build.html";

    private static final String STORE_PASSWORD = "changeit";
    private static File sKeyStore;
    private static File sTrustStore;

    /** A request as it arrived: method, path with query, and when. */
    public static class Request {
        public final String method;
        public final String uri;
        public final long time;

        Request(String method, String uri, long time) {
            this.method = method;
            this.uri = uri;
            this.time = time;
        }

        @Override
        public String toString() {
            return method + " " + uri;
        }
    }

    private final DeviceRegistry mRegistry;
    private final ActivationLocationEndpoint mActivationLocation = new ActivationLocationEndpoint();
    private final Map<String, HttpHandler> mExtraHandlers = new LinkedHashMap<String, HttpHandler>();
    private final Map<String, String> mSettings = new LinkedHashMap<String, String>();
    private int mSettingsVersion = 1;
    private final List<Request> mRequests = new ArrayList<Request>();
    private final long mBuildTime = System.currentTimeMillis();

    private int mForcedStatus;
    private int mForcedTimes;
    private int mCorruptHashes;

    private HttpsServer mHttps;
    private HttpServer mHttp;
    private ServerSocket mFront;
    private final List<Socket> mOpen = new ArrayList<Socket>();
    private int mPort;

    public CloudStandIn() {
        this(new DeviceRegistry());
    }

    /** The cloud knows the CCE app (its id and secret as the service's settings have them). */
    public CloudStandIn(DeviceRegistry registry) {
        mRegistry = registry;
        mRegistry.registerApp(Configuration.MMAPI_CCE_APP_ID.defaultValue(),
                Configuration.MMAPI_CCE_APP_SECRET.defaultValue());
        addHandler(ActivationLocationEndpoint.PATH, mActivationLocation);
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        if (args.length >= 2) {
            cloud.registerApp(args[0], args[1]);
        }
        cloud.start();
        XmppStandIn xmpp = new XmppStandIn(cloud.getRegistry(), Configuration.XMPP_SERVICE.defaultValue());
        xmpp.start();
        for (Configuration port : new Configuration[] { Configuration.XMPP_PORT_PRIVATE, Configuration.XMPP_PORT_PUBLIC }) {
            cloud.putSetting(port.dbName(), String.valueOf(xmpp.getPort()));
        }
        System.out.println("cloud stand-in at " + cloud.getHostPort() + ", push server at localhost:"
                + xmpp.getPort() + ", trust store " + trustStorePath());
        Thread.currentThread().join();
    }

    public DeviceRegistry getRegistry() {
        return mRegistry;
    }

    /** The activation location endpoint at ActivationLocationEndpoint.PATH. */
    public ActivationLocationEndpoint getActivationLocation() {
        return mActivationLocation;
    }

    /** "localhost:port", what the MMAPI_URL setting takes. */
    public String getHostPort() {
        return "localhost:" + mPort;
    }

    public static synchronized String trustStorePath() throws IOException {
        _makeKeys();
        return sTrustStore.getAbsolutePath();
    }

    /** Makes this JVM trust the stand-in's certificate through the JVM's trust store settings. */
    public static void trustThisJvm() throws IOException {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Starts serving; the first start picks a free loopback port, a later one (after stop) takes
     * the same port again.
     */
    public synchronized void start() throws IOException {
        if (mFront != null) {
            return;
        }
        _makeKeys();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(_sslContext()));
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        for (HttpServer server : new HttpServer[] { mHttps, mHttp }) {
            server.createContext(DEVICES_PATH, this::_devices);
            server.createContext(BUILD_PATH, this::_build);
            for (Map.Entry<String, HttpHandler> e : mExtraHandlers.entrySet()) {
                server.createContext(e.getKey(), _logged(e.getValue()));
            }
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "CloudStandIn-http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        ServerSocket front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(loopback, mPort));
        mFront = front;
        mPort = front.getLocalPort();
        Thread accept = new Thread(() -> _accept(front), "CloudStandIn-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The cloud goes down: the port refuses connections until start() is called again. */
    public synchronized void stop() {
        if (mFront == null) {
            return;
        }
        _close(mFront);
        mFront = null;
        for (Socket s : mOpen) {
            _close(s);
        }
        mOpen.clear();
        mHttps.stop(0);
        mHttp.stop(0);
    }

    /** Adds an endpoint of the cloud (served over https and http) at the path. */
    public synchronized void addHandler(String path, HttpHandler handler) {
        mExtraHandlers.put(path, handler);
        if (mFront != null) {
            mHttps.createContext(path, _logged(handler));
            mHttp.createContext(path, _logged(handler));
        }
    }

    public void registerApp(String appId, String appSecret) {
        mRegistry.registerApp(appId, appSecret);
    }

    /** A setting of the config handed to devices at provisioning; a change makes a new version. */
    public synchronized void putSetting(String key, String value) {
        mSettings.put(key, value);
        mSettingsVersion++;
    }

    /** The web API answers the next `times` requests with `status` (4xx or 5xx) and an error. */
    public synchronized void answerNext(int status, int times) {
        mForcedStatus = status;
        mForcedTimes = times;
    }

    /** The next `times` answers carry a body hash that does not match their body. */
    public synchronized void corruptNextBodyHashes(int times) {
        mCorruptHashes = times;
    }

    /** The requests that reached the web API, oldest first. */
    public synchronized List<Request> getRequests() {
        return new ArrayList<Request>(mRequests);
    }

    // ---- the web API

    private void _build(HttpExchange ex) throws IOException {
        _record(ex);
        _send(ex, 200, "text/html", "<html><body>blur-services-1.0 build time: "
                + new Date(mBuildTime) + "</body></html>");
    }

    private void _devices(HttpExchange ex) throws IOException {
        _record(ex);
        byte[] body = ex.getRequestBody().readAllBytes();
        synchronized (this) {
            if (mForcedTimes > 0) {
                mForcedTimes--;
                String error = mForcedStatus >= 500 ? "ERROR_SERVER_ERROR"
                        : mForcedStatus == 401 || mForcedStatus == 403 ? "ERROR_AUTHENTICATION_FAILED"
                        : mForcedStatus == 404 ? "ERROR_DEVICE_NOT_FOUND" : "ERROR_INVALID_REQUEST";
                _sendError(ex, mForcedStatus, error, "answer asked of the stand-in");
                return;
            }
        }
        String appId = _query(ex, "appid");
        String appSecret = mRegistry.appSecret(appId);
        if (appSecret == null) {
            _sendError(ex, 403, "ERROR_AUTHENTICATION_FAILED", "unknown app id: " + appId);
            return;
        }
        String bodyHash = _sha1(body);
        String sentHash = ex.getRequestHeaders().getFirst(HEADER_BODY_HASH);
        if (body.length > 0 && !bodyHash.equals(sentHash)) {
            _sendError(ex, 400, "ERROR_INVALID_REQUEST", "body hash mismatch");
            return;
        }
        if (!_sign(appSecret, body.length > 0 ? bodyHash : "")
                .equals(ex.getRequestHeaders().getFirst(HEADER_SIGNATURE))) {
            _sendError(ex, 403, "ERROR_AUTHENTICATION_FAILED", "bad signature for app " + appId);
            return;
        }
        String path = ex.getRequestURI().getPath();
        String deviceId = path.length() > DEVICES_PATH.length() + 1
                ? URLDecoder.decode(path.substring(DEVICES_PATH.length() + 1), StandardCharsets.UTF_8)
                : null;
        String method = ex.getRequestMethod();
        try {
            if ("GET".equals(method) && deviceId != null) {
                _getDevice(ex, deviceId);
                return;
            }
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String secret = req.optString("deviceSecret", "");
            if ("POST".equals(method) && deviceId == null && secret.length() > 0) {
                DeviceRegistry.Device device = mRegistry.create(secret, req.toString());
                _sendDevice(ex, device, req.optString("settingsVersion"));
            } else if ("PUT".equals(method) && deviceId != null) {
                switch (mRegistry.login(deviceId, secret, req.toString())) {
                case OK:
                    _sendDevice(ex, mRegistry.get(deviceId), req.optString("settingsVersion"));
                    break;
                case DEVICE_NOT_FOUND:
                    _sendError(ex, 403, "ERROR_DEVICE_NOT_FOUND", "unknown device " + deviceId);
                    break;
                default:
                    _sendError(ex, 403, "ERROR_AUTHENTICATION_FAILED", "wrong device secret");
                }
            } else {
                _sendError(ex, 400, "ERROR_INVALID_REQUEST", method + " " + path);
            }
        } catch (Exception e) {
            _sendError(ex, 400, "ERROR_INVALID_REQUEST", String.valueOf(e));
        }
    }

    /** A device reads its own record with its session token (what apps do through the proxy). */
    private void _getDevice(HttpExchange ex, String deviceId) throws Exception {
        String token = ex.getRequestHeaders().getFirst(HEADER_SESSION_TOKEN);
        if (!deviceId.equals(ex.getRequestHeaders().getFirst(HEADER_DEVICE_ID))
                || !mRegistry.checkToken(deviceId, token)) {
            _sendError(ex, 401, "ERROR_AUTHENTICATION_FAILED", "no valid session");
            return;
        }
        JSONObject out = new JSONObject();
        out.put("error", "ERROR_OK");
        out.put("deviceId", deviceId);
        out.put("info", new JSONObject(mRegistry.get(deviceId).info));
        _sendJson(ex, 200, out);
    }

    private void _sendDevice(HttpExchange ex, DeviceRegistry.Device device, String knownVersion)
            throws Exception {
        JSONObject out = new JSONObject();
        out.put("error", "ERROR_OK");
        out.put("deviceId", device.deviceId);
        out.put("sessionToken", device.sessionToken);
        out.put("sessionExpiration", String.valueOf(DeviceRegistry.SESSION_SECONDS));
        synchronized (this) {
            String version = String.valueOf(mSettingsVersion);
            if (!version.equals(knownVersion)) {
                JSONObject config = new JSONObject();
                config.put("version", version);
                config.put("settings", new JSONObject(mSettings));
                out.put("config", config);
            }
        }
        _sendJson(ex, 200, out);
    }

    private void _sendError(HttpExchange ex, int status, String error, String text)
            throws IOException {
        try {
            JSONObject out = new JSONObject();
            out.put("error", error);
            out.put("error_text", text);
            _sendJson(ex, status, out);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void _sendJson(HttpExchange ex, int status, JSONObject out) throws IOException {
        _send(ex, status, "application/json", out.toString());
    }

    private void _send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String hash = _sha1(data);
        synchronized (this) {
            if (mCorruptHashes > 0) {
                mCorruptHashes--;
                hash = _sha1(new byte[] { 1 });
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set(HEADER_BODY_HASH, hash);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private synchronized void _record(HttpExchange ex) {
        mRequests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(),
                System.currentTimeMillis()));
    }

    private HttpHandler _logged(HttpHandler handler) {
        return ex -> {
            _record(ex);
            handler.handle(ex);
        };
    }

    private static String _query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    static String _sha1(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String _sign(String appSecret, String bodyHash) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(
                    mac.doFinal(bodyHash.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- one port for https and http

    private void _accept(ServerSocket front) {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                synchronized (this) {
                    mOpen.add(client);
                }
                Thread t = new Thread(() -> _route(client), "CloudStandIn-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** A TLS connection starts with a handshake record (0x16); anything else is plain http. */
    private void _route(Socket client) {
        Socket backend = null;
        try {
            PushbackInputStream in = new PushbackInputStream(client.getInputStream(), 1);
            int first = in.read();
            if (first < 0) {
                return;
            }
            in.unread(first);
            int port;
            synchronized (this) {
                if (mFront == null) {
                    return;
                }
                port = (first == 0x16 ? mHttps : mHttp).getAddress().getPort();
            }
            backend = new Socket(InetAddress.getLoopbackAddress(), port);
            synchronized (this) {
                mOpen.add(backend);
            }
            final Socket b = backend;
            Thread up = new Thread(() -> _pump(in, b), "CloudStandIn-pump");
            up.setDaemon(true);
            up.start();
            _pump(backend.getInputStream(), client);
        } catch (IOException e) {
            // connection ended
        } finally {
            _close(client);
            if (backend != null) {
                _close(backend);
            }
            synchronized (this) {
                mOpen.remove(client);
                mOpen.remove(backend);
            }
        }
    }

    private static void _pump(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // connection ended
        }
    }

    private static void _close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- the certificate

    private static synchronized void _makeKeys() throws IOException {
        if (sKeyStore != null) {
            return;
        }
        File dir = Files.createTempDirectory("cloud-standin").toFile();
        File keyStore = new File(dir, "standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg",
                "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext",
                "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
                keyStore.getAbsolutePath(), "-storepass", STORE_PASSWORD, "-keypass",
                STORE_PASSWORD).redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", keys.getCertificate("standin"));
            File trustStore = new File(dir, "standin-trust.p12");
            try (OutputStream out2 = new FileOutputStream(trustStore)) {
                trust.store(out2, STORE_PASSWORD.toCharArray());
            }
            keyStore.deleteOnExit();
            trustStore.deleteOnExit();
            dir.deleteOnExit();
            sTrustStore = trustStore;
            sKeyStore = keyStore;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static SSLContext _sslContext() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(sKeyStore)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
