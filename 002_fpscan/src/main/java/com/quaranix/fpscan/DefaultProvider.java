package com.quaranix.fpscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.quaranix.fpscan.internal.Logger;
import com.quaranix.fpscan.internal.ScannerProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The default implementation of a {@link ScannerProvider}.
 */
class DefaultProvider implements ScannerProvider {

    /**
     * Wraps the JNI scanner and Bio-SDK calls, converting their checked exceptions into
     * FpScanException or BioSdkException.
     */
    private static final Logger logger = new DefaultLogger();

    private final int imageHeight;

    private final int imageWidth;

    /**
     * Direct buffer that native code fills. readCapturedImage and readPreviewImage both reset its
     * position, so calls that overlap would disturb each other.
     */
    private final ByteBuffer imageBuffer;

    /**
     * Null when the diagnostic flags are 0 or external storage cannot be used. It is passed to
     * initializeCore unchanged.
     */
    private final String diagnosticDir;

    private final int diagnosticFlags;

    DefaultProvider(Context context) throws FpScanException {
        // Rejects an unsupported ABI before any native library load is attempted.
        checkPlatform();

        final NativeLibrary[] nativeLibraries = new NativeLibrary[]{
                new NativeLibrary(
                        "mmmfpscan",
                        "so-libmmmfpscan.zip",
                        "libmmmfpscan.so")
        };

        for (int i = 0; i < nativeLibraries.length; i++) {
            final NativeLibrary nativeLibrary = nativeLibraries[i];

            try {
                // Tries the system library path first. Any Throwable, including
                // UnsatisfiedLinkError, falls back to unpacking the library from a bundled zip
                // resource.
                System.loadLibrary(nativeLibrary.libraryName);
            } catch (Throwable t) {
                loadNativeLibrary(context, nativeLibrary.zipName, nativeLibrary.fileName);
            }
        }

        // Read first because the diagnostic directory is only set up when the flags are non-zero.
        diagnosticFlags = readDiagnosticFlags(context);

        String possibleDiagnosticDir = null;

        if (diagnosticFlags != 0) {
            logger.debug("Checking if external storage is accessible");

            if (context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                logger.debug("No permission to write to external storage");
            } else {
                final String state = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    final File dir = new File(Environment.getExternalStorageDirectory(), "mmm-fpscan-diag");

                    // Reuses an existing directory. If mkdirs fails, the directory stays null and
                    // diagnostics get no output path.
                    if (dir.exists() || dir.mkdirs()) {
                        logger.debug("Using diagnostic directory '%s'", dir.getAbsolutePath());

                        possibleDiagnosticDir = dir.getAbsolutePath();
                    } else {
                        logger.error("Error creating diagnostic directory '%s'", dir.getAbsolutePath());
                    }
                } else {
                    logger.debug("External storage is not available");
                }
            }
        }

        diagnosticDir = possibleDiagnosticDir;
        // These are native calls, so they must stay after the library loading above.
        imageWidth = getImageWidth();
        imageHeight = getImageHeight();
        // The size must equal width * height. readCapturedImage reads exactly that many bytes, and
        // readPreviewImage writes four bytes per buffer byte into a width * height * 4 array.
        imageBuffer = ByteBuffer.allocateDirect(getImageSize());
        imageBuffer.position(0);
    }

    private static native int bioSdkGetLastErrorCodeCore();

    private static native int bioSdkGetMaxTemplateSizeCore() throws Exception;

    private static native double bioSdkMatchTemplateCore(byte[] template1, byte[] template2) throws Exception;

    private static native byte[] bioSdkExtractTemplateCore(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws Exception;

    private static native int calibrateCore(int existingOffset) throws Exception;

    private static native void captureImageCore() throws Exception;

    private static native void deInitializeCore();

    private static native boolean getCapturedImage(ByteBuffer bufferedImage) throws Exception;

    private static native int getImageHeight();

    private static native int getImageSize();

    private static native int getImageWidth();

    private static native boolean getPreviewImage(ByteBuffer bufferImage) throws Exception;

    private static native int getProductId();

    private static native String getSerialNumberCore() throws Exception;

    private static native int getVendorId();

    private static native void initializeCore(int token, String firmwareDirectory, String diagnosticDirectory, int diagnosticFlags) throws Exception;

    private static native boolean isCapturingCore();

    private static native boolean isConnectedCore();

    private static native void startCaptureCore(boolean autoCapture) throws Exception;

    private static native void stopCaptureCore() throws Exception;

    @Override
    public final int calibrate(int calibration) throws FpScanException {
        try {
            return calibrateCore(calibration);
        } catch (Exception e) {
            throw new FpScanException(e, "Error during calibration.");
        }
    }

    @Override
    public final void captureImage() throws FpScanException {
        try {
            captureImageCore();
        } catch (Exception e) {
            throw new FpScanException(e, "Error performing manual image capture.");
        }
    }

    @Override
    public final void deInitialize() {
        deInitializeCore();
    }

    @Override
    public final BioSdk getBioSdk() {
        return new BioSdk() {
            @Override
            public final int getMaxTemplateSize() throws BioSdkException {
                try {
                    return bioSdkGetMaxTemplateSizeCore();
                } catch (Exception e) {
                    // The last error code is queried inside the catch block so it belongs to the
                    // call that just failed.
                    throw new BioSdkException(bioSdkGetLastErrorCodeCore(), e.getMessage());
                }
            }

            @Override
            public final byte[] extractTemplate(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws BioSdkException {
                if ((image == null) || (image.length == 0)) {
                    throw new IllegalArgumentException("Fingerprint image can not be NULL or empty.");
                }

                // Both bounds are inclusive, so 0 and 1024 are accepted. A resolution of 0 is also
                // allowed below.
                if ((height < BioSdk.IMG_MIN_ROW) || (height > BioSdk.IMG_MAX_ROW)) {
                    throw new IllegalArgumentException("Invalid fingerprint image height.");
                }

                if ((width < BioSdk.IMG_MIN_COL) || (width > BioSdk.IMG_MAX_COL)) {
                    throw new IllegalArgumentException("Invalid fingerprint image width.");
                }

                if ((resolutionHorizontal < 0) || (resolutionVertical < 0)) {
                    throw new IllegalArgumentException("Invalid fingerprint image resolution.");
                }

                // Limits the position to the FP_ constants, 0 to 10.
                if ((mlPosition < BioSdk.FP_UNKNOWN) || (mlPosition > BioSdk.FP_L_LITTLE)) {
                    throw new IllegalArgumentException("Invalid fingerprint position.");
                }

                try {
                    return bioSdkExtractTemplateCore(image, height, width, resolutionHorizontal, resolutionVertical, mlPosition);
                } catch (Exception e) {
                    throw new BioSdkException(bioSdkGetLastErrorCodeCore(), e.getMessage());
                }
            }

            @Override
            public final double matchTemplate(byte[] template1, byte[] template2) throws BioSdkException {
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

    @Override
    public final byte[] readCapturedImage() throws FpScanException {
        // Rewinds before the native fill. The second rewind makes get() start at the first byte,
        // whatever position the native call left behind.
        imageBuffer.position(0);

        try {
            if (getCapturedImage(imageBuffer)) {
                imageBuffer.position(0);

                // One byte per pixel, for example 256 x 360 gives 92160 bytes. Returns null when
                // native code reports that no image is available.
                final byte[] buffer = new byte[imageWidth * imageHeight];

                imageBuffer.get(buffer);

                return buffer;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new FpScanException(e, "Error retrieving captured image.");
        }
    }

    @Override
    public final int getHeight() {
        return imageHeight;
    }

    @Override
    public final int getWidth() {
        return imageWidth;
    }

    @Override
    public final String getSerialNumber() {
        try {
            return getSerialNumberCore();
        } catch (Exception e) {
            logger.error(e, "Error retrieving serial number");

            // Failures are logged and turned into an empty string rather than thrown.
            return "";
        }
    }

    @Override
    public final int readVendorId() {
        return getVendorId();
    }

    @Override
    public final int readProductId() {
        return getProductId();
    }

    @Override
    public final void initialize(int calibration, String device) throws FpScanException {
        try {
            // Used when device is null, blank, or leaves nothing after the trim below.
            String sysDiv = "/dev/bus/usb";

            if (device != null) {
                final String sysDivCandidate = device.trim();

                if (!sysDivCandidate.isEmpty()) {
                    // drop the last two path segments (bus and device number)
                    final String[] split = sysDivCandidate.split("/");
                    // For example, "/dev/bus/usb/001/002" splits into "", "dev", "bus", "usb",
                    // "001", "002", and the first four parts rejoin as "/dev/bus/usb". With two or
                    // fewer segments the result is empty and the default is kept.
                    final StringBuilder shortDevice = new StringBuilder();

                    for (int i = 0; i < (split.length - 2); i++) {
                        if (i == 0) {
                            shortDevice.append(split[i]);
                        } else {
                            shortDevice.append("/").append(split[i]);
                        }
                    }

                    final String shortDevicePath = shortDevice.toString().trim();

                    if (!shortDevicePath.isEmpty()) {
                        sysDiv = shortDevicePath;
                    }
                }
            }

            // The calibration value goes into initializeCore's token parameter.
            initializeCore(calibration, sysDiv, diagnosticDir, diagnosticFlags);
        } catch (Exception e) {
            throw new FpScanException(e, "Error during initialization.");
        }
    }

    @Override
    public final boolean isCapturing() {
        return isCapturingCore();
    }

    @Override
    public final boolean isConnected() {
        return isConnectedCore();
    }

    @SuppressLint("DefaultLocale")
    private static void loadNativeLibrary(Context context, String zipName, String libraryName) throws FpScanException {
        // The lowercased ABI is matched as a prefix of zip entry names.
        final String arm = Build.CPU_ABI.toLowerCase();
        final InputStream inputStream = context.getClassLoader().getResourceAsStream(zipName);

        if (inputStream != null) {
            ZipInputStream zipInputStream = null;
            FileOutputStream outputStream = null;

            try {
                zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                // MODE_PRIVATE replaces any earlier copy in the app's files directory.
                outputStream = context.openFileOutput(libraryName, Context.MODE_PRIVATE);

                // copy the first zip entry for the current CPU ABI into the app's files
                for (ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null; ) {
                    if (!zipEntry.isDirectory() && (zipEntry.getName().indexOf(arm) == 0)) {
                        final byte[] buffer = new byte[100000];

                        for (int read; (read = zipInputStream.read(buffer)) > 0; ) {
                            outputStream.write(buffer, 0, read);
                        }

                        break;
                    }
                }
            } catch (Exception e) {
                throw new FpScanException(e, "Error preparing native library '%s'.", zipName);
            } finally {
                // All streams are closed before System.load so the written file is complete.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(zipInputStream);
                IOUtils.closeQuietly(inputStream);
            }

            System.load(context.getFileStreamPath(libraryName).getAbsolutePath());
        } else {
            throw new FpScanException("Unable to find resource '%s'.", zipName);
        }
    }

    /**
     * Reads an integer from "mmm-fpscan-diag-fl" in the app's files directory. If the file is
     * missing, unreadable or not a number, the result is 0, which disables diagnostics.
     */
    private static int readDiagnosticFlags(Context context) {
        int result = 0;

        final File flagFile = new File(context.getFilesDir(), "mmm-fpscan-diag-fl");

        if (flagFile.exists()) {
            try {
                final String flagsString = FileUtils.readFileToString(flagFile);

                try {
                    result = Integer.parseInt(flagsString);

                    logger.debug("Using diagnostic flags %d", result);
                } catch (NumberFormatException ex) {
                    logger.error("Invalid diagnostic flags '%s'", flagsString);
                }
            } catch (IOException ex) {
                logger.error(ex, "Error reading diagnostic flags");
            }
        } else {
            logger.debug("Skipping diagnostics");
        }

        return result;
    }

    @Override
    public final PreviewImage readPreviewImage() throws FpScanException {
        imageBuffer.position(0);

        try {
            if (getPreviewImage(imageBuffer)) {
                imageBuffer.position(0);

                final Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                // Four bytes per pixel, for example 256 x 360 gives 368640 bytes. The three colour
                // bytes are equal, so their order does not matter, and the fourth byte is alpha
                // 255, fully opaque.
                final byte[] bgraBuffer = new byte[imageWidth * imageHeight * 4];

                int bgraPosition = 0;

                // expand each grayscale pixel into an opaque four-byte pixel
                for (int i = 0; i < imageBuffer.capacity(); i++) {
                    final byte pixel = imageBuffer.get();

                    bgraBuffer[bgraPosition++] = pixel;
                    bgraBuffer[bgraPosition++] = pixel;
                    bgraBuffer[bgraPosition++] = pixel;
                    bgraBuffer[bgraPosition++] = (byte) 255;
                }

                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bgraBuffer));

                return new PreviewImage() {
                    @Override
                    public final Bitmap getImage() {
                        return bitmap;
                    }
                };
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new FpScanException(e, "Error retrieving preview image.");
        }
    }

    @SuppressLint("DefaultLocale")
    private static void checkPlatform() throws FpScanException {
        // Prefix match, so any ABI that starts with a listed entry is accepted.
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

    @Override
    public final void startCapture(boolean autoCapture) throws FpScanException {
        try {
            startCaptureCore(autoCapture);
        } catch (Exception e) {
            throw new FpScanException(e, "Error starting fingerprint capture.");
        }
    }

    @Override
    public final void stopCapture() throws FpScanException {
        try {
            stopCaptureCore();
        } catch (Exception e) {
            throw new FpScanException(e, "Error stopping fingerprint capture.");
        }
    }

    /**
     * ABI prefixes accepted by checkPlatform.
     */
    private static final String[] SUPPORTED_ABIS = new String[]{
            "armeabi-v7a",
            "arm64-v8a",
            "x86",
            "x86_64",
    };

    /**
     * libraryName is passed to System.loadLibrary, zipName is the class-loader resource, and
     * fileName is the copy written to the app's files directory.
     */
    private static final class NativeLibrary {
        private final String libraryName;

        private final String zipName;

        private final String fileName;

        NativeLibrary(String libraryName, String zipName, String fileName) {
            this.libraryName = libraryName;
            this.zipName = zipName;
            this.fileName = fileName;
        }
    }

}
