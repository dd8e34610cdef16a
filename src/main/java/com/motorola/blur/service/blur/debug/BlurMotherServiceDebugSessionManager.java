/*
 * Registers debug commands for the Blur service with the debug client framework: the session
 * manager reports a wakeup action and hands back a fresh array of command objects, each bound to
 * the given Context. Every command is a nested DebugCommand subclass. Its constructor passes the
 * shared app name plus its own action, label, TTL and help text to the superclass, and its
 * __execute receives the raw parameter string and answers through sendDebugMessage. The commands
 * share no state: the statistics commands ask BlurServiceMother for text, the ping command builds
 * its own HTTP client per run, and the profiling commands drive Android method tracing.
 */
package com.motorola.blur.service.blur.debug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Debug;

import com.motorola.blur.debug.client.DebugCommand;
import com.motorola.blur.debug.client.DebugSessionManager;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class BlurMotherServiceDebugSessionManager extends DebugSessionManager {
    
    /**
     * Passed as the first constructor argument by every command below, so all of them appear under
     * one application name.
     */
    private static final String APP_DISPLAY_NAME = "Blur Service";

    /**
     * Each command uses a group of these constants: a display name, an action string, a TTL and
     * help text, all handed to the DebugCommand constructor in that order after the app name.
     */
    private static final String VITAL_STATS_DISPLAY = "Vital Statistics";
    private static final String VITAL_STATS_ACTION = "com.motorola.blur.service.blur.debug.VitalStatistics";
    private static final int VITAL_STATS_TTL = 5;
    private static final String VITAL_STATS_HELP = "Displays vital statistics for Blur Services (no parameters)";

    private static final String START_PROFILING_DISPLAY = "Start Profiling";
    private static final String START_PROFILING_ACTION = "com.motorola.blur.service.blur.debug.StartProfiling";
    private static final int START_PROFILING_TTL = 5;
    /**
     * The help text promises a default of 8 MB, which matches the fallback in
     * StartProfilingCommand.__execute; keep the two in step if either changes.
     */
    private static final String START_PROFILING_HELP = "Starts profiling of Mother.  Output will go to the the file " 
        + "/sdcard/mother.trace so you better make sure you've got an sdcard mounted.\n"
        + "Takes a single parameter specifying the maximum size of the trace file in MB "
        + "(default is 8 MB).";

    private static final String STOP_PROFILING_DISPLAY = "Stop Profiling";
    private static final String STOP_PROFILING_ACTION = "com.motorola.blur.service.blur.debug.StopProfiling";
    private static final int STOP_PROFILING_TTL = 5;
    private static final String STOP_PROFILING_HELP = "Stops a previously started profiling session";

    private static final String FORCE_SYNC_DISPLAY = "Force Sync";
    private static final String FORCE_SYNC_ACTION = "com.motorola.blur.service.blur.debug.ForceSync";
    private static final int FORCE_SYNC_TTL = 300;
    private static final String FORCE_SYNC_HELP = 
        "Forces a sync of a particular application id\n"
        + "Takes a single parameter which is the app id.\n"
        + "Application Ids: \n"
        + "   2  - Server Settings\n"
        + "   3  - Provider Settings\n"
        + "   4  - Client Settings\n"
        + "   5  - All Client Settings\n"
        + "   10 - Contacts\n"
        + "   20 - Social Networking Mail\n"
        + "   30 - Status\n"
        + "   40 - Social Networking Friend\n"
        + "   50 - News\n"
        + "   60 - Admin Feed\n"
        + "   70 - Friends\n";

    private static final String PING_SERVER_DISPLAY = "Ping Server";
    private static final String PING_SERVER_ACTION = "com.motorola.blur.service.blur.debug.PingServer";
    private static final int PING_SERVER_TTL = 60;
    private static final String PING_SERVER_HELP = 
        "Ping your server (or master if not configured).  Returns the server's build time if successful";

    private static final String RUNNING_STATS_DISPLAY = "Running stats";
    private static final String RUNNING_STATS_ACTION = "com.motorola.blur.service.blur.debug.RunningStats";
    private static final int RUNNING_STATS_TTL = 30;
    /**
     * Matches RunningStats.__execute, which checks only whether the parameter starts with a
     * lowercase d.
     */
    private static final String RUNNING_STATS_HELP = 
        "Displays running stats.  To sort by date, specify 'd' as a parameter";

    @Override
    public String getWakeupAction() {
        // Returns a fixed action string on every call; it shares the package prefix used by the
        // command action constants.
        return "com.motorola.blur.service.blur.debug.BlurServices.WAKEUP";
    }

    @Override
    public DebugCommand[] constructDebugCommandList(final Context ctx) {
        // A new array and new command objects are created on each call, each holding the Context
        // passed in; only the three commands listed here are returned.
        return new DebugCommand[] {
            new VitalStatisticsCommand(ctx), 
            new RunningStats(ctx), 
            new PingServerCommand(ctx),
        };
    }

    /**
     * Sends the running statistics text from BlurServiceMother, optionally ordered by date.
     */
    private static class RunningStats extends DebugCommand {

        protected RunningStats(final Context ctx) {
            super(APP_DISPLAY_NAME, RUNNING_STATS_ACTION, RUNNING_STATS_DISPLAY, 
                RUNNING_STATS_TTL, RUNNING_STATS_HELP, ctx);
        }

        @Override
        protected void __execute(final String params) {
            // Any parameter beginning with a lowercase d selects date order, so "d" and "date"
            // both do; an empty string or "D" keeps the default order. params is dereferenced
            // directly, so it must not be null.
            final boolean sortByDate = params.startsWith("d");
            String stats = BlurServiceMother.getRunningStats(sortByDate);
            sendDebugMessage(stats);
        }
    }

    /**
     * Probes the configured server by fetching a build page over plain HTTP and relays the status
     * and body back as debug messages.
     */
    private static class PingServerCommand extends DebugCommand {

        protected PingServerCommand(Context ctx) {
            super(APP_DISPLAY_NAME, PING_SERVER_ACTION, PING_SERVER_DISPLAY, 
                PING_SERVER_TTL, PING_SERVER_HELP, ctx);
        }

        @Override
        protected void __execute(final String params) {
            final BasicHttpParams httpParams = new BasicHttpParams();
            // Both the connect and read timeouts are 30 * 1000 = 30000 ms, so a silent server ends
            // the request with an exception after 30 seconds rather than hanging.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000); 
            HttpConnectionParams.setSoTimeout(httpParams, 30*1000);
            // Create and initialize scheme registry
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // Both schemes are registered although the ping URL built below always uses http.
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Create an HttpClient with the ThreadSafeClientConnManager. This connection manager must be used if more
            // than one thread will be using the HttpClient.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

            // The client is built on the connection manager cm, which is shut down at the end of
            // __execute; a new client is created on every run, so nothing carries over between
            // pings.
            final DefaultHttpClient client = new DefaultHttpClient(cm, httpParams);
            // Zero retries with request-sent retry disabled: a failed request is reported once
            // instead of being repeated.
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

            int connType = BlurServiceMother.getPollingManager().getConnectionType();
            String pingUrl = null;
            // no transport is probed directly, so the configured server is always pinged
            boolean httpsSucceeded = false;
            boolean httpSucceeded = false;
            // The switch only reports the connection state: -1 prints not connected, and any type
            // outside mobile, Wi-Fi and Ethernet prints its numeric value.
            switch (connType) {
                case -1:
                    sendDebugMessage("not connected\n");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    break;
                default:
                    sendDebugMessage("unknown connectivity type: " + connType + "\n");
                    break;
            }

            if (!httpsSucceeded || !httpSucceeded) {
                String masterHostName = null;
                String reposHostName = null;
                // Both names receive the same MMAPI_URL configuration value, so the null test
                // below reduces to whether that value is configured; if it is missing, nothing is
                // requested and only the shutdown runs.
                reposHostName = masterHostName =
                    BlurServiceMother.getConfigValue(Configuration.MMAPI_URL.dbName());
                if (masterHostName != null && reposHostName != null) {
                    // try pinging the server
                    sendDebugMessage("Attempting to ping server " + reposHostName + "...\n");
                    // The configured value is inserted as the host part of the URL, so it must
                    // hold a host name, optionally with a port, and no scheme or path.
                    pingUrl = "http://" + reposHostName + "/blur-services-1.0/build.html";
                    final HttpGet req = new HttpGet(pingUrl);
                    HttpEntity respEntity = null;
                    try {
                        final HttpResponse resp = client.execute(req);
                        respEntity = resp.getEntity();
                        final StatusLine respStatus = resp.getStatusLine();
                        final int httpStatus = respStatus.getStatusCode();
                        // The body is read before the status check so that an error page is shown
                        // as well as a success page; it is decoded as UTF-8 below.
                        byte[] data = EntityUtils.toByteArray(respEntity);
                        // Any status other than 200 is reported as an error, but the body is still
                        // printed after it.
                        if (httpStatus != HttpStatus.SC_OK) {
                            sendDebugMessage("Got an error from the http call: " + httpStatus);
                        } else {
                            sendDebugMessage("Ping worked! ");
                        }
                        sendDebugMessage("\ndata: " + new String(data, "utf-8") + "\n");
                    } catch (Exception e) {
                        // Any Exception, such as a timeout, an unknown host or an I/O failure, is
                        // reported as text here instead of propagating out of __execute.
                        sendDebugMessage("Got exception trying to ping server: " + e);
                    } finally {
                        if (respEntity != null) {
                            try {
                                // Releases any unread content of the response so its connection
                                // can be returned before the manager is shut down.
                                respEntity.consumeContent();
                            } catch(final Exception e) {
                                // just log
                                sendDebugMessage("Got exception trying to shutdown http client " + e);
                            }
                        }
                    }
                }
            }
            // Closes the connections owned by this run's manager; it runs after the ping on both
            // the success and error paths, and also when no server was configured.
            cm.shutdown();
        }
    }

    /**
     * Ends method tracing and reports it; pairs with StartProfilingCommand, which begins the
     * trace.
     */
    private static class StopProfilingCommand  extends DebugCommand {

        protected StopProfilingCommand(Context ctx) {
            super(APP_DISPLAY_NAME, STOP_PROFILING_ACTION, STOP_PROFILING_DISPLAY, 
                STOP_PROFILING_TTL, STOP_PROFILING_HELP, ctx);
        }

        @Override
        protected void __execute(final String params) {
            Debug.stopMethodTracing();
            sendDebugMessage("Profiling stopped.");
        }

    }

    /**
     * Starts Android method tracing into a trace named mother, with a buffer size taken from the
     * parameter in MB.
     */
    private static class StartProfilingCommand  extends DebugCommand {

        protected StartProfilingCommand(Context ctx) {
            super(APP_DISPLAY_NAME, START_PROFILING_ACTION, START_PROFILING_DISPLAY, 
                START_PROFILING_TTL, START_PROFILING_HELP, ctx);
        }

        @Override
        protected void __execute(final String params) {
            // An empty parameter gives the default 8; otherwise the text must be a decimal integer
            // or Integer.valueOf throws NumberFormatException before tracing starts. Example: "16"
            // gives 16 * 1024 * 1024 = 16777216 bytes; the product is int arithmetic, so values
            // above 2047 do not fit.
            final int size = params.length() > 0 ? Integer.valueOf(params) : 8;
            // The name has no directory or extension; Android adds .trace and chooses the
            // directory.
            Debug.startMethodTracing("mother", size*1024*1024);
            sendDebugMessage("Profiling started - trace file size: " + size + " MB");
        }

    }

    /**
     * Sends BlurServiceMother's vital statistics text; any parameter is ignored.
     */
    private static class VitalStatisticsCommand  extends DebugCommand {

        protected VitalStatisticsCommand(Context ctx) {
            super(APP_DISPLAY_NAME, VITAL_STATS_ACTION, VITAL_STATS_DISPLAY, 
                VITAL_STATS_TTL, VITAL_STATS_HELP, ctx);
        }

        @Override
        protected void __execute(final String params) {
            String stats = BlurServiceMother.getVitalStats();
            sendDebugMessage(stats);
        }
    }
}
