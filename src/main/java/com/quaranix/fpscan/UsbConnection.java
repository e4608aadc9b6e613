/*
 * Finds an attached USB device by vendor and product id, gets permission for it if asked, opens
 * it, and hands its file descriptor and device name to the caller's callback. open looks up the
 * device, then either requests permission, whose answer arrives as a broadcast at the receiver, or
 * calls onPermissionResult directly. onPermissionResult reports success, or an error message,
 * through the callback. release unregisters the receiver, closes the connection and clears every
 * reference, and it runs after any failure. The receiver shares the instance fields with the other
 * methods and takes the lock on this before touching them.
 */
package com.quaranix.fpscan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.quaranix.fpscan.internal.Logger;
import com.quaranix.fpscan.internal.UsbConnector;

/**
 * The usb connection class is used to open and establish a connection with
 * a usb device in order to initialize the fingerprint scanning hardware
 * with native code calls.
 */
final class UsbConnection implements UsbConnector {

    private static final Logger logger = new AndroidLogger();

    private static final String ACTION_USB_PERMISSION = "com.quaranix.fpscan.USB_PERMISSION";

    private UsbManager usbManager;

    private UsbDevice usbDevice;

    private UsbDeviceConnection connection;

    private Activity activity;

    /**
     * True only while the receiver is registered, so release calls unregisterReceiver just once
     * and never for a receiver that was not registered.
     */
    private boolean permissionPending;

    private UsbConnector.Callback callback;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (UsbConnection.this) {
                    // A broadcast without the granted extra falls back to false and is treated as
                    // a denial.
                    onPermissionResult(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE), intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            } else {
                logger.logWarning("Unknown event '%s'", action);
            }
        }
    };

    /**
     * Each step either checks its field first or only nulls it, so a second call finds nothing
     * left to unregister or close.
     */
    @Override
    public final void release() {
        if (permissionPending) {
            activity.unregisterReceiver(permissionReceiver);
            permissionPending = false;
        }

        activity = null;

        if (connection != null) {
            connection.close();

            connection = null;
        }

        usbDevice = null;
        usbManager = null;

        callback = null;
    }

    /**
     * Every failure, including a null device, a denial or a failed openDevice, is caught here and
     * never thrown. The callback then gets -1, no name and the message.
     */
    private void onPermissionResult(UsbDevice usbDevice, boolean granted) {
        this.usbDevice = usbDevice;

        try {
            if (this.usbDevice == null) {
                throw new FpScanException("Unable to retrieve USB device from permission request");
            }

            if (!granted) {
                throw new FpScanException(String.format("Permission denied for USB device '%s'.", this.usbDevice.getDeviceName()));
            }

            logger.logInfo("Permission for USB device '%s' granted", this.usbDevice.getDeviceName());

            connection = usbManager.openDevice(this.usbDevice);

            if (connection == null) {
                throw new FpScanException(String.format("Connection to USB device '%s' failed.", this.usbDevice.getDeviceName()));
            }

            logger.logInfo("Connection with the device established");

            // The connection stays open, owned by this object, until release closes it. The
            // descriptor passed to the callback depends on it staying open.
            callback.onResult(connection.getFileDescriptor(), this.usbDevice.getDeviceName(), null);
        } catch (Exception e) {
            logger.logWarningWithCause(e, "Initialization failed");

            callback.onResult(-1, null, e.getMessage());

            // This runs after the callback because release sets callback to null.
            release();
        }
    }

    /**
     * The fields are set before the search so that release in the catch block has the activity it
     * needs. Only a missing device makes open throw. Later errors reach the callback instead.
     */
    @Override
    public final void open(Activity activity, int vendorId, int productId, UsbConnector.Callback callback, final boolean permissionRequest) throws FpScanException {
        this.activity = activity;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        this.callback = callback;

        try {
            logger.logInfo("Looking for scanner 0x%X/0x%X", vendorId, productId);

            UsbDevice usbDeviceCandidate = null;

            // check connected usb devices
            for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                // The first match wins. With two identical scanners attached, the device list's
                // iteration order decides which one is used.
                if ((candidate.getVendorId() == vendorId) && (candidate.getProductId() == productId)) {
                    usbDeviceCandidate = candidate;

                    break;
                }
            }

            if (usbDeviceCandidate == null) {
                throw new FpScanException("Unable to find attached fingerprint scanner.");
            }

            logger.logInfo("Using device %s/%d", usbDeviceCandidate.getDeviceName(), usbDeviceCandidate.getDeviceId());

            if (permissionRequest) {
                logger.logInfo("Requesting permission");

                // The receiver is registered before requestPermission so the result broadcast
                // cannot arrive unheard. Newer Android versions require the receiver's export flag
                // (from 13) and the intent's mutability (from 12; mutable, so that the system can
                // add the device and the user's answer).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.activity.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.activity.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                }

                permissionPending = true;

                usbManager.requestPermission(usbDeviceCandidate, PendingIntent.getBroadcast(this.activity, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(this.activity.getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            } else {
                // Without a request, permission is assumed, and the result reaches the callback
                // before open returns.
                onPermissionResult(usbDeviceCandidate, true);
            }
        } catch (FpScanException e) {
            // This undoes the fields set at the top of open before the exception is rethrown to
            // the caller.
            release();

            throw e;
        }
    }

}
