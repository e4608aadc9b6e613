/*
 * Routes the internal Logger calls to Android's Log under one tag, building each message with
 * formatMessage from its parameters. A level is written only when Log.isLoggable reports it
 * enabled for that tag, so a disabled level also skips the formatting work.
 */
package com.quaranix.fpscan;

import android.util.Log;

import com.quaranix.fpscan.internal.Logger;

/**
 * Helper class to provide a logging mechanism to be used by the internal
 * classes.
 */
final class AndroidLogger extends Logger {

    /**
     * Shared by every method here. Android enables INFO and above for a tag by default, so all
     * three levels used here print unless the tag's level is raised.
     */
    private static final String TAG = "mmm-fpscan";

    @Override
    public void logError(final String message, final Object... parameters) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, formatMessage(message, parameters));
        }
    }

    @Override
    public void logErrorWithCause(final Throwable cause, final String message, final Object... parameters) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, formatMessage(message, parameters), cause);
        }
    }

    @Override
    public void logInfo(final String message, final Object... parameters) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, formatMessage(message, parameters));
        }
    }

    @Override
    public void logWarning(final String message, final Object... parameters) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, formatMessage(message, parameters));
        }
    }

    @Override
    public void logWarningWithCause(final Throwable cause, final String message, final Object... parameters) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, formatMessage(message, parameters), cause);
        }
    }
}
