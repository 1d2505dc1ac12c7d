/*
 * Stand-in for the outside com.android.support library's Main (see README). Nothing in the
 * project says what its service does, so it only logs that it was started.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

public class Main {
    public static void ServiceStart(Context context) {
        Log.i("Main", "Support service started for " + context.getPackageName() + ".");
    }
}
