package com.lslk.sleepbot.extras;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the SleepBot app's connector, which is not here: the punch is handed on as a
 * broadcast carrying its arguments.
 */
public class SleepBotConnect {

    public static final String ACTION_PUNCH = "com.lslk.sleepbot.extras.PUNCH";

    public static void PunchTrigger(Context context, int punch, boolean sure, String packageName, String note) {
        Intent intent = new Intent(ACTION_PUNCH);
        intent.putExtra("punch", punch);
        intent.putExtra("sure", sure);
        intent.putExtra("package", packageName);
        intent.putExtra("note", note);
        context.sendBroadcast(intent);
    }
}
