// Stand-in for the sign-in service ("Mama") that BlurServiceMother starts when single sign-on is
// enabled. The real one is not part of this tree; this one only logs that it was started and
// stopped.
package com.motorola.blur.service.blur.mama;

import android.content.Context;

import com.motorola.blur.service.blur.Log;

public class MamaService {
    private static final String LOG_TAG = "MamaService";

    private final Context mContext;

    public MamaService(Context context) {
        mContext = context;
    }

    public void init() {
        Log.i(LOG_TAG, "init(): sign-in service stand-in started for " + mContext.getPackageName());
    }

    public void shutdown() {
        Log.i(LOG_TAG, "shutdown(): sign-in service stand-in stopped");
    }
}
