/*
 * Writes an info-level Android log line; a null message prints as "null".
 */
package com.dalralin.microphoneblockerantispyware.utils;

import android.util.Log;

public class Logger {
    public static final void logInfo(String tag, String sLogMsg) {
        Log.i(tag, "" + sLogMsg);
    }
}
