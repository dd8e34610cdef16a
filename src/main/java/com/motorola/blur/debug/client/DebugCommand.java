/*
 * Runs one debug command on a shared pool of daemon threads and reports back to the debug client
 * by broadcast. execute submits the command's __execute, then submits a second task to the same
 * pool that waits up to the TTL for it. That watcher cancels a command that overran and turns a
 * thrown failure into a message, both sent through sendDebugMessage. sendDebugMessage is
 * protected, so subclasses can send their own output the same way.
 */
package com.motorola.blur.debug.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One command a debug client can run. The command runs off the caller's thread and is cancelled
 * once its time to live (in seconds) is up; its output goes back to the debug client as
 * DEBUG_MESSAGE broadcasts.
 */
public abstract class DebugCommand {

    private static final String LOG_TAG = "DebugCommand";

    /** Broadcast carrying one piece of a command's output. */
    public static final String ACTION_DEBUG_MESSAGE = "com.motorola.blur.debug.client.DEBUG_MESSAGE";
    /** The application's display name. */
    public static final String EXTRA_APP_NAME = "com.motorola.blur.debug.client.APP_NAME";
    /** The action of the command that produced the message. */
    public static final String EXTRA_COMMAND_ACTION = "com.motorola.blur.debug.client.COMMAND_ACTION";
    /** The message text. */
    public static final String EXTRA_MESSAGE = "com.motorola.blur.debug.client.MESSAGE";
    /** The parameters a debug client passes with a command's action. */
    public static final String EXTRA_PARAMS = "com.motorola.blur.debug.client.PARAMS";

    /**
     * Every command in the process shares this pool. A cached pool adds a thread for each waiting
     * task and reuses idle ones, so a running command holds two threads: one for itself and one
     * for its watcher. Daemon threads don't keep the VM from exiting.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DebugCommand");
            t.setDaemon(true);
            return t;
        }
    });

    private final String mAppName;
    private final String mAction;
    private final String mDisplayName;
    /**
     * This is how many seconds the watcher waits. A value of 0 or less makes get time out at once
     * unless the command has already finished, so the command is cancelled almost as soon as it
     * starts.
     */
    private final int mTtl;
    private final String mHelp;
    private final Context mContext;

    protected DebugCommand(String appName, String action, String displayName, int ttl,
            String help, Context ctx) {
        mAppName = appName;
        mAction = action;
        mDisplayName = displayName;
        mTtl = ttl;
        mHelp = help;
        // a receiver's context must not be kept past onReceive
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAction() {
        return mAction;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getHelp() {
        return mHelp;
    }

    /**
     * Runs __execute on a worker thread; a missing parameter is passed as "". A command still
     * running after its TTL is interrupted and the client is told so; a failure is reported too.
     */
    public void execute(final String params) {
        // The Future is the only handle on the running command; the watcher below uses it to wait,
        // to interrupt and to read a failure.
        final Future<?> run = sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                __execute(params != null ? params : "");
            }
        });
        // Waiting happens on a pool thread rather than the caller's, so execute returns at once
        // and DebugSessionManager.onReceive stays short.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    run.get(mTtl, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // cancel(true) interrupts the worker thread. A __execute that ignores
                    // interrupts keeps running, but the client is still told of the timeout.
                    run.cancel(true);
                    sendDebugMessage(mDisplayName + " timed out after " + mTtl + " seconds");
                } catch (ExecutionException e) {
                    // getCause is the exception __execute threw; its toString, class and message,
                    // is what the client sees.
                    Log.e(LOG_TAG, mDisplayName + " failed", e.getCause());
                    sendDebugMessage(mDisplayName + " failed: " + e.getCause());
                } catch (InterruptedException e) {
                    // Here the watcher itself was interrupted; the command is interrupted too
                    // rather than left running unwatched, and no message is sent.
                    run.cancel(true);
                }
            }
        });
    }

    protected abstract void __execute(String params);

    /**
     * Uses the application context kept by the constructor, so messages still go out after the
     * receiver that built the command has returned. The app name and action let a client tell
     * commands apart.
     */
    protected void sendDebugMessage(String msg) {
        Intent intent = new Intent(ACTION_DEBUG_MESSAGE);
        intent.putExtra(EXTRA_APP_NAME, mAppName);
        intent.putExtra(EXTRA_COMMAND_ACTION, mAction);
        intent.putExtra(EXTRA_MESSAGE, msg);
        mContext.sendBroadcast(intent);
    }
}
