/*
 * Turns a debug client's broadcasts into work. The wakeup action is answered with the list of
 * commands, and any other action runs the command whose action matches. The subclass builds the
 * commands afresh for every broadcast through constructDebugCommandList, and each command's
 * execute returns at once, so onReceive does little work on its own thread.
 */
package com.motorola.blur.debug.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a debug client's broadcasts. The wakeup action answers with a COMMAND_LIST broadcast
 * naming each command (display name, action, help); a command's action runs that command
 * with the client's EXTRA_PARAMS. A subclass is declared as a receiver for its wakeup action and
 * its commands' actions.
 */
public abstract class DebugSessionManager extends BroadcastReceiver {

    /** Answer to the wakeup: the commands, as parallel arrays. */
    public static final String ACTION_COMMAND_LIST = "com.motorola.blur.debug.client.COMMAND_LIST";
    public static final String EXTRA_DISPLAY_NAMES = "com.motorola.blur.debug.client.DISPLAY_NAMES";
    public static final String EXTRA_ACTIONS = "com.motorola.blur.debug.client.ACTIONS";
    public static final String EXTRA_HELPS = "com.motorola.blur.debug.client.HELPS";

    public abstract String getWakeupAction();

    public abstract DebugCommand[] constructDebugCommandList(Context ctx);

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Commands are rebuilt for every broadcast, including ones that match nothing, and are not
        // cached between calls.
        final DebugCommand[] commands = constructDebugCommandList(context);

        // This check comes before the command loop, so a command whose action equals the wakeup
        // action is never run. A null intent action matches neither branch and is ignored.
        if (getWakeupAction().equals(action)) {
            final int n = commands.length;
            String[] names = new String[n];
            String[] actions = new String[n];
            String[] helps = new String[n];
            // Index i of the three arrays describes the same command; for example names[1],
            // actions[1] and helps[1] all come from commands[1].
            for (int i = 0; i < n; i++) {
                names[i] = commands[i].getDisplayName();
                actions[i] = commands[i].getAction();
                helps[i] = commands[i].getHelp();
            }
            Intent list = new Intent(ACTION_COMMAND_LIST);
            // The app name is taken from the first command only. With no commands, the list goes
            // out with empty arrays and no app name.
            if (n > 0) {
                list.putExtra(DebugCommand.EXTRA_APP_NAME, commands[0].getAppName());
            }
            list.putExtra(EXTRA_DISPLAY_NAMES, names);
            list.putExtra(EXTRA_ACTIONS, actions);
            list.putExtra(EXTRA_HELPS, helps);
            context.sendBroadcast(list);
            return;
        }

        // The first match wins, so of two commands with the same action only the earlier one runs.
        // A missing EXTRA_PARAMS arrives as null, and execute turns it into an empty string.
        for (DebugCommand command : commands) {
            if (command.getAction().equals(action)) {
                command.execute(intent.getStringExtra(DebugCommand.EXTRA_PARAMS));
                return;
            }
        }
    }
}
