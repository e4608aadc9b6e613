package com.quaranix.fpscan;

import android.app.Activity;
import android.content.Context;

import com.quaranix.fpscan.internal.FingerprintScannerImpl;

/**
 * Default {@link FingerprintScanner} implementation.
 *
 * This class also implements the {@link BioSdk} that allows to extract a
 * template from a captured fingerprint image and to compare it with another
 * stored template.
 * 
 * This class is a singleton.
 */
public class MmmScanner implements FingerprintScanner, BioSdk {

    /**
     * The instance.
     */
    private static MmmScanner instance;

    /**
     * The scanner to interact with.
     */
    private final FingerprintScannerImpl scanner;

    /**
     * Fetched once in the constructor and reused by every BioSdk method.
     */
    private final BioSdk sdk;

    /**
     * @param context
     *            The Android context in which the operation should run.
     * @throws FpScanException
     *             If the library can not be loaded.
     */
    private MmmScanner(final Context context) throws FpScanException {
        super();
        // All scanners share the single registry instance, and with it the same driver and USB
        // connector.
        this.scanner = new FingerprintScannerImpl(context, ScannerRegistry.getInstance());

        sdk = scanner.getBioSdk();
    }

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
    @Override
    public void calibrate(final int maxTrials, final CalibrationListener listener) throws FpScanException {
        scanner.calibrate(maxTrials, listener);
    }

    /**
     * Triggers a manual capture of a single image.
     * 
     * @throws FpScanException
     *             If the capture image operation can not be performed.
     */
    @Override
    public void captureImage() throws FpScanException {
        scanner.captureImage();
    }

    /**
     * De-initializes the scanner.
     */
    @Override
    public void deInitialize() {
        scanner.deInitialize();
    }

    @Override
    public byte[] extractTemplate(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws BioSdkException {
        return sdk.extractTemplate(image, height, width, resolutionHorizontal, resolutionVertical, mlPosition);
    }

    /**
     * @param context
     *            The Android context in which the operation should run.
     * 
     * @return This instance.
     */
    public static synchronized MmmScanner getInstance(final Context context) throws FpScanException {
        // Checked before the singleton test, so a null context is rejected even when an instance
        // already exists.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null.");
        }

        // The method is synchronized on the class, so at most one instance is created. Once it
        // exists, the context argument of later calls is ignored. If the constructor throws,
        // instance stays null and the next call tries again.
        if (instance == null) {
            instance = new MmmScanner(context);
        }
        return instance;
    }

    /**
     * @return The serial number of the scanner.
     * @throws FpScanException
     *             If the serial number can not be fetched from the device.
     */
    @Override
    public String getSerialNumber() throws FpScanException {
        return scanner.getSerialNumber();
    }

    @Override
    public int getMaxTemplateSize() throws BioSdkException {
        return sdk.getMaxTemplateSize();
    }

    /**
     * @return The version of the SDK.
     */
    public String getSdkVersion() {
        // Read from the build resource on first use and cached from then on; see SdkVersion.
        return SdkVersion.getVersion();
    }

    /**
     * @param activity
     *            The {@link android.app.Activity Activity} used to handle the
     *            USB permission request via callbacks.
     * @param listener
     *            The callback object to be invoked on various operational
     *            events.
     */
    @Override
    public void initialize(final Activity activity, final InitializeListener listener) {
        // The activity is used for the USB permission dialog and its broadcast receiver, so it
        // must remain valid until the listener is called.
        scanner.initialize(activity, listener);
    }

    @Override
    public void initializeNoPermissionRequest(Activity activity, InitializeListener listener) {
        scanner.initializeNoPermissionRequest(activity, listener);
    }

    /**
     * @return <code>true</code> if a capture procedure is currently running;
     *         <code>false</code> if not.
     */
    @Override
    public boolean isCapturing() {
        return scanner.isCapturing();
    }

    /**
     * @return Whether the device is correctly attached/connected.
     */
    @Override
    public boolean isConnected() {
        return scanner.isConnected();
    }

    /**
     * @return Whether the {@link #initialize(Activity, InitializeListener) initialization}
     *         has been performed.
     */
    @Override
    public boolean isInitialized() {
        return scanner.isInitialized();
    }

    @Override
    public double matchTemplate(byte[] template1, byte[] template2) throws BioSdkException {
        return sdk.matchTemplate(template1, template2);
    }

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
    @Override
    public void startCapture(final boolean enableNativeLiveCapture, final CaptureListener listener)
            throws FpScanException {
        scanner.startCapture(enableNativeLiveCapture, listener);
    }

    /**
     * Stops any ongoing capture.
     */
    @Override
    public void stopCapture() {
        scanner.stopCapture();
    }

}
