package com.quaranix.fpscan.internal;

import com.quaranix.fpscan.BioSdk;
import com.quaranix.fpscan.FpScanException;
import com.quaranix.fpscan.PreviewImage;

/**
 * Provides access to the fingerprint scanner.
 * <p>
 * All methods in this interface should be synchronous.
 * </p>
 */
public interface ScannerDriver
{
    /**
     * Calibrate fingerprint scanner.
     * @param mode Specifies type of calibration.
     * @return Specific to the device.
     */
    int calibrate(int mode) throws FpScanException;

    /**
     * Close device connection and release driver resources.
     */
    void close();

    /**
     * Force finger capture immediately. If operation is not supported by device, throws exception.
     * <p>
     * Note: This method is used during manual capture mode.
     * </p>
     */
    void triggerCapture() throws FpScanException;

    /**
     * Fetch a captured image.
     * <p>
     *     Note: Call of this method should again start finger detection. (E.g. capture another
     * image.)
     * </p>
     * @return An image if one is available, or null if no image is available or the
     * image is no longer valid for some reason.
     */
    byte[] fetchImage() throws FpScanException;

    /**
     * Fetch a preview image.
     * <p>
     *     This method should be thought of as an indicator for when the finger is present and when
     * absent. When in auto-capture mode, capture by driver can occur when this method starts
     * returning null after previously returning not-null. It is likely that after receiving
     * first null image then subsequent calls will return null, however, that will vary by device.
     * This method should return quickly.
     * </p>
     * @return A preview image if one is available, or null if not.
     */
    PreviewImage fetchPreview() throws FpScanException;

    /**
     * Read hardware serial number from device.
     * @return The serial number from the device or {@code null} if it could not be read.
     */
    String readSerialNumber();

    /**
     * Start capture operation.
     * In auto-capture mode, call to this method should start auto-capture process.
     * In manual-capture models, call to this method should start scanner but no capture operation
     * is started.
     * @param autoCapture If {@code true} driver will start capture mode, if {@code false}
     *                    start only preview mode.
     */
    void startCapture(boolean autoCapture) throws FpScanException;

    /**
     * Finish capture (preview/auto-capture) operation.
     */
    void finishCapture() throws FpScanException;


    /**
     * When this is false while the device is connected, the capture loop takes it as a capture
     * that ended without an image. True keeps the loop polling every 50 ms.
     */
    boolean isBusy();

    //methods required for connection process

    boolean isDeviceConnected();

    /**
     * Read right after fetchImage returns data and passed to the capture listener with that image.
     */
    int getWidth();

    int getHeight();

    /**
     * Passed with readProductId to UsbConnector.open during initialize.
     */
    int readVendorId();

    int readProductId();

    /**
     * The fd comes from onResult and is never -1 here. If this throws, the scanner stays
     * uninitialized and USB is disconnected.
     */
    void openDevice(int fd, String deviceName) throws FpScanException;

    BioSdk getBioSdk();
}
