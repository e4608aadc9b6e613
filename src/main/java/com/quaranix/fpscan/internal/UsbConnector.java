package com.quaranix.fpscan.internal;

import android.app.Activity;

import com.quaranix.fpscan.FpScanException;

/**
 * Opens the USB connection to the fingerprint scanner.
 */
public interface UsbConnector
{
    /**
     * Looks for the attached device with the given ids and opens it, after asking the user's
     * permission if permissionRequest is true. The result is passed to the callback.
     *
     * @throws FpScanException If no fingerprint scanner device has been found.
     */
    void open(Activity activity, int vendorId, int productId, Callback callback, boolean permissionRequest)
            throws FpScanException;

    /**
     * Closes the connection so that it may be opened again later.
     */
    void release();

    /**
     * Receives the result of {@link UsbConnector#open}.
     */
    interface Callback
    {
        /**
         * @param fd The file descriptor of the opened device; -1 if it was not opened.
         * @param deviceName The device node name; null if it was not opened.
         * @param message null on success; the reason of the failure otherwise.
         */
        void onResult(int fd, String deviceName, String message);
    }
}
