/*
 * Sends each request on a fixed pool of background threads. initiateWebRequest queues _execute,
 * which parks the request under its app name while that app backs off. Otherwise _execute builds
 * and signs the HTTP call through _send, sorts the outcome, and either parks the request again for
 * a retry or hands the response to the callback. Parked requests live in mWaiting, guarded by that
 * map's own lock, and go out again only through _tryNow. _tryNow runs on the back-off's try-now
 * broadcast or after any answered request of the same app. One instance exists per platform, and
 * replacing it shuts down the old one's threads, client and receiver.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Process;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.http.proxy.HttpProxyManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends the service's web requests (MMApiWSRequest) to the cloud's web API and hands each
 * response to the request's callback. Requests run on the service's own threads. A request that
 * failed to get an answer (no connection, a 5xx status, a body whose hash does not match) is tried
 * again while it shouldRetry(), paced by MMApiBackOffService: while an app backs off, its requests
 * wait until the back-off's MMAPI_TRY_NOW_ACTION broadcast.
 */
public class MMApiWebService {
    private static final String LOG_TAG = "MMApiWebService";

    /** Base64 SHA-1 of a body, sent with a request's body and with a response's body. */
    public static final String HEADER_BODY_HASH = "X-MMApi-BodyHash";
    /** Base64 HMAC-SHA1 of the body hash with the app secret. */
    public static final String HEADER_SIGNATURE = "X-MMApi-Signature";
    /**
     * Sent together with HEADER_SESSION_TOKEN, and only on requests that use auth when both the
     * device id and the session token are known.
     */
    public static final String HEADER_DEVICE_ID = "X-MMApi-DeviceId";
    public static final String HEADER_SESSION_TOKEN = "X-MMApi-SessionToken";

    /**
     * Intent extra of the try-now broadcast that names the app whose back-off ended; its value is
     * the key into mWaiting.
     */
    private static final String EXTRA_APP_NAME = "com.motorola.blur.service.blur.iconnectstatus.appname";
    private static final int MIN_THREADS = 2;

    /**
     * Replaced by getInstance whenever a different platform asks for the service; guarded by the
     * class lock.
     */
    private static MMApiWebService _instance;

    /**
     * Told of the response of a request; called on a web service thread.
     */
    public interface WSRequestCallback {
        public void onResponse(MMApiWSResponse response);
    }

    private final IPlatform mPlatform;
    private final IWsENV mEnv;
    private final Context mCtx;
    private final MMApiBackOffService mBackOff;
    private final HttpProxyManager mProxyManager;
    private final ExecutorService mExecutor;
    private final CloseableHttpClient mClient;
    /**
     * Requests parked per app name until that app's try-now; every read or change holds this map's
     * own lock, and _wait relies on its caller holding it.
     */
    private final Map<String, List<Pending>> mWaiting = new HashMap<String, List<Pending>>();

    private final BroadcastReceiver mTryNowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // _tryNow only moves the parked requests back onto the executor, so no request is sent
            // on the receiver's thread.
            _tryNow(intent.getStringExtra(EXTRA_APP_NAME));
        }
    };

    /**
     * A request paired with its callback; the same object is parked and resubmitted, so a retried
     * request keeps its retry count and its callback.
     */
    private static class Pending {
        final MMApiWSRequest mReq;
        final WSRequestCallback mCallback;

        Pending(MMApiWSRequest req, WSRequestCallback callback) {
            mReq = req;
            mCallback = callback;
        }
    }

    /**
     * The web service of the given platform; a new platform (a new start of the service) gets a
     * new one.
     */
    public static synchronized MMApiWebService getInstance(IPlatform platform, IWsENV env) {
        // Compares the platform by identity, so an equal but distinct platform object still gets a
        // new service.
        if (_instance == null || _instance.mPlatform != platform) {
            if (_instance != null) {
                // Stops the old instance first: its running requests are interrupted, its queued
                // and parked ones get no callback, and its receiver no longer hears try-now
                // broadcasts.
                _instance._shutdown();
            }
            _instance = new MMApiWebService(platform, env);
        }
        return _instance;
    }

    private MMApiWebService(IPlatform platform, IWsENV env) {
        mPlatform = platform;
        mEnv = env;
        mCtx = platform.getContext();
        mBackOff = MMApiBackOffService.getInstance(platform);
        mProxyManager = new HttpProxyManager(
                (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE));
        Integer threads = platform.getConfiguration().getThreadPoolSize();
        // Never below MIN_THREADS: a configured 5 gives 5 threads, while null, 0 or 1 give 2.
        int n = threads != null && threads > MIN_THREADS ? threads : MIN_THREADS;
        // Core and maximum size are equal and the queue is unbounded, so the pool stays at n
        // threads and execute queues work rather than rejecting it until shutdown.
        mExecutor = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new BlurThreadFactory(LOG_TAG, Process.THREAD_PRIORITY_BACKGROUND));
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build());
        // One connection per thread to the same host, so a full pool never waits on the connection
        // manager; for example n = 5 allows 5 per route and 10 in all.
        cm.setDefaultMaxPerRoute(n);
        cm.setMaxTotal(2 * n);
        mClient = HttpClients.custom()
                .setConnectionManager(cm)
                .disableAutomaticRetries()
                .build();
        // Registered last, once the executor that _tryNow feeds exists.
        BSUtils.registerReceiver(mCtx, mTryNowReceiver,
                new IntentFilter(MMApiBackOffService.MMAPI_TRY_NOW_ACTION));
    }

    /**
     * Sends the request off the caller's thread; the callback gets its response.
     */
    public void initiateWebRequest(MMApiWSRequest req, WSRequestCallback callback) {
        final Pending p = new Pending(req, callback);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                _execute(p);
            }
        });
    }

    private String _appName(MMApiWSRequest req) {
        return req.getAppId() != null ? req.getAppId() : mEnv.getCCEAppId();
    }

    private void _execute(Pending p) {
        final MMApiWSRequest req = p.mReq;
        final String appName = _appName(req);
        // The back-off check and the parking happen under the same lock that _tryNow takes to
        // empty the app's list. A try-now therefore cannot fall between them and leave this
        // request parked with nothing to send it again.
        synchronized (mWaiting) {
            if (mBackOff.isAppBackingOff(appName)) {
                Log.d(LOG_TAG, "app " + appName + " backing off, " + req + " waits");
                _wait(appName, p);
                return;
            }
        }

        MMApiWSResponse resp;
        boolean answered = false;
        boolean failed;
        try {
            // Turned into an IOException so a missing network is handled, and retried, like a
            // failed connection.
            if (!mEnv.hasNetwork()) {
                throw new IOException("no network");
            }
            boolean[] hashOk = new boolean[1];
            resp = _send(req, hashOk);
            // Any status under 500 counts as an answer, even an error: 404 is answered, 503 is
            // not. A response whose body hash does not match is answered but still failed. So a
            // 200 with a bad hash is retried while shouldRetry() allows, and after that it reaches
            // the callback with ProtocolError set.
            answered = resp.getStatusCode() < 500;
            failed = !answered || !hashOk[0];
        } catch (IOException e) {
            Log.w(LOG_TAG, req + " failed: " + e);
            // Status 0 with no body marks a response that never arrived.
            resp = req.createResponse(0, null);
            resp.setException(e);
            failed = true;
        } catch (RuntimeException e) {
            // a request that cannot be made (such as a login without a device id) is not retried
            Log.e(LOG_TAG, req + " cannot be sent: " + e);
            resp = req.createResponse(0, null);
            resp.setException(e);
            // Also reached when _sign throws IllegalStateException; because answered stays false
            // and failed is false, the back-off hears nothing about this request.
            failed = false;
        }

        // The retry count goes up before the request is parked; it goes out again only at the
        // app's next try-now, not on a timer of its own.
        if (failed && req.shouldRetry()) {
            req.upRetryCount();
            synchronized (mWaiting) {
                // Reporting the failure and parking under one lock keeps a try-now from clearing
                // the list between the two steps.
                mBackOff.connectStatus(appName, false);
                _wait(appName, p);
            }
            return;
        }
        if (answered) {
            mBackOff.connectStatus(appName, true);
            // that ends the app's back-off, whose try-now would have sent the requests it parked
            _tryNow(appName);
        } else if (failed) {
            mBackOff.connectStatus(appName, false);
        }
        // The response carries the request's key so the callback can match it to its request.
        resp.setReqKey(req.getReqKey());
        if (p.mCallback != null) {
            // A throwing callback is logged and swallowed, so its exception does not leave the
            // executor's task.
            try {
                p.mCallback.onResponse(resp);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "callback of " + req + " threw", e);
            }
        }
    }

    /**
     * @param hashOk set to whether the response's body matches the hash the server sent
     */
    private MMApiWSResponse _send(MMApiWSRequest req, boolean[] hashOk) throws IOException {
        // The scheme follows isSecure(); https goes through the TlsSocketFactory registered in the
        // constructor.
        final String base = (req.isSecure() ? "https://" : "http://") + mEnv.getMMApiHost();
        final String deviceId = mEnv.getDeviceId();
        final String url = req.getUrl(base, _appName(req), deviceId, mEnv.getLoadBalancerValue());

        final HttpRequestBase httpReq;
        MMApiWSRequest.HttpRequestType type = req.getHttpRequestType();
        // NONE lets the data decide: a request with data becomes a POST, one without becomes a
        // GET.
        if (type == MMApiWSRequest.HttpRequestType.NONE) {
            type = req.hasData() ? MMApiWSRequest.HttpRequestType.POST
                    : MMApiWSRequest.HttpRequestType.GET;
        }
        switch (type) {
            case POST:
                httpReq = new HttpPost(url);
                break;
            case PUT:
                httpReq = new HttpPut(url);
                break;
            default:
                httpReq = new HttpGet(url);
                break;
        }
        // Only POST and PUT can carry an entity, so data goes out only with those two methods.
        if (req.hasData() && httpReq instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) httpReq).setEntity(req.getEntity());
        }
        // The request's own headers go first; the setHeader calls below replace any of them that
        // have the same names.
        for (Header h : req.getHeaders()) {
            httpReq.addHeader(h);
        }
        // Computed even without data, because the signature below is made over this hash.
        final String bodyHash = req.signBody();
        if (req.hasData()) {
            httpReq.setHeader(HEADER_BODY_HASH, bodyHash);
        }
        if (req.useAuth()) {
            final String secret = req.getAppSecret() != null ? req.getAppSecret()
                    : mEnv.getCCEAppSecret();
            if (secret != null) {
                // The signature is the Base64 HMAC-SHA1 of the body hash under the request's
                // secret, falling back to the environment's secret; with neither secret, no
                // signature is sent.
                httpReq.setHeader(HEADER_SIGNATURE, _sign(secret, bodyHash));
            }
            final String token = mEnv.getSessionToken();
            if (deviceId != null && token != null) {
                httpReq.setHeader(HEADER_DEVICE_ID, deviceId);
                httpReq.setHeader(HEADER_SESSION_TOKEN, token);
            }
        }
        final int timeout = mEnv.getSocketTimeout();
        // A single timeout bounds both connecting and each wait for data, and the proxy is read
        // from HttpProxyManager each time a request is built.
        httpReq.setConfig(RequestConfig.custom()
                .setProxy(mProxyManager.getProxyHost())
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build());

        Log.d(LOG_TAG, "sending " + type + " " + url);
        // try-with-resources closes the response after the body has been read in full, which
        // returns the connection to the pool.
        try (CloseableHttpResponse httpResp = mClient.execute(httpReq)) {
            final int status = httpResp.getStatusLine().getStatusCode();
            final HttpEntity entity = httpResp.getEntity();
            final byte[] body = entity != null ? EntityUtils.toByteArray(entity) : null;
            final MMApiWSResponse resp = req.createResponse(status, body);
            final Header hash = httpResp.getFirstHeader(HEADER_BODY_HASH);
            // The result goes back through the one-element array because the method already
            // returns the response, and _execute retries on a mismatch. A missing header is passed
            // as null for the response to judge.
            hashOk[0] = resp.checkBodyHash(hash != null ? hash.getValue() : null);
            if (!hashOk[0]) {
                Log.e(LOG_TAG, req + ": the response's body hash does not match");
                resp.setError(ErrorCodes.ProtocolError);
            }
            Log.d(LOG_TAG, req + " answered " + status);
            return resp;
        }
    }

    /**
     * TLS over the JVM's default trust (its trust store settings decide which servers are
     * trusted), checking that the certificate names the host.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final javax.net.ssl.SSLSocketFactory mFactory;

        TlsSocketFactory() {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                // Null arguments make the context use the default key managers, the default trust
                // managers and a default source of randomness.
                ctx.init(null, null, null);
                mFactory = ctx.getSocketFactory();
            } catch (Exception e) {
                throw new IllegalStateException("no TLS", e);
            }
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            Socket s = sock != null ? sock : createSocket(context);
            if (localAddress != null) {
                s.bind(localAddress);
            }
            s.connect(remoteAddress, connectTimeout);
            // Connects over plain TCP first, then layers TLS on top using the host name, which the
            // hostname check below needs.
            return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // Makes the handshake check that the certificate names the target host, as HTTPS does.
            // Without it, any certificate that chains to a trusted root would pass.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // Handshakes at once so a TLS or name failure surfaces here as an IOException, which
            // _execute treats as a failure it may retry.
            ssl.startHandshake();
            return ssl;
        }
    }

    private static String _sign(String secret, String bodyHash) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return SRPUtil.tob64(mac.doFinal(bodyHash.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Wrapped as a RuntimeException, which _execute reports to the callback without a
            // retry.
            throw new IllegalStateException("cannot sign", e);
        }
    }

    private void _wait(String appName, Pending p) {
        // The caller must hold the mWaiting lock; the requests of one app keep the order in which
        // they were parked.
        List<Pending> list = mWaiting.get(appName);
        if (list == null) {
            list = new ArrayList<Pending>();
            mWaiting.put(appName, list);
        }
        list.add(p);
    }

    /** The back-off of the app ended: its waiting requests go out again. */
    private void _tryNow(String appName) {
        List<Pending> list;
        synchronized (mWaiting) {
            // Removed under the lock but sent outside it: each resubmitted request runs _execute
            // again, which re-checks the back-off and may park itself once more.
            list = mWaiting.remove(appName);
        }
        if (list != null) {
            Log.i(LOG_TAG, "trying " + list.size() + " request(s) of " + appName + " again");
            for (Pending p : list) {
                final Pending retry = p;
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        _execute(retry);
                    }
                });
            }
        }
    }

    private void _shutdown() {
        BSUtils.unregisterReceiver(mCtx, mTryNowReceiver);
        // Interrupts running requests and drops queued ones without running them.
        mExecutor.shutdownNow();
        try {
            mClient.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "closing the http client: " + e);
        }
    }
}
