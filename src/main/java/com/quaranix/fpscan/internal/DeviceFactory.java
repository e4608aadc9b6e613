package com.quaranix.fpscan.internal;

import android.content.Context;

import com.quaranix.fpscan.FpScanException;

/**
 * Provides a mechanism for constructing dependencies of {@link FingerprintScannerImpl}.
 */
public interface DeviceFactory
{
    UsbConnector createConnector() throws FpScanException;

    /**
     * Called once from the FingerprintScannerImpl constructor, after getLogger and before
     * createConnector.
     */
    ScannerDriver createDevice(Context context) throws FpScanException;

    Logger getLogger();

}
