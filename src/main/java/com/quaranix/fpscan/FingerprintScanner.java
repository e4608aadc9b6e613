package com.quaranix.fpscan;

import android.app.Activity;

/**
 * Client-facing API to interact with a fingerprint scanner.
 */
public interface FingerprintScanner {

    /**
     * De-initializes the scanner.
     */
    public abstract void deInitialize();

    /**
     * @return The serial number of the scanner.
     * @throws FpScanException
     *             If the serial number can not be fetched from the device.
     */
    public abstract String getSerialNumber() throws FpScanException;

    /**
     * Initializes the scanner and tries to establish a connection to it.
     * 
     * @param activity
     *            The {@link android.app.Activity Activity} used to handle the
     *            USB permission request via callbacks.
     * @param listener
     *            The callback object to be invoked on various operational
     *            events.
     */
    public abstract void initialize(Activity activity, InitializeListener listener);

    /**
     * Initialize is the first method to call when you want to use the
     * fingerprint scanner. The scanner will start an initialization process
     * without requesting access permission from the Android user.
     *
     * @param activity the activity that will process the returning request result
     * @param listener gets called when the initialization is done.
     */
    public void initializeNoPermissionRequest(Activity activity, InitializeListener listener);

    /**
     * @return <code>true</code> if a capture procedure is currently running;
     *         <code>false</code> if not.
     */
    public abstract boolean isCapturing();

    /**
     * @return Whether the device is correctly attached/connected.
     */
    public abstract boolean isConnected();

    /**
     * @return Whether the
     *         {@link FingerprintScanner#initialize(Activity, InitializeListener) initialization}
     *         has been performed.
     */
    public abstract boolean isInitialized();

    /**
     * Performs a calibration operation on the scanner unit.
     * 
     * @param maxTrials
     *            The number of trials before giving up.
     * @param listener
     *            The callback object to be invoked on various operational
     *            events.
     * @throws FpScanException
     *             If the calibration can not be performed.
     */
    public abstract void calibrate(int maxTrials, CalibrationListener listener) throws FpScanException;

    /**
     * Starts a fingerprint capture.
     * 
     * @param enableNativeLiveCapture
     *            Whether the native live capture mechanism should be used.
     * @param listener
     *            The callback object to be invoked on various operational
     *            events.
     * @throws FpScanException
     *             If the fingerprint capture can not be started.
     */
    public abstract void startCapture(boolean enableNativeLiveCapture, CaptureListener listener) throws FpScanException;

    /**
     * Stops any ongoing capture.
     */
    public abstract void stopCapture();

    /**
     * Triggers a manual capture of a single image.
     * 
     * @throws FpScanException
     *             If the capture image operation can not be performed.
     */
    public abstract void captureImage() throws FpScanException;
}
