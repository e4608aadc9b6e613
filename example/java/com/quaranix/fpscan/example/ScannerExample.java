/*
 * Drives the scanner API end to end the way an app would. A Robolectric activity gets a USB device
 * registered with its UsbManager shadow, and the scanner singleton is initialized and the
 * permission broadcast answered. Two fingers are then captured, turned into templates and matched,
 * and each step prints its result. Initialization only completes once the broadcast is delivered
 * and the main looper idled, so that order is required. deInitialize runs in finally so the
 * singleton is released even when a capture or match throws.
 */
package com.quaranix.fpscan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.quaranix.fpscan.BioSdk;
import com.quaranix.fpscan.CaptureListener;
import com.quaranix.fpscan.MmmScanner;
import com.quaranix.fpscan.PreviewImage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: two fingers captured with the stand-in scanner, their templates extracted and matched.
 * Robolectric plays the Android host; the finger images are the PGM files named by the system
 * properties finger1 and finger2 (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    @Test
    public void run() throws Exception {
        // the host's part: an activity, the scanner plugged in, and the user's tap on "allow"
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The vendor and product ids must be the ones the scanner searches for, and the serial
        // reader supplies what getSerialNumber prints later.
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2F0A, 0x0001, 0, 0, 0,
                "Quaranix", "Fingerprint scanner", "1.0", new UsbConfiguration[0], "QX-STANDIN-0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(final String packageName) {
                        return "QX-STANDIN-0001";
                    }
                });
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);

        // the app's part
        final MmmScanner scanner = MmmScanner.getInstance(activity);
        System.out.println("SDK version:   " + scanner.getSdkVersion());
        final CompletableFuture<String> initialized = new CompletableFuture<>();
        // The listener completes the future with "ok" or with the failure message, so the later
        // get prints either outcome.
        scanner.initialize(activity, (result, message) -> initialized.complete(result ? "ok" : message));

        // The action must match the one the scanner's permission receiver listens for; without
        // this broadcast the initialize listener is never called.
        final Intent answer = new Intent("com.quaranix.fpscan.USB_PERMISSION");
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        activity.sendBroadcast(answer);
        // The broadcast is queued on the main looper; idling it delivers the answer before the
        // future is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Throws TimeoutException after five seconds if initialization never reported.
        System.out.println("Initialized:   " + initialized.get(5, TimeUnit.SECONDS));
        System.out.println("Serial number: " + scanner.getSerialNumber());
        try {
            final byte[] template1 = captureAndExtract(scanner, 1);
            final byte[] template2 = captureAndExtract(scanner, 2);
            System.out.printf("Score:         %.2f%n", scanner.matchTemplate(template1, template2));
        } finally {
            scanner.deInitialize();
        }
    }

    /**
     * Auto-captures one finger and returns its template. The image path is taken from the system
     * property finger1 or finger2 and copied into fpscan.finger, which the capture reads.
     */
    private static byte[] captureAndExtract(final MmmScanner scanner, final int finger) throws Exception {
        // the user lays the finger on the scanner
        System.setProperty("fpscan.finger", System.getProperty("finger" + finger));
        final CompletableFuture<byte[]> captured = new CompletableFuture<>();
        // Carries width and height out of the callback; it is only read after the future
        // completes, which orders the writes before the reads.
        final int[] size = new int[2];
        scanner.startCapture(true, new CaptureListener() {
            @Override
            public void onPreviewImage(final PreviewImage previewImage) {
            }

            @Override
            public void onImageCaptured(final byte[] image, final int width, final int height) {
                size[0] = width;
                size[1] = height;
                captured.complete(image);
            }

            @Override
            public void onCaptureError(final String errorMessage) {
                captured.completeExceptionally(new IllegalStateException(errorMessage));
            }
        });
        // A capture error surfaces here as an ExecutionException wrapping the
        // IllegalStateException.
        final byte[] image = captured.get(10, TimeUnit.SECONDS);
        // The image can arrive before the capture ends, so this waits until isCapturing is false
        // and the next startCapture isn't refused.
        while (scanner.isCapturing()) {
            Thread.sleep(10);
        }
        // Height goes before width: the second argument is checked against BioSdk.IMG_MAX_ROW, so
        // it takes the row count.
        final byte[] template = scanner.extractTemplate(image, size[1], size[0], 500, 500, BioSdk.FP_UNKNOWN);
        System.out.printf("Image %d:       %d x %d, %d bytes; template %d bytes%n", finger, size[0], size[1],
                image.length, template.length);
        return template;
    }
}
