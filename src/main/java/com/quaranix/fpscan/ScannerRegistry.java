package com.quaranix.fpscan;

import android.content.Context;

import com.quaranix.fpscan.internal.DeviceFactory;
import com.quaranix.fpscan.internal.Logger;
import com.quaranix.fpscan.internal.ScannerDriver;
import com.quaranix.fpscan.internal.UsbConnector;

/**
 * Registry holding instances of the required internal classes needed to interact
 * with the USB device API.
 */
final class ScannerRegistry implements DeviceFactory {

    /**
     * All fields are static, so every registry instance hands out the same objects for the whole
     * process.
     */
    private static ScannerRegistry instance;
    private static Logger logger;
    private static ScannerDriver provider;
    private static UsbConnector usbProvider;

    private ScannerRegistry() {
        super();
    }

    /**
     * Helper method to create the USB provider implementation.
     * 
     * Creates a new or uses a previously created instance of the USB provider.
     * 
     * @return The USB provider.
     * @throws FpScanException
     *             If the USB provider can not be initialized.
     */
    @Override
    public UsbConnector createConnector() throws FpScanException {
        if (usbProvider == null) {
            usbProvider = new UsbConnection();
        }
        return usbProvider;
    }

    /**
     * Helper method to create the fingerprint scanner gateway implementation.
     * 
     * Creates a new or uses a previously created instance of the gateway.
     * 
     * @param context
     *            The Android context in which the operation should run.
     * 
     * @return The gateway.
     * @throws FpScanException
     *             If the gateway can not be established.
     */
    @Override
    public ScannerDriver createDevice(final Context context) throws FpScanException {
        // The context of the first call creates the driver and later contexts are ignored. If the
        // constructor throws, provider stays null and the next call retries loading.
        if (provider == null) {
            provider = new DefaultProvider(context);
        }
        return provider;
    }

    /**
     * Helper method to create the logging provider.
     * 
     * @return The logger instance.
     */
    @Override
    public Logger getLogger() {
        if (logger == null) {
            logger = new AndroidLogger();
        }
        return logger;
    }

    /**
     * @return An instance of this class.
     */
    static DeviceFactory getInstance() {
        // Lazily created on first request; later calls return the same instance.
        if (instance == null) {
            instance = new ScannerRegistry();
        }
        return instance;
    }
}
