package com.quaranix.fpscan;

import android.app.Activity;
import android.content.Context;

import com.quaranix.fpscan.internal.ScannerBackend;

/**
 * The mmm fingerprint scanner class implements the
 * {@link FingerprintScanner} interface used to access the scanners.
 *
 * This class also implements the {@link BioSdk} that allows to extract a
 * template from a captured fingerprint image and to compare it with another
 * stored template.
 * 
 * This class is a singleton.
 */
public class MmmScanner implements FingerprintScanner, BioSdk {

    /**
     * All FingerprintScanner calls are forwarded to this backend.
     */
    private final ScannerBackend backend;

    /**
     * Fetched once in the constructor and reused by every BioSdk method.
     */
    private final BioSdk sdk;

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static MmmScanner instance = null;

    private MmmScanner(Context context) throws FpScanException {
        // Can throw if the platform is unsupported or a native library fails to load. In that case
        // instance stays null, so the next getInstance call tries again.
        backend = new ScannerBackend(context, Providers.getDefault());

        sdk = backend.getBioSdk();
    }

    @Override
    public void calibrate(int calibration, CalibrationListener listener) throws FpScanException {
        backend.calibrate(calibration, listener);
    }

    @Override
    public void captureImage() throws FpScanException {
        backend.captureImage();
    }

    @Override
    public void deInitialize() {
        backend.deInitialize();
    }

    @Override
    public byte[] extractTemplate(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws BioSdkException {
        return sdk.extractTemplate(image, height, width, resolutionHorizontal, resolutionVertical, mlPosition);
    }

    /**
     * Returns the singleton instance of the fingerprint scanner interface.
     *
     * @param context the context that is required to initialize the scanner
     * @return the fingerprint scanner singleton instance
     *
     * @throws FpScanException in case of an init error
     */
    public static synchronized MmmScanner getInstance(Context context) throws FpScanException {

        // Checked before the instance test, so null is rejected even after the singleton exists.
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null.");
        }

        // The context is used only by the first successful call. Later calls return the existing
        // instance whatever context they pass.
        if (instance == null) {
            instance = new MmmScanner(context);
        }

        return instance;
    }

    @Override
    public String getSerialNumber() throws FpScanException {
        return backend.getSerialNumber();
    }

    @Override
    public int getMaxTemplateSize() throws BioSdkException {
        return sdk.getMaxTemplateSize();
    }

    /**
     * Returns the SDK version.
     *
     * @return the SDK version
     */
    public String getSdkVersion() {
        return SdkVersion.getVersion();
    }

    @Override
    public void initialize(Activity activity, InitializeListener listener) {
        backend.initialize(activity, listener);
    }

    @Override
    public void initializeNoPermissionRequest(Activity activity, InitializeListener listener) {
        backend.initializeNoPermissionRequest(activity, listener);
    }

    @Override
    public boolean isCapturing() {
        return backend.isCapturing();
    }

    @Override
    public boolean isConnected() {
        return backend.isConnected();
    }

    @Override
    public boolean isInitialized() {
        return backend.isInitialized();
    }

    @Override
    public double matchTemplate(byte[] template1, byte[] template2) throws BioSdkException {
        return sdk.matchTemplate(template1, template2);
    }

    @Override
    public void startCapture(boolean autoCaptureStart, CaptureListener listener) throws FpScanException {
        backend.startCapture(autoCaptureStart, listener);
    }

    @Override
    public void stopCapture() {
        backend.stopCapture();
    }
}
