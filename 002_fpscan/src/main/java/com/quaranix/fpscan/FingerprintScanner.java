package com.quaranix.fpscan;

import android.app.Activity;

/**
 * The fingerprint scanner interface defines all methods required to access a
 * fingerprint scanner.
 */
public interface FingerprintScanner {

    /**
     * Initialize is the first method to call when you want to use the
     * fingerprint scanner. The scanner will start an initialization process
     * and request access permission to the scanner from the Android user.
     *
     * @param activity the activity that will process the returning request result
     * @param listener gets called when the initialization is done.
     */
    public void initialize(Activity activity, InitializeListener listener);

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
     * Performs a scanner calibration using the given calibration method.
     *
     * @param calibration the calibration method
     * @param listener gets called when the calibration is done.
     *
     * @throws  FpScanException in case of a scanner error
     */
    public void calibrate(int calibration, CalibrationListener listener) throws FpScanException;

    /**
     * Performs a manual image capture.
     *
     * @throws FpScanException in case of a scanner error
     */
    public void captureImage() throws FpScanException;

    /**
     * Releases all resources used by the fingerprint scanner.
     */
    public void deInitialize();

    /**
     * Returns the fingerprint scanners serial number.
     *
     * @return the fingerprint scanners serial number.
     */
    public String getSerialNumber() throws FpScanException;

    /**
     * Checks if the fingerprint scanner is currently capturing and returns
     * the scanners state.
     *
     * @return true if the fingerprint scanner is currently capturing
     */
    public boolean isCapturing();

    /**
     * Checks if the scanner is connected.
     *
     * @return true if the scanner is connected
     */
    public boolean isConnected();

    /**
     * Checks if this fingerprint scanner is already initialized.
     *
     * @return true if this fingerprint scanner is already initialized.
     */
    public boolean isInitialized();

    /**
     * Starts capturing from the fingerprint scanner.
     *
     * @param autoCaptureStart true if the scanner should start capturing automatically
     * @param listener used to report back fingerprint images and errors
     */
    public void startCapture(boolean autoCaptureStart, CaptureListener listener) throws FpScanException;

    /**
     * Stops capturing from the fingerprint scanner.
     */
    public void stopCapture();

}
