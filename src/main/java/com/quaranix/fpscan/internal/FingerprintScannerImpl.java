/*
 * Connects a fingerprint driver over USB, then runs calibration or capture on background threads
 * and reports results to caller-supplied listeners. The constructor takes the logger, driver and
 * connector from the factory. initialize asks the connector to open the device by the driver's
 * vendor and product IDs, and onResult opens the driver on the returned descriptor. Calibration
 * runs a CalibrationTask on a plain Thread, and capture runs a CaptureThread that polls the driver
 * until stopRequested is set. Each worker clears its own reference under the lock when it ends,
 * which lets the next calibrate or startCapture pass the busy checks. deInitialize stops both
 * workers, closes the driver and releases the connector.
 */
package com.quaranix.fpscan.internal;

import android.app.Activity;
import android.content.Context;

import com.quaranix.fpscan.BioSdk;
import com.quaranix.fpscan.CalibrationListener;
import com.quaranix.fpscan.CaptureListener;
import com.quaranix.fpscan.FingerprintScanner;
import com.quaranix.fpscan.FpScanException;
import com.quaranix.fpscan.InitializeListener;
import com.quaranix.fpscan.PreviewImage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one ScannerDriver over a UsbConnector. At most one background job runs at a time,
 * calibration or capture, and the lock guards both thread references. Initialization finishes
 * asynchronously in onResult.
 */
public final class FingerprintScannerImpl implements FingerprintScanner, UsbConnector.Callback
{
    private final Logger logger;
    private final ScannerDriver device;
    /**
     * Shared between the control methods and the capture loop without the lock. startCapture
     * resets it to false, and stopCapture sets it to true; the worker also sets it after
     * delivering an image or reporting an error.
     */
    private final AtomicBoolean stopRequested;
    /**
     * Guards only calibrationThread and captureThread; initialized and initListener are read and
     * written outside it.
     */
    private final Object lock;
    private final UsbConnector usbConnector;

    /**
     * Set true only in onResult after openDevice succeeds, and cleared only in cleanup after the
     * driver is closed.
     */
    private boolean initialized;
    private Thread calibrationThread;
    private CaptureThread captureThread;
    /**
     * Held from initialize until onResult or cleanup sets it to null; notifyInitialized reads it,
     * so it must be set before the connector reports.
     */
    private InitializeListener initListener;

    public FingerprintScannerImpl(Context context, DeviceFactory factory) throws FpScanException
    {
        stopRequested = new AtomicBoolean(false);
        lock = new Object();

        logger = factory.getLogger();
        device = factory.createDevice(context);
        usbConnector = factory.createConnector();
    }

    /**
     * The checks and thread creation share one lock block, so two callers cannot both pass and
     * start jobs. A null listener makes CalibrationTask throw before the thread is assigned, which
     * leaves calibrationThread null.
     */
    @Override
    public final void calibrate(int operationType, CalibrationListener listener) throws FpScanException
    {
        synchronized (lock)
        {
            ensureInitialized();
            ensureNotCalibrating();
            ensureNotCapturing();

            calibrationThread = new Thread(new CalibrationTask(operationType, listener));
            calibrationThread.start();
        }
    }

    /**
     * Only valid during a manual-mode capture session. The checks run under the lock, but
     * triggerCapture runs after the lock is released, so a slow driver call does not hold up other
     * lock users.
     */
    @Override
    public final void captureImage() throws FpScanException
    {
        synchronized (lock)
        {
            ensureInitialized();
            if (captureThread == null)
            {
                throw new FpScanException("Fingerprint capture has not been started. Unable to preform operation.");
            }
            else if(captureThread.autoCapture)
            {
                throw new FpScanException("Unable to perform manual capture when auto-capture is active.");
            }
        }

        device.triggerCapture();
    }

    /**
     * Runs in a fixed order: stop capture (waits up to 10 s), wait up to 20 s for calibration,
     * close the driver if it was opened, then release the connector. The connector is released
     * even when initialization never completed, as on initialize's failure path.
     */
    private void cleanup()
    {
        stopCapture();
        Thread ct;
        synchronized (lock)
        {
            // The reference is copied under the lock and joined outside it, because the
            // calibration task takes the lock to clear its reference. Joining while holding the
            // lock would block that task until the join timed out.
            ct = calibrationThread;
        }
        if (ct != null)
        {
            try
            {
                ct.join(20000);
            }
            catch (InterruptedException e)
            {
                logger.logWarningWithCause(e, "Interrupted while waiting for calibration thread to finish");
            }
            // After a timeout the reference stays set, so ensureNotCalibrating keeps rejecting new
            // jobs.
            if (ct.isAlive())
            {
                logger.logWarning("Calibration thread still active!");
            }
            else
            {
                // Cleared under the lock and only if unchanged, so a calibration started after the
                // join keeps its reference.
                synchronized (lock)
                {
                    if (calibrationThread == ct)
                    {
                        calibrationThread = null;
                    }
                }
            }
        }

        // Only a driver that openDevice opened successfully is closed.
        if(initialized)
        {
            device.close();
            initialized = false;
        }

        usbConnector.release();

        initListener = null;
    }

    /**
     * De-initializes {@link FingerprintScannerImpl}. This method does nothing if {@link FingerprintScanner}
     * is not initialized.
     */
    @Override
    public final void deInitialize()
    {
        // While initialization is still pending in the connector, initialized is false, so this
        // call does nothing.
        if(isInitialized())
        {
            cleanup();
        }
    }

    @Override
    public final String getSerialNumber() throws FpScanException
    {
        ensureInitialized();
        return device.readSerialNumber();
    }

    @Override
    public final void initialize(Activity activity, InitializeListener listener)
    {
        initialize(activity, listener, true);
    }

    @Override
    public final void initializeNoPermissionRequest(Activity activity, InitializeListener listener)
    {
        initialize(activity, listener, false);
    }

    /**
     * The null arguments are rejected before any state changes. An already initialized scanner
     * returns without calling the listener again. permissionRequest is passed through to the
     * connector unchanged.
     */
    private void initialize(Activity activity, InitializeListener listener, boolean permissionRequest)
    {
        if (activity == null)
        {
            throw new IllegalArgumentException("Activity can not be null.");
        }
        if (listener == null)
        {
            throw new IllegalArgumentException("InitializeListener can not be null.");
        }
        if (isInitialized())
        {
            return;
        }

        try
        {
            // Stored before open so that it is in place whenever onResult runs.
            initListener = listener;

            // The outcome arrives in onResult, which reports to the listener stored
            // above.
            usbConnector.open(activity, device.readVendorId(), device.readProductId(), this, permissionRequest);
        }
        catch (FpScanException e)
        {
            // The listener is notified before cleanup because cleanup sets initListener to null.
            // In the reverse order, notifyInitialized would fail on null and only log, and the
            // caller would never hear of the failure.
            notifyInitialized(false, e.getMessage());
            cleanup();
        }
    }

    public final BioSdk getBioSdk()
    {
        return device.getBioSdk();
    }

    @Override
    public final boolean isCapturing()
    {
        synchronized (lock)
        {
            return captureThread != null;
        }
    }

    @Override
    public final boolean isConnected()
    {
        return device.isDeviceConnected();
    }

    @Override
    public final boolean isInitialized()
    {
        return initialized;
    }

    /**
     * An fd of -1 means the connector failed. For example, a message of "denied" reaches the
     * listener as "Connection to USB device failed. denied". On success, initialized is set before
     * the listener runs, so the listener can start work at once. initListener is cleared on every
     * path.
     */
    @Override
    public final void onResult(int fd, String deviceName, String message)
    {
        if(fd == -1)
        {
            logger.logError("Failed to establish connection with USB device. %s", message);
            notifyInitialized(false, String.format("Connection to USB device failed. %s", message));
        }
        else
        {
            logger.logInfo("Connection with the device established");
            try
            {
                //initialize device
                device.openDevice(fd, deviceName);

                initialized = true;
                notifyInitialized(true, null);
            }
            catch (FpScanException e)
            {
                logger.logErrorWithCause(e, "Failed to initialize fingerprint scanner provider.");
                // Formatting e uses its toString, so the text includes the exception class name,
                // unlike the getMessage text that initialize passes.
                notifyInitialized(false, String.format("Initialization failed. %s", e));

                // On this path initialized stays false and the driver is not closed; only the
                // connector is let go.
                usbConnector.release();//disconnect from USB
            }
        }

        initListener = null;
    }

    /**
     * Exceptions from the listener are caught and logged, so onResult still reaches its final step
     * and initialize still runs cleanup.
     */
    private void notifyInitialized(boolean result, String message)
    {
        try
        {
            initListener.initializationCompleted(result, message);
        }
        catch (Throwable t)
        {
            logger.logErrorWithCause(t, "Error during initialization listener invocation.");
        }
    }

    /**
     * stopRequested is reset after the thread object is built but before it starts, so a true
     * value left by an earlier stop cannot end the new loop at once. A null listener throws in the
     * CaptureThread constructor and leaves captureThread null.
     */
    @Override
    public final void startCapture(boolean autoCapture, CaptureListener listener) throws FpScanException
    {
        synchronized (lock)
        {
            ensureInitialized();
            ensureNotCalibrating();
            ensureNotCapturing();

            captureThread = new CaptureThread(autoCapture, listener);
            stopRequested.set(false);
            captureThread.start();
        }
    }

    /**
     * The thread is joined outside the lock for the same reason as in cleanup. If the worker has
     * already finished, captureThread is null and nothing happens. After the 10 s timeout the
     * reference stays set, so isCapturing keeps returning true.
     */
    @Override
    public final void stopCapture()
    {
        Thread localCaptureThread;
        synchronized (lock)
        {
            localCaptureThread = captureThread;
        }

        if (localCaptureThread != null)
        {
            stopRequested.set(true);

            try
            {
                localCaptureThread.join(10000);
            }
            catch (InterruptedException e)
            {
                logger.logWarningWithCause(e, "Interrupted while waiting for capture thread to finish");
            }

            if (localCaptureThread.isAlive())
            {
                logger.logWarning("Capture thread still active!");
            }
            else
            {
                // Cleared under the lock and only if unchanged, so a capture started after the
                // join keeps its reference.
                synchronized (lock)
                {
                    if (captureThread == localCaptureThread)
                    {
                        captureThread = null;
                    }
                }
            }
        }
    }

    /**
     * Like ensureNotCapturing, this is called only inside a synchronized (lock) block, which makes
     * the read of the thread reference consistent.
     */
    private void ensureNotCalibrating() throws FpScanException
    {
        if (calibrationThread != null)
        {
            throw new FpScanException("Fingerprint calibration is active. Unable to preform operation.");
        }
    }

    private void ensureNotCapturing() throws FpScanException
    {
        if (captureThread != null)
        {
            throw new FpScanException("Fingerprint capture is active. Unable to preform operation.");
        }
    }

    private void ensureInitialized() throws FpScanException
    {
        if (!isInitialized())
        {
            throw new FpScanException("Scanner has not been initialized.");
        }
    }

    /**
     * A driver failure is reported as result -1 with the exception message. The reference is
     * cleared only after the listener returns, so a calibrate call made from inside the callback
     * is rejected as still calibrating.
     */
    private final class CalibrationTask implements Runnable
    {
        private final int calibrationMode;
        private final CalibrationListener calibrationListener;

        CalibrationTask(int mode, CalibrationListener listener)
        {
            if (listener == null)
            {
                throw new IllegalArgumentException("Calibration listener can not be null.");
            }
            calibrationMode = mode;
            calibrationListener = listener;
        }

        @Override
        public final void run() {
            logger.logInfo("Begin calibration");

            try
            {
                int result = device.calibrate(calibrationMode);

                logger.logInfo("Calibration completed");

                notifyCalibrationCompleted(result, null);
            }
            catch (FpScanException e)
            {
                logger.logErrorWithCause(e, "Error during calibration");
                notifyCalibrationCompleted(-1, e.getMessage());
            }

            synchronized (lock)
            {
                calibrationThread = null;
            }
        }

        private void notifyCalibrationCompleted(int result, String errorMessage)
        {
            try
            {
                calibrationListener.calibrationCompleted(result, errorMessage);
            }
            catch (Throwable t)
            {
                logger.logErrorWithCause(t, "Error during calibration listener invocation.");
            }
        }
    }

    /**
     * Extends Thread rather than wrapping a Runnable, so captureImage can read autoCapture from
     * the stored captureThread.
     */
    private final class CaptureThread extends Thread
    {
        private final boolean autoCapture;
        private final CaptureListener captureListener;

        CaptureThread(boolean autoCapture, CaptureListener listener)
        {
            if (listener == null)
            {
                throw new IllegalArgumentException("Capture listener can not be null.");
            }
            this.autoCapture = autoCapture;
            captureListener = listener;
        }

        /**
         * Notify capture listener about capture failure.
         * @param errorMessage Message is passed to listener when calling onCaptureError.
         */
        private void notifyCaptureError(String errorMessage)
        {
            try
            {
                captureListener.onCaptureError(errorMessage);
            }
            catch (Throwable t)
            {
                logger.logWarningWithCause(t, "Error notifying for capture error");
            }
        }

        @Override
        public final void run() {
            try
            {
                logger.logInfo("Starting fingerprint capture. Auto-capture: %c", autoCapture ? 'Y' : 'N');

                device.startCapture(autoCapture);

                // Each pass polls for a preview and then for an image. An image ends the session
                // after one delivery: onImageCaptured gets the bytes with the driver's current
                // width and height, then the flag is set and the loop breaks.
                while (!stopRequested.get())
                {
                    PreviewImage previewImage = device.fetchPreview();
                    if(previewImage != null)
                    {
                        try
                        {
                            captureListener.onPreviewImage(previewImage);
                        }
                        catch (Throwable t)
                        {
                            logger.logWarningWithCause(t, "Error previewing image.");
                        }
                    }

                    byte[] imageData = device.fetchImage();
                    if(imageData != null)
                    {
                        logger.logInfo("Image captured");

                        try
                        {
                            captureListener.onImageCaptured(imageData, device.getWidth(), device.getHeight());
                        }
                        catch (Throwable t)
                        {
                            logger.logWarningWithCause(t, "Error notifying for captured image");
                        }

                        //stop capture...
                        stopRequested.set(true);
                        break;
                    }

                    // The worker sleeps only when the driver returned neither a preview nor an
                    // image. When a preview arrives, the next poll starts at once.
                    if(previewImage == null)
                    {
                        //both preview and captured image are null
                        if(!device.isDeviceConnected() || !device.isBusy())
                        {
                            //unplugged or capture failed
                            if(device.isDeviceConnected())
                            {
                                logger.logWarning("Capture aborted unexpectedly.");
                                stopRequested.set(true);
                                notifyCaptureError("Capture aborted unexpectedly.");
                            }
                            else
                            {
                                logger.logWarning("Scanner disconnected. Aborting capture.");
                                stopRequested.set(true);
                                notifyCaptureError("Scanner disconnected.");
                            }
                            break;
                        }
                        else
                        {
                            try
                            {
                                // An interrupt is swallowed; only stopRequested ends the loop.
                                Thread.sleep(50);
                            }
                            catch (InterruptedException ignored)
                            {
                            }
                        }
                    }
                }//while not stopRequested()

                // Reached after an external stop, a delivered image or an abort, and each of these
                // ends the driver session.
                logger.logInfo("Finalizing fingerprint capture");

                device.finishCapture();

                logger.logInfo("Fingerprint capture completed");
            }
            catch (Exception e)
            {
                // This catches any Exception from the driver, including one from the finishCapture
                // above. finishCapture is then attempted once more here.
                logger.logErrorWithCause(e, "Error in capture thread");
                stopRequested.set(true);
                notifyCaptureError(e.getMessage());

                // The driver's capture session is ended on this path too.
                try
                {
                    device.finishCapture();
                }
                catch (FpScanException ex)
                {
                    logger.logErrorWithCause(ex, "Error finalizing fingerprint capture");
                }
            }

            // Runs after both the normal and the caught-exception paths. Because the reference is
            // cleared only after the listener calls, a startCapture made from inside
            // onImageCaptured is rejected as still capturing.
            synchronized (lock)
            {
                captureThread = null;
            }
        }
    }
}
