/*
 * Exercises MmmScanner through its public API under Robolectric. Each test builds an activity and
 * the singleton, registers a USB device with UsbManager's shadow and answers the permission
 * broadcast itself. It then drives capture, calibration, extraction and matching, with the finger
 * image chosen through the fpscan.finger system property. The listener classes keep volatile
 * fields and latches because captures and calibrations report from another thread. tearDown
 * deinitializes, clears the finger property and resets the static singletons by reflection, so
 * each test starts with a fresh library; the diagnostic tests rely on that reset to reread the
 * flags file.
 */
package com.quaranix.fpscan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The public API, through MmmScanner as an app calls it, with the stand-in scanner
 * of stubs/ attached to Robolectric's UsbManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MmmScannerTest {

    /**
     * Must match the ids the scanner looks for; attaching with VENDOR_ID + 1 gives a device it
     * cannot find.
     */
    private static final int VENDOR_ID = 0x2F0A;
    private static final int PRODUCT_ID = 0x0001;
    /**
     * Property naming the image file that capture and calibration read. Left unset, a capture
     * keeps running and calibration succeeds.
     */
    private static final String FINGER = "fpscan.finger";
    /**
     * Absolute paths, so the property doesn't depend on the reader's working directory.
     */
    private static final String FINGER1 = new File("stubs/finger1.pgm").getAbsolutePath();
    private static final String FINGER2 = new File("stubs/finger2.pgm").getAbsolutePath();
    /**
     * Directory under external storage where the diagnostic images appear.
     */
    private static final String DIAGNOSTIC_DIR = "mmm-fpscan-diag";

    private Activity activity;
    private MmmScanner scanner;

    @Before
    public void setUp() throws FpScanException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        scanner = MmmScanner.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never initialized, so deInitialize must
        // accept an uninitialized scanner.
        scanner.deInitialize();
        System.clearProperty(FINGER);
        // Resets the singletons so a changed flags file or forced platform doesn't carry into the
        // next test.
        forgetLibrary();
    }

    @Test
    public void getInstanceReturnsTheSingletonAndRejectsNullContext() throws FpScanException {
        // A different activity still yields the same instance.
        assertSame(scanner, MmmScanner.getInstance(Robolectric.buildActivity(Activity.class).get()));
        assertThrows(IllegalArgumentException.class, () -> MmmScanner.getInstance(null));
    }

    @Test
    public void getInstanceRejectsAnUnsupportedPlatform() {
        final String abi = Build.CPU_ABI;
        // The library is dropped first; otherwise getInstance would return the existing singleton
        // without checking the platform again.
        forgetLibrary();
        // Build.CPU_ABI is static and shared by later tests, hence the restore in finally.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        try {
            assertThrows(FpScanException.class, () -> MmmScanner.getInstance(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void getSdkVersionIsTheBuildVersion() {
        assertEquals(System.getProperty("project.version"), scanner.getSdkVersion());
    }

    @Test
    public void initializeOpensTheScannerOnceTheUserGrantsPermission() {
        final UsbDevice device = attachScanner(VENDOR_ID);
        final InitResult result = new InitResult();
        scanner.initialize(activity, result);
        // With a permission request nothing is reported until the broadcast arrives, so success is
        // still null.
        assertNull(result.success);
        assertFalse(scanner.isInitialized());

        answerPermission(device, true);
        assertEquals(Boolean.TRUE, result.success);
        assertNull(result.message);
        assertTrue(scanner.isInitialized());
        assertTrue(scanner.isConnected());
        assertFalse(scanner.isCapturing());
    }

    @Test
    public void initializeNoPermissionRequestOpensTheScannerAtOnce() {
        attachScanner(VENDOR_ID);
        final InitResult result = new InitResult();
        scanner.initializeNoPermissionRequest(activity, result);
        assertEquals(Boolean.TRUE, result.success);
        assertTrue(scanner.isInitialized());
        assertTrue(scanner.isConnected());
    }

    @Test
    public void initializeFailsWithoutTheScannerOrWithoutPermission() {
        // With the wrong vendor id the lookup fails and the listener reports false before
        // initialize returns.
        attachScanner(VENDOR_ID + 1);
        InitResult result = new InitResult();
        scanner.initialize(activity, result);
        assertEquals(Boolean.FALSE, result.success);
        assertTrue(result.message, result.message.contains("Unable to find attached fingerprint scanner"));

        final UsbDevice device = attachScanner(VENDOR_ID);
        result = new InitResult();
        scanner.initialize(activity, result);
        // A denied answer reports false with a permission message and leaves the scanner neither
        // initialized nor connected.
        answerPermission(device, false);
        assertEquals(Boolean.FALSE, result.success);
        assertTrue(result.message, result.message.contains("Permission denied"));
        assertFalse(scanner.isInitialized());
        assertFalse(scanner.isConnected());
    }

    @Test
    public void getSerialNumberReadsTheDeviceOnceInitialized() throws FpScanException {
        // Before initialization the serial cannot be read, so this throws.
        assertThrows(FpScanException.class, () -> scanner.getSerialNumber());
        initialize();
        assertEquals("QX-STANDIN-0001", scanner.getSerialNumber());
    }

    @Test
    public void calibrateReportsTheDeviceResult() throws Exception {
        initialize();
        final CalibrationResult empty = new CalibrationResult();
        scanner.calibrate(0, empty);
        empty.await();
        // With no finger set, the device reports a positive result and no message.
        assertTrue(empty.result > 0);
        assertNull(empty.message);
    }

    @Test
    public void calibrateReportsTheDeviceErrorAsMinusOne() throws Exception {
        initialize();
        // A finger on the scanner makes calibration fail, reported as -1 with a message mentioning
        // calibration.
        System.setProperty(FINGER, FINGER1);
        final CalibrationResult pressed = new CalibrationResult();
        scanner.calibrate(0, pressed);
        pressed.await();
        assertEquals(-1, pressed.result);
        assertTrue(pressed.message, pressed.message.contains("calibration"));
    }

    @Test
    public void autoCaptureDeliversPreviewsThenOneImageAndEnds() throws Exception {
        initialize();
        final Capture capture = capture(FINGER1, true);
        // await fails the test if neither an image nor an error arrives within five seconds.
        capture.await();
        assertFalse(capture.previews.isEmpty());
        final Bitmap preview = capture.previews.get(0);
        // Preview and captured image share the 256 x 360 size; at one byte per pixel that is 92160
        // bytes.
        assertEquals(256, preview.getWidth());
        assertEquals(360, preview.getHeight());
        assertEquals(256, capture.width);
        assertEquals(360, capture.height);
        assertEquals(256 * 360, capture.image.length);
        assertNull(capture.error);
        // The image callback can precede the capture's end, so the test waits for isCapturing to
        // turn false.
        awaitCaptureEnd();
    }

    @Test
    public void manualCaptureDeliversTheImageOnCaptureImage() throws Exception {
        initialize();
        final Capture capture = capture(FINGER1, false);
        // In manual mode previews flow, but no image comes until captureImage is called.
        capture.firstPreview.await(5, SECONDS);
        assertNull(capture.image);
        scanner.captureImage();
        capture.await();
        assertEquals(256 * 360, capture.image.length);
        awaitCaptureEnd();
    }

    @Test
    public void stopCaptureEndsARunningCapture() throws Exception {
        initialize();
        // With no finger set the capture never finishes on its own, so it is still running when
        // stopCapture is called.
        final Capture capture = capture(null, true);
        assertTrue(scanner.isCapturing());
        scanner.stopCapture();
        assertFalse(scanner.isCapturing());
        assertNull(capture.image);
    }

    @Test
    public void aCaptureStartedAfterStopCapturesWaitKeepsRunning() throws Exception {
        initialize();
        capture(FINGER1, false).firstPreview.await(5, SECONDS);
        // Reads the inner scanner's captureThread by reflection so the hook below can wait for it
        // to end.
        final Thread first = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "scanner"), "captureThread");
        // Another caller starts a capture once the first has ended, before stopCapture returns.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(final String line) {
                if (line.contains("Interrupted while waiting for capture thread")) {
                    try {
                        first.join(5000);
                        scanner.startCapture(false, new Capture());
                    } catch (final Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        try {
            // The pending interrupt makes stopCapture's wait fail at once, which produces the log
            // line the hook watches for.
            Thread.currentThread().interrupt();
            scanner.stopCapture();
        } finally {
            // Cleared even on failure so later tests don't run the hook.
            ShadowLog.stream = null;
        }
        // The capture started in the hook must survive stopCapture's return, and while it runs a
        // further start is refused.
        assertTrue(scanner.isCapturing());
        assertThrows(FpScanException.class, () -> scanner.startCapture(false, new Capture()));
    }

    @Test
    public void operationsAreRefusedWhileACaptureRuns() throws Exception {
        // Starting a capture before initialize throws, and so does captureImage when no capture is
        // running.
        assertThrows(FpScanException.class, () -> scanner.startCapture(true, new Capture()));
        initialize();
        assertThrows(FpScanException.class, () -> scanner.captureImage());

        // No finger, so this auto capture stays running for the checks below.
        capture(null, true);
        assertThrows(FpScanException.class, () -> scanner.captureImage());
        assertThrows(FpScanException.class, () -> scanner.startCapture(false, new Capture()));
        assertThrows(FpScanException.class, () -> scanner.calibrate(0, new CalibrationResult()));
    }

    @Test
    public void nullListenersAreRejectedAndChangeNothing() throws Exception {
        attachScanner(VENDOR_ID);
        // A null listener throws and leaves the scanner uninitialized.
        assertThrows(IllegalArgumentException.class, () -> scanner.initialize(activity, null));
        assertFalse(scanner.isInitialized());

        initialize();
        assertThrows(IllegalArgumentException.class, () -> scanner.startCapture(true, null));
        assertThrows(IllegalArgumentException.class, () -> scanner.calibrate(0, null));
        assertFalse(scanner.isCapturing());
        // This final capture shows the rejected calls left the scanner able to capture.
        capture(FINGER1, true).await();
    }

    @Test
    public void deInitializeClosesTheScannerAndAllowsANewInitialize() throws Exception {
        initialize();
        scanner.deInitialize();
        assertFalse(scanner.isInitialized());
        assertFalse(scanner.isConnected());
        assertThrows(FpScanException.class, () -> scanner.getSerialNumber());
        // A second initialize succeeds, so deInitialize released the connection.
        initialize();
    }

    @Test
    public void extractAndMatchTellTheSameFingerFromAnother() throws Exception {
        initialize();
        final byte[] first = extract(captureImage(FINGER1));
        final byte[] again = extract(captureImage(FINGER1));
        final byte[] other = extract(captureImage(FINGER2));
        assertTrue(first.length <= scanner.getMaxTemplateSize());

        final double same = scanner.matchTemplate(first, again);
        final double different = scanner.matchTemplate(first, other);
        // Two captures of the same finger must score higher than one against another finger; only
        // the order of the scores is checked.
        assertTrue(same + " <= " + different, same > different);
    }

    @Test
    public void extractTemplateChecksItsArgumentsAndReportsBioSdkErrors() {
        final byte[] image = new byte[256 * 360];
        // Null and empty images are both rejected with IllegalArgumentException.
        for (final byte[] bad : Arrays.asList(null, new byte[0])) {
            assertThrows(IllegalArgumentException.class, () -> scanner.extractTemplate(bad, 360, 256, 500, 500, BioSdk.FP_UNKNOWN));
        }
        // One past IMG_MAX_ROW in the row argument, a negative width or resolution, and a position
        // past FP_L_LITTLE all throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> scanner.extractTemplate(image, BioSdk.IMG_MAX_ROW + 1, 256, 500, 500, BioSdk.FP_UNKNOWN));
        assertThrows(IllegalArgumentException.class, () -> scanner.extractTemplate(image, 360, -1, 500, 500, BioSdk.FP_UNKNOWN));
        assertThrows(IllegalArgumentException.class, () -> scanner.extractTemplate(image, 360, 256, -1, 500, BioSdk.FP_UNKNOWN));
        assertThrows(IllegalArgumentException.class, () -> scanner.extractTemplate(image, 360, 256, 500, 500, BioSdk.FP_L_LITTLE + 1));

        // A zero height passes the argument checks, but BioSdk rejects it with
        // ERROR_INVALID_INPUT.
        final BioSdkException tooSmall = assertThrows(BioSdkException.class,
                () -> scanner.extractTemplate(image, 0, 256, 500, 500, BioSdk.FP_UNKNOWN));
        assertEquals(tooSmall.ERROR_INVALID_INPUT, tooSmall.getErrorCode());
        // A uniformly filled image of valid size fails in extraction with ERROR_EXTRACT.
        Arrays.fill(image, (byte) 0xFF);
        final BioSdkException blank = assertThrows(BioSdkException.class,
                () -> scanner.extractTemplate(image, 360, 256, 500, 500, BioSdk.FP_R_INDEX));
        assertEquals(blank.ERROR_EXTRACT, blank.getErrorCode());
    }

    @Test
    public void matchTemplateChecksItsArguments() {
        final byte[] template = {1, 2, 3};
        assertThrows(IllegalArgumentException.class, () -> scanner.matchTemplate(null, template));
        assertThrows(IllegalArgumentException.class, () -> scanner.matchTemplate(template, new byte[0]));
        // Three bytes pass the null and empty checks but aren't a valid template, so BioSdk
        // reports ERROR_INVALID_INPUT.
        final BioSdkException e = assertThrows(BioSdkException.class, () -> scanner.matchTemplate(template, template));
        assertEquals(e.ERROR_INVALID_INPUT, e.getErrorCode());
    }

    @Test
    public void diagnosticFlagsWriteEachCapturedImage() throws Exception {
        // With flag value "1", each capture writes exactly one file to the diagnostic directory.
        final File dir = startWithDiagnosticFlags("1");
        captureImage(FINGER1);
        final File[] written = dir.listFiles();
        assertEquals(1, written.length);
        // The file is larger than the 92160 raw pixel bytes.
        assertTrue(written[0].length() > 256 * 360);
    }

    @Test
    public void brokenOrMissingDiagnosticFlagsDisableDiagnostics() throws Exception {
        // An unparsable value and a missing flags file must both leave the directory uncreated;
        // tearDown and setUp rebuild the library between the two cases.
        for (final String flags : Arrays.asList("not a number", null)) {
            final File dir = startWithDiagnosticFlags(flags);
            captureImage(FINGER1);
            assertFalse(dir.exists());
            tearDown();
            setUp();
        }
    }

    /** Writes the flags file (none for null), grants storage, and builds the library anew. */
    private File startWithDiagnosticFlags(final String flags) throws Exception {
        // The flags file is read when the library is built, hence the rebuild below.
        final File flagFile = new File(activity.getFilesDir(), "mmm-fpscan-diag-fl");
        if (flags == null) {
            FileUtils.deleteQuietly(flagFile);
        } else {
            FileUtils.writeStringToFile(flagFile, flags, UTF_8);
        }
        // Mounted storage and a granted write permission are set up so that the flags alone decide
        // whether files appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // Deinitialized before being forgotten, since tearDown can no longer reach the dropped
        // instance.
        scanner.deInitialize();
        forgetLibrary();
        scanner = MmmScanner.getInstance(activity);
        initialize();
        return new File(Environment.getExternalStorageDirectory(), DIAGNOSTIC_DIR);
    }

    /** Drops the singletons, so that the next getInstance builds the library anew. */
    private static void forgetLibrary() {
        // Both static fields are cleared so the next getInstance builds both anew.
        ReflectionHelpers.setStaticField(MmmScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(ScannerRegistry.class, "provider", null);
    }

    private UsbDevice attachScanner(final int vendorId) {
        // The serial reader returns the value getSerialNumber is expected to report.
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, PRODUCT_ID, 0, 0, 0,
                "Quaranix", "Fingerprint scanner", "1.0", new UsbConfiguration[0], "QX-STANDIN-0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(final String packageName) {
                        return "QX-STANDIN-0001";
                    }
                });
        final UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The system's part: the user's answer in the USB permission dialog. */
    private void answerPermission(final UsbDevice device, final boolean granted) {
        final Intent intent = new Intent("com.quaranix.fpscan.USB_PERMISSION");
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // Same action as the scanner's permission request; idling the looper runs the receiver
        // before this method returns.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize() {
        final UsbDevice device = attachScanner(VENDOR_ID);
        final InitResult result = new InitResult();
        scanner.initialize(activity, result);
        answerPermission(device, true);
        // If initialization reports false, the failure message becomes the assertion message.
        assertEquals(result.message, Boolean.TRUE, result.success);
    }

    private Capture capture(final String finger, final boolean auto) throws FpScanException {
        // A null finger leaves the property as it was, which stays unset unless earlier in the
        // same test.
        if (finger != null) {
            System.setProperty(FINGER, finger);
        }
        final Capture capture = new Capture();
        scanner.startCapture(auto, capture);
        return capture;
    }

    private byte[] captureImage(final String finger) throws Exception {
        final Capture capture = capture(finger, true);
        capture.await();
        awaitCaptureEnd();
        // On a capture error, the error text is the assertion message.
        assertNotNull(capture.error, capture.image);
        return capture.image;
    }

    private byte[] extract(final byte[] image) throws BioSdkException {
        final byte[] template = scanner.extractTemplate(image, 360, 256, 500, 500, BioSdk.FP_R_INDEX);
        assertTrue(template.length > 0);
        // An all-zero template of the right length is rejected as an empty result.
        assertFalse(Arrays.equals(template, new byte[template.length]));
        return template;
    }

    private void awaitCaptureEnd() throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, before asserting the capture ended.
        for (int i = 0; i < 100 && scanner.isCapturing(); i++) {
            Thread.sleep(20);
        }
        assertFalse(scanner.isCapturing());
    }

    private static final class InitResult implements InitializeListener {
        /**
         * Boxed so that null means the callback hasn't run.
         */
        private Boolean success;
        private String message;

        @Override
        public void initializationCompleted(final boolean result, final String message) {
            this.success = result;
            this.message = message;
        }
    }

    private static final class CalibrationResult implements CalibrationListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on another thread; the latch countdown after the writes makes them visible once
         * await returns.
         */
        private volatile int result;
        private volatile String message;

        @Override
        public void calibrationCompleted(final int result, final String errorMessage) {
            this.result = result;
            this.message = errorMessage;
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(5, SECONDS));
        }
    }

    private static final class Capture implements CaptureListener {
        /**
         * Copy-on-write because previews are added on the capture thread while the test thread
         * reads them.
         */
        private final List<Bitmap> previews = new CopyOnWriteArrayList<>();
        private final CountDownLatch firstPreview = new CountDownLatch(1);
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile byte[] image;
        private volatile int width;
        private volatile int height;
        private volatile String error;

        @Override
        public void onPreviewImage(final PreviewImage previewImage) {
            previews.add(previewImage.getImage());
            firstPreview.countDown();
        }

        @Override
        public void onImageCaptured(final byte[] image, final int width, final int height) {
            this.width = width;
            this.height = height;
            this.image = image;
            done.countDown();
        }

        @Override
        public void onCaptureError(final String errorMessage) {
            error = errorMessage;
            // An error also releases the latch, so await returns with image null and error set.
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(5, SECONDS));
        }
    }
}
