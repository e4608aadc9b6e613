/*
 * Bridges the scanner driver interface to a native library. The constructor checks the CPU ABI,
 * loads the library (the installed copy first, else one extracted from a class-path archive),
 * reads optional diagnostic flags and sizes one direct image buffer from the native dimensions.
 * Most public methods forward to static native calls and wrap any Exception in FpScanException
 * with a message for that operation. Both image fetches fill the same imageBuffer natively,
 * without locking, then copy it into a new byte array or an ARGB bitmap. openDevice turns a USB
 * device node name into a usbfs root and hands it, with the descriptor and the diagnostic
 * settings, to the native initializer.
 */
package com.quaranix.fpscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.quaranix.fpscan.internal.Logger;
import com.quaranix.fpscan.internal.ScannerDriver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Access to the fingerprint scanner through the native library.
 */
class DefaultProvider implements ScannerDriver {

    /**
     * Static, so every instance and the static helpers such as readDiagnosticFlags log through the
     * same logger.
     */
    private static final Logger logger = new AndroidLogger();
    /**
     * Allocated once in the constructor with the native image size and reused by fetchImage and
     * fetchPreview; its position is reset before each native fill and each read.
     */
    private final ByteBuffer imageBuffer;
    private final int imageWidth;
    private final int imageHeight;

    /**
     * Absolute path of the diagnostic directory on external storage, or null when diagnostics are
     * off or the directory cannot be used; passed unchanged to initializeCore.
     */
    private final String diagnosticDir;

    /**
     * Parsed from a flag file in the app's files directory; 0 when that file is missing or
     * unreadable, which also skips the directory setup below.
     */
    private final int diagnosticFlags;

    /**
     * @param context
     *            The Android context in which the operation should run.
     * @throws FpScanException
     *             If the library can not be loaded.
     */
    DefaultProvider(final Context context) throws FpScanException {
        // Runs first, so an unsupported ABI fails before any library load or extraction is
        // attempted.
        checkPlatform();

        // try the installed library first, fall back to extracting it from the archive file
        final NativeLibrary lib = new NativeLibrary("mmmfpscan", "so-libmmmfpscan.zip", "libmmmfpscan.so");
        // System.loadLibrary signals a missing library with UnsatisfiedLinkError, an Error rather
        // than an Exception, hence the catch of Throwable; any failure falls through to
        // extraction, whose own failure leaves the constructor with FpScanException.
        try {
            System.loadLibrary(lib.name);
        } catch (Throwable e) {
            loadNativeLibrary(context, lib.archiveName, lib.fileName);
        }

        // Read before the storage checks, because only a non-zero value leads to the permission
        // and storage checks below.
        diagnosticFlags = readDiagnosticFlags(context);

        // Local temporary because diagnosticDir is final and must be assigned exactly once, after
        // all the branches below.
        String possibleDiagnosticDir = null;

        if (diagnosticFlags != 0) {
            logger.logInfo("Checking if external storage is accessible");

            // Without this grant the flags are still passed on, but the directory stays null.
            if (context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                logger.logInfo("No permission to write to external storage");
            } else {
                final String state = Environment.getExternalStorageState();

                // Only the plain mounted state is accepted; any other state, such as read-only
                // media, leaves the directory null.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    final File dir = new File(Environment.getExternalStorageDirectory(), "mmm-fpscan-diag");

                    // An existing directory is reused; otherwise mkdirs creates it with any
                    // missing parents, and a false result leaves the directory null.
                    if (dir.exists() || dir.mkdirs()) {
                        logger.logInfo("Using diagnostic directory '%s'", dir.getAbsolutePath());

                        possibleDiagnosticDir = dir.getAbsolutePath();
                    } else {
                        logger.logError("Error creating diagnostic directory '%s'", dir.getAbsolutePath());
                    }
                } else {
                    logger.logInfo("External storage is not available");
                }
            }
        }

        diagnosticDir = possibleDiagnosticDir;

        // initialize meta data
        imageWidth = getImageWidth();
        // These values come from the native library, so it must already be loaded here; width and
        // height are cached and never refreshed.
        imageHeight = getImageHeight();
        // Capacity is getImageSize, not width times height; fetchImage copies only width*height
        // bytes, while fetchPreview walks the whole capacity.
        imageBuffer = ByteBuffer.allocateDirect(getImageSize());
        imageBuffer.position(0); // reset position
    }

    /* (non-Javadoc)
     * @see ScannerDriver#calibrate(int)
     */
    @Override
    public final int calibrate(final int maxTrials) throws FpScanException {
        try {
            // Any Exception, including runtime ones, is rethrown as FpScanException with the cause
            // attached; the native return value is passed through unchanged.
            return calibrateCore(maxTrials);
        } catch (Exception e) {
            throw new FpScanException(e, "Error during calibration.");
        }
    }

    /* (non-Javadoc)
     * @see ScannerDriver#triggerCapture()
     */
    @Override
    public final void triggerCapture() throws FpScanException {
        try {
            captureImageCore();
        } catch (Exception e) {
            throw new FpScanException(e, "Error performing manual image capture.");
        }
    }

    /* (non-Javadoc)
     * @see ScannerDriver#close()
     */
    @Override
    public final void close() {
        // Unlike most other operations, no exception wrapping is done here.
        deInitializeCore();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#fetchImage()
     */
    @Override
    public final byte[] fetchImage() throws FpScanException {
        // Reset before the native fill; the second reset after it makes the copy start at byte 0,
        // whatever position the fill left.
        imageBuffer.position(0); // reset position
        try {
            final boolean imageRetrieved = getCapturedImage(imageBuffer);
            // get image
            if (imageRetrieved) {
                imageBuffer.position(0); // reset position
                // One byte per pixel, e.g. width 256 and height 360 give 92160 bytes; a false
                // native result returns null instead of throwing.
                final byte[] buffer = new byte[imageWidth * imageHeight];
                imageBuffer.get(buffer);
                // A fresh array per call, so the caller's data is not overwritten by the next fill
                // of imageBuffer.
                return buffer;
            }
            // no image available
            return null;
        } catch (Exception e) {
            throw new FpScanException(e, "Error retrieving captured image.");
        }
    }

    /* (non-Javadoc)
     * @see ScannerDriver#getHeight()
     */
    @Override
    public final int getHeight() {
        return imageHeight;
    }

    /* (non-Javadoc)
     * @see ScannerDriver#getWidth()
     */
    @Override
    public final int getWidth() {
        return imageWidth;
    }

    /* (non-Javadoc)
     * @see ScannerDriver#fetchPreview()
     */
    @Override
    public final PreviewImage fetchPreview() throws FpScanException {
        // Uses the same shared buffer as fetchImage.
        imageBuffer.position(0); // reset position
        try {
            final boolean imageRetrieved = getPreviewImage(imageBuffer);
            // get preview image
            if (imageRetrieved) {
                imageBuffer.position(0); // reset position
                final Bitmap previewImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                // Bitmap#copyPixelsFromBuffer(Buffer) requires 4 bytes per
                // pixel for ARGB_8888 although the image only consists of a single byte per
                // pixel (grayscale); thus each gray value is expanded to four bytes
                final byte[] buffer = new byte[4 * imageWidth * imageHeight];
                int i = 0;
                // Runs to the buffer's capacity, writing four bytes per source byte, e.g. a gray
                // value 0x40 becomes 0x40 0x40 0x40 0xFF.
                while (imageBuffer.capacity() > imageBuffer.position()) {
                    final byte b = imageBuffer.get();
                    buffer[i++] = b;
                    buffer[i++] = b;
                    buffer[i++] = b;
                    buffer[i++] = (byte) 0xFF; // opaque alpha
                }
                previewImage.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
                // The returned object only holds the bitmap built in this call; a false native
                // result returns null instead.
                return new PreviewImage() {
                    @Override
                    public final Bitmap getImage() {
                        return previewImage;
                    }
                };
            }
            // no image available
            return null;
        } catch (Exception e) {
            throw new FpScanException(e, "Error retrieving preview image.");
        }
    }

    /* (non-Javadoc)
     * @see ScannerDriver#readSerialNumber()
     */
    @Override
    public final String readSerialNumber() {
        // Failures are logged, not thrown, so callers get an empty string rather than an
        // exception.
        try {
            return getSerialNumberCore();
        } catch (Exception e) {
            logger.logErrorWithCause(e, "Error retrieving serial number");
        }

        // device did not reply with a serial number
        return "";
    }

    /* (non-Javadoc)
     * @see ScannerDriver#readVendorId()
     */
    @Override
    public final int readVendorId() {
        // Plain native calls with no exception wrapping, like the two status checks further down.
        return getVendorId();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#readProductId()
     */
    @Override
    public final int readProductId() {
        return getProductId();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#openDevice(int, String)
     */
    @Override
    public final void openDevice(final int fileDescriptor, final String deviceName) throws FpScanException {
        try {
            String usbfsRoot = null;
            // Three cases fall back to "/dev/bus/usb": a null name, a blank name, and a name with
            // too few parts to leave anything once the last two are dropped.
            if (deviceName == null) {
                // no device node name was provided, default it to "/dev/bus/usb"
                usbfsRoot = "/dev/bus/usb";
            } else {
                // derive the usbfs root node from the device node name
                final String deviceNameLibUsbCompatible = deviceName.trim();
                if (deviceNameLibUsbCompatible.isEmpty()) {
                    // empty values have no effect; fall back to defaults
                    usbfsRoot = "/dev/bus/usb";
                } else {
                    // split the device name into the individual path parts and
                    // drop the last two (bus and device number)
                    final String[] deviceNameParts = deviceNameLibUsbCompatible.split("/");
                    final StringBuilder buffer = new StringBuilder();
                    // build the root part based on the path parts
                    for (int i = 0; i < deviceNameParts.length - 2; i++) {
                        if (i == 0) {
                            buffer.append(deviceNameParts[i]);
                        } else {
                            buffer.append("/" + deviceNameParts[i]);
                        }
                    }
                    usbfsRoot = buffer.toString().trim();
                    if (usbfsRoot.isEmpty()) {
                        // the name could not be parsed; fall back to the defaults
                        usbfsRoot = "/dev/bus/usb";
                    }
                }
            }

            // initialize underlying driver/hardware
            initializeCore(fileDescriptor, usbfsRoot, diagnosticDir, diagnosticFlags);
        } catch (Exception e) {
            throw new FpScanException(e, "Error during initialization.");
        }
    }

    /**
     * Read by the BioSdk wrapper right after a failed native call, to put the native error code
     * into BioSdkException.
     */
    private static native int bioSdkGetLastErrorCodeCore();

    private static native int bioSdkGetMaxTemplateSizeCore() throws Exception;

    private static native double bioSdkMatchTemplateCore(byte[] template1, byte[] template2) throws Exception;

    private static native byte[] bioSdkExtractTemplateCore(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native int calibrateCore(int clearCache) throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native void captureImageCore() throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native void deInitializeCore();

    /**
     * Implemented by the native library.
     */
    private static native boolean getCapturedImage(ByteBuffer data) throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native int getImageHeight();

    /**
     * Implemented by the native library.
     */
    private static native int getImageSize();

    /**
     * Implemented by the native library.
     */
    private static native int getImageWidth();

    /**
     * Implemented by the native library.
     */
    private static native boolean getPreviewImage(ByteBuffer data) throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native int getProductId();

    /**
     * Implemented by the native library.
     */
    private static native String getSerialNumberCore() throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native int getVendorId();

    /**
     * Implemented by the native library.
     */
    private static native void initializeCore(int fileDescriptor, String usbfsRoot, String diagnosticDirectory, int diagnosticFlags) throws Exception;

    /**
     * Implemented by the native library.
     */
    private static native boolean isCapturingCore();

    /**
     * Implemented by the native library.
     */
    private static native boolean isConnectedCore();

    /* (non-Javadoc)
     * @see ScannerDriver#isBusy()
     */
    @Override
    public final boolean isBusy() {
        // Shares isCapturingCore with isCapturing further down.
        return isCapturingCore();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#isDeviceConnected()
     */
    @Override
    public final boolean isDeviceConnected() {
        return isConnectedCore();
    }

    /**
     * @param context
     *            The Android context in which the operation should run.
     * @param zipName
     *            The name of the resource archive.
     * @param libraryName
     *            The name of the library to store the binary data to.
     * @throws FpScanException
     *             If the resource was not found, not properly extracted or not loadable.
     */
    @SuppressLint("DefaultLocale")
    private static void loadNativeLibrary(Context context, String zipName, String libraryName) throws FpScanException {
        // Lower-cased so the prefix test against archive entry names matches the same form
        // checkPlatform tests.
        final String cpuAbi = Build.CPU_ABI.toLowerCase();
        // Looked up through the context's class loader; a null stream leads to the "Unable to find
        // resource" exception at the end.
        final InputStream inputStream = context.getClassLoader().getResourceAsStream(zipName);

        if (inputStream != null) {
            ZipInputStream zipInputStream = null;
            FileOutputStream outputStream = null;

            try {
                zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                // Opened before the archive is searched, so the file in the app's private files
                // directory is created or truncated even when no entry matches, and then stays
                // empty.
                outputStream = context.openFileOutput(libraryName, Context.MODE_PRIVATE);

                // copy the first zip entry for the current CPU ABI into the app's files
                for (ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null; ) {
                    // The entry name must begin with the ABI string; as a prefix test, on an "x86"
                    // device an entry under "x86_64" also matches, and the first match in archive
                    // order wins.
                    if (!zipEntry.isDirectory() && (zipEntry.getName().indexOf(cpuAbi) == 0)) {
                        final byte[] buffer = new byte[100000];

                        // ZipInputStream.read returns -1 at the end of the current entry, so only
                        // this entry's bytes are copied before the break.
                        for (int read; (read = zipInputStream.read(buffer)) > 0; ) {
                            outputStream.write(buffer, 0, read);
                        }

                        break;
                    }
                }
            } catch (Exception e) {
                // Any I/O or zip error is wrapped with the archive name.
                throw new FpScanException(e, "Error preparing native library '%s'.", zipName);
            } finally {
                // Runs on success and failure; closeQuietly ignores null streams and close errors,
                // so closing the wrapped stream a second time is harmless.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(zipInputStream);
                IOUtils.closeQuietly(inputStream);
            }

            try {
                // getFileStreamPath resolves the same file openFileOutput wrote; only
                // UnsatisfiedLinkError is converted, other errors propagate.
                System.load(context.getFileStreamPath(libraryName).getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                throw new FpScanException(e, "Error loading native library '%s'.", libraryName);
            }
        } else {
            throw new FpScanException("Unable to find resource '%s'.", zipName);
        }
    }

    /* (non-Javadoc)
     * @see ScannerDriver#startCapture(boolean)
     */
    @Override
    public final void startCapture(final boolean enableNativeLiveCapture) throws FpScanException {
        try {
            startCaptureCore(enableNativeLiveCapture);
        } catch (Exception e) {
            throw new FpScanException(e, "Error starting fingerprint capture.");
        }
    }

    /**
     * Implemented by the native library.
     */
    private static native void startCaptureCore(boolean enableNativeLiveCapture) throws Exception;

    /* (non-Javadoc)
     * @see ScannerDriver#finishCapture()
     */
    @Override
    public final void finishCapture() throws FpScanException {
        try {
            stopCaptureCore();
        } catch (Exception e) {
            throw new FpScanException(e, "Error stopping fingerprint capture.");
        }
    }

    /**
     * Implemented by the native library.
     */
    private static native void stopCaptureCore() throws Exception;

    /**
     * Same native call and message as triggerCapture.
     */
    public final void captureImage() throws FpScanException {
        try {
            captureImageCore();
        } catch (Exception e) {
            throw new FpScanException(e, "Error performing manual image capture.");
        }
    }

    /**
     * Same as close.
     */
    public final void deInitialize() {
        deInitializeCore();
    }

    @Override
    public final BioSdk getBioSdk() {
        // A new wrapper per call that keeps no state; every method goes to the static natives, so
        // separate instances behave the same.
        return new BioSdk() {
            @Override
            public final int getMaxTemplateSize() throws BioSdkException {
                try {
                    return bioSdkGetMaxTemplateSizeCore();
                } catch (Exception e) {
                    throw new BioSdkException(bioSdkGetLastErrorCodeCore(), e.getMessage());
                }
            }

            @Override
            public final byte[] extractTemplate(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws BioSdkException {
                // Argument checks throw the unchecked IllegalArgumentException before any native
                // call; only native failures become BioSdkException.
                if ((image == null) || (image.length == 0)) {
                    throw new IllegalArgumentException("Fingerprint image can not be NULL or empty.");
                }

                // Bounds are inclusive, so a height equal to IMG_MAX_ROW passes.
                if ((height < BioSdk.IMG_MIN_ROW) || (height > BioSdk.IMG_MAX_ROW)) {
                    throw new IllegalArgumentException("Invalid fingerprint image height.");
                }

                if ((width < BioSdk.IMG_MIN_COL) || (width > BioSdk.IMG_MAX_COL)) {
                    throw new IllegalArgumentException("Invalid fingerprint image width.");
                }

                // Zero passes; only negative resolutions are rejected.
                if ((resolutionHorizontal < 0) || (resolutionVertical < 0)) {
                    throw new IllegalArgumentException("Invalid fingerprint image resolution.");
                }

                // Accepts positions in the inclusive range from FP_UNKNOWN to FP_L_LITTLE.
                if ((mlPosition < BioSdk.FP_UNKNOWN) || (mlPosition > BioSdk.FP_L_LITTLE)) {
                    throw new IllegalArgumentException("Invalid fingerprint position.");
                }

                try {
                    return bioSdkExtractTemplateCore(image, height, width, resolutionHorizontal, resolutionVertical, mlPosition);
                } catch (Exception e) {
                    // The error code is fetched right after the failure so that it refers to this
                    // call.
                    throw new BioSdkException(bioSdkGetLastErrorCodeCore(), e.getMessage());
                }
            }

            @Override
            public final double matchTemplate(byte[] template1, byte[] template2) throws BioSdkException {
                // The messages call template1 the reference and template2 the claimed template.
                if ((template1 == null) || (template1.length == 0)) {
                    throw new IllegalArgumentException("Reference template can not be NULL or empty.");
                }

                if ((template2 == null) || (template2.length == 0)) {
                    throw new IllegalArgumentException("Claimed template can not be NULL or empty.");
                }

                try {
                    return bioSdkMatchTemplateCore(template1, template2);
                } catch (Exception e) {
                    throw new BioSdkException(bioSdkGetLastErrorCodeCore(), e.getMessage());
                }
            }
        };
    }

    /**
     * Like the other alias methods in this class, forwards unchanged to its interface counterpart.
     */
    public final byte[] readCapturedImage() throws FpScanException {
        return fetchImage();
    }

    public final String getSerialNumber() {
        return readSerialNumber();
    }

    public final void initialize(int fileDescriptor, String deviceName) throws FpScanException {
        openDevice(fileDescriptor, deviceName);
    }

    public final boolean isCapturing() {
        return isCapturingCore();
    }

    public final boolean isConnected() {
        return isConnectedCore();
    }

    /**
     * A missing file gives 0 with an info log; otherwise the trimmed content is parsed as a
     * decimal int, e.g. " 3\n" gives 3, while unparsable content or a read error is logged and
     * gives 0.
     */
    private static int readDiagnosticFlags(Context context) {
        int result = 0;

        final File flagFile = new File(context.getFilesDir(), "mmm-fpscan-diag-fl");

        if (flagFile.exists()) {
            try {
                final String flagsString = FileUtils.readFileToString(flagFile);

                try {
                    result = Integer.parseInt(flagsString.trim());

                    logger.logInfo("Using diagnostic flags %d", result);
                } catch (NumberFormatException ex) {
                    logger.logError("Invalid diagnostic flags '%s'", flagsString);
                }
            } catch (IOException ex) {
                logger.logErrorWithCause(ex, "Error reading diagnostic flags");
            }
        } else {
            logger.logInfo("Skipping diagnostics");
        }

        return result;
    }

    public final PreviewImage readPreviewImage() throws FpScanException {
        return fetchPreview();
    }

    @SuppressLint("DefaultLocale")
    private static void checkPlatform() throws FpScanException {
        // Prefix test: "arm64-v8a" matches, "x86_64" already matches "x86", while a bare "armeabi"
        // matches nothing, since it does not start with "armeabi-v7a".
        final String cpuAbi = Build.CPU_ABI.toLowerCase();
        boolean supported = false;

        for (String supportedAbi : SUPPORTED_ABIS) {
            if (cpuAbi.indexOf(supportedAbi) == 0) {
                supported = true;
                break;
            }
        }

        if (!supported) {
            throw new FpScanException("Unable to run on platform with CPU ABI '%s'.", cpuAbi);
        }
    }

    public final void stopCapture() throws FpScanException {
        try {
            stopCaptureCore();
        } catch (Exception e) {
            throw new FpScanException(e, "Error stopping fingerprint capture.");
        }
    }

    /**
     * Read only by checkPlatform; as a static field it is set when the class loads, before any
     * constructor runs, despite its place in the file.
     */
    private static final String[] SUPPORTED_ABIS = new String[]{
            "armeabi-v7a",
            "arm64-v8a",
            "x86",
            "x86_64",
    };

    /**
     * name goes to System.loadLibrary, which adds the platform's lib prefix and .so suffix;
     * archiveName is the class-path resource; fileName is the extracted copy in the app's files
     * directory.
     */
    private static final class NativeLibrary {
        private final String name;
        private final String archiveName;
        private final String fileName;

        NativeLibrary(String name, String archiveName, String fileName) {
            this.name = name;
            this.archiveName = archiveName;
            this.fileName = fileName;
        }
    }
}
