package com.quaranix.fpscan;

/**
 * Callback invoked once a
 * {@link FingerprintScanner#calibrate(int, CalibrationListener) calibration} has completed.
 */
public interface CalibrationListener {

    /**
     * @param result
     *            The result reported by the device; -1 if the calibration failed.
     * @param errorMessage
     *            <code>null</code> on success; the reason of the failure otherwise.
     */
    void calibrationCompleted(int result, String errorMessage);
}
