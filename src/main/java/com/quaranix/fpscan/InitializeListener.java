package com.quaranix.fpscan;

/**
 * Callback invoked once the
 * {@link FingerprintScanner#initialize(android.app.Activity, InitializeListener) initialization}
 * of the scanner has completed.
 */
public interface InitializeListener {

    /**
     * @param result
     *            <code>true</code> if the scanner is initialized; <code>false</code> if not.
     * @param message
     *            <code>null</code> on success; the reason of the failure otherwise.
     */
    void initializationCompleted(boolean result, String message);
}
