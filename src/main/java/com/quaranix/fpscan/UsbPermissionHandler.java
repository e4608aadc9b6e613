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

import java.util.Map;

/**
 * USB permission management helper.
 */
final class UsbPermissionHandler {

	/**
	 * Action identifier required to trigger the Android USB access permission
	 * in {@link UsbPermissionHandler#open(Activity, int, int, UsbConnector.Callback) open}.
	 */
	private static final String USB_PERMISSION = "com.quaranix.fpscan.USB_PERMISSION";
	/**
	 * Static logger shared by all handler instances, including the permission receiver.
	 */
	private static final Logger logger = new AndroidLogger();
	/**
	 * The USB access permission broadcast receiver invoked when a permission
	 * grant event occurs after calling
	 * {@link UsbPermissionHandler#open(Activity, int, int, UsbConnector.Callback) open}.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Any other action is only logged; the receiver takes no other steps.
			if (USB_PERMISSION.equals(action)) {
				// The handler's fields are read, written and possibly cleared by close() inside
				// this block, so they are updated together under one lock.
				synchronized (UsbPermissionHandler.this) {
					usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					try {
						if (usbDevice == null) {
							throw new FpScanException("Unable to retrieve USB device from permission request");
						}

						// evaluate the user's permission decision
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							logger.logInfo("Permission for USB device '%s' granted", usbDevice.getDeviceName());
							// openDevice returns null when no connection can be opened, which is
							// handled below.
							usbConnection = usbManager.openDevice(usbDevice);

							if (usbConnection != null) {
								logger.logInfo("Connection with the device established");
								// On success the connection stays open and the receiver stays
								// registered until close(); the error message is null.
								callback.onResult(usbConnection.getFileDescriptor(), 
										usbDevice.getDeviceName(), null);
							} else {
								throw new FpScanException(
										String.format("Connection to USB device '%s' failed.", usbDevice.getDeviceName()));
							}

						} else {
							throw new FpScanException(
									String.format("Permission denied for USB device '%s'.", usbDevice.getDeviceName()));
						}
					} catch (Exception e) {
						logger.logWarningWithCause(e, "Initialization failed");
						// The failure contract is descriptor -1, a null name and the error
						// message. The callback must run before close(), because close() sets it
						// to null.
						callback.onResult(-1, null, e.getMessage());
						close();
					}
				}
			} else {
				logger.logWarning("Unknown event '%s'", action);
			}
		}
	};
	/**
	 * The activity context required to query the user via a dialog for
	 * granting access.
	 * 
	 * @see #close()
	 */
	private Activity activity;
	/**
	 * The listener to be informed about the result of the permission request.
	 */
	private UsbConnector.Callback callback;

	/**
	 * <code>true</code> if the permission receiver is currently registered,
	 * <code>false</code> if not.
	 */
	private boolean permissionPending;

	/**
	 * The Android USB connection abstraction to the fingerprint scanner device.
	 * 
	 * @see #close()
	 */
	private UsbDeviceConnection usbConnection;

	/**
	 * The Android USB device abstraction acting as a representation of the
	 * connected fingerprint scanner device.
	 * 
	 * @see #close()
	 */
	private UsbDevice usbDevice;

	/**
	 * The Android USB manager allowing you to enumerate and communicate with
	 * attached USB devices.
	 * 
	 * @see #close()
	 */
	private UsbManager usbManager;

	/**
	 * Closes a USB device connection between the host and the connected USB device.
	 * So that it may be opened again later.
	 */
	public void close() {
		// Only unregister when registered, since Android rejects unregistering a receiver that is
		// not registered.
		if (permissionPending) {
			activity.unregisterReceiver(permissionReceiver);
			permissionPending = false;
		}
		// The activity is cleared only after it was used to unregister the receiver.
		activity = null;

		// release the USB connection
		if (usbConnection != null) {
			usbConnection.close();
			usbConnection = null;
		}
		usbDevice = null;
		usbManager = null;
		callback = null;
	}

	/**
	 * Results in an Android permission dialog, which asks for access to the device's
	 * USB interface. The result is passed to the given callback once a decision has
	 * been made by the user interacting with the permission dialog.
	 * 
	 * @param activity
	 *            The activity context required to query the user via a dialog
	 *            for granting access.
	 * @param vendorId
	 *            The vendor id of the device to look for.
	 * @param productId
	 *            The product id of the device to look for.
	 * @param callback
	 *            The listener to be informed about the result of the permission request.
	 * 
	 * @throws FpScanException
	 *             If no fingerprint scanner device has been found.
	 * 
	 * @see #close()
	 * @see UsbConnector.Callback
	 */
	public void open(final Activity activity, final int vendorId, final int productId, final UsbConnector.Callback callback)
			throws FpScanException {
		// Fields are set before the search so that close() in the catch block can unregister and
		// reset them.
		this.activity = activity;
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		this.callback = callback;

		try {
			logger.logInfo("Looking for scanner 0x%X/0x%X", vendorId, productId);

			// This local shadows the field; the field is only set once the permission broadcast
			// arrives.
			UsbDevice usbDevice = null;
			final Map<String, UsbDevice> devices = usbManager.getDeviceList();
			for (final UsbDevice device : devices.values()) {
				// The first device with matching ids wins. The device map has no defined order, so
				// with several matching scanners the choice is not fixed.
				if (device.getVendorId() == vendorId && device.getProductId() == productId) {
					usbDevice = device;
					break;
				}
			}
			if (usbDevice == null) {
				throw new FpScanException("Unable to find attached fingerprint scanner.");
			}

			logger.logInfo("Using device %s/%d", usbDevice.getDeviceName(), usbDevice.getDeviceId());

			// use intent to request user's permission to access USB device; newer Android versions
			// require the receiver's export flag (from 13) and the intent's mutability (from 12;
			// mutable, so that the system can add the device and the user's answer)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(permissionReceiver, new IntentFilter(USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(permissionReceiver, new IntentFilter(USB_PERMISSION));
			}
			permissionPending = true;
			final PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(USB_PERMISSION).setPackage(activity.getPackageName()),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			usbManager.requestPermission(usbDevice, permissionIntent);
		} catch (FpScanException e) {
			// Cleanup runs before rethrowing, so a later open starts with no receiver registered
			// and no stale references.
			close();
			throw e;
		}

	}

}
