package com.quaranix.fpscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipInputStream;

import com.quaranix.fpscan.internal.Logger;
import com.quaranix.fpscan.internal.ScannerDriver;

import org.apache.commons.io.IOUtils;

/**
 * Access to the fingerprint scanner through the native library.
 */
class DefaultProvider implements ScannerDriver {

    private static final Logger logger = new AndroidLogger();
    private final ByteBuffer imageBuffer;
    private final int imageWidth;
    private final int imageHeight;

    /**
     * @param context
     *            The Android context in which the operation should run.
     * @throws FpScanException
     *             If the library can not be loaded.
     */
    DefaultProvider(final Context context) throws FpScanException {
        // the native library is only available for ARMv7
        final String cpuAbi = Build.CPU_ABI.toLowerCase();
        // indexOf(...) != 0 accepts only ABI strings that start with "armeabi-v7a"; "arm64-v8a",
        // "x86" or a string containing it later are all rejected before any loading is tried.
        if (cpuAbi.indexOf("armeabi-v7a") != 0) {
            throw new FpScanException("Unable to run on platform with CPU ABI '%s'.", cpuAbi);
        }

        // try the installed library first, fall back to extracting it from the archive file
        final NativeLibrary lib = new NativeLibrary("mmmfpscan", "so-libmmmfpscan.zip", "libmmmfpscan.so");
        // UnsatisfiedLinkError is an Error, not an Exception, so Throwable must be caught for the
        // fallback to run when the installed library is missing.
        try {
            System.loadLibrary(lib.name);
        } catch (Throwable e) {
            // The fallback extracts the library from the class path archive into app-private
            // storage and loads it from there; its failures surface as FpScanException.
            loadNativeLibrary(context, lib.archiveName, lib.fileName);
        }

        // initialize meta data
        imageWidth = getImageWidth();
        imageHeight = getImageHeight();
        // A direct buffer gives native code a fixed memory address to write into. fetchImage
        // copies width*height bytes and fetchPreview reads the whole capacity, so getImageSize()
        // is expected to equal width*height.
        imageBuffer = ByteBuffer.allocateDirect(getImageSize());
        imageBuffer.position(0); // reset position
    }

    /* (non-Javadoc)
     * @see ScannerDriver#calibrate(int)
     */
    @Override
    public final int calibrate(final int maxTrials) throws FpScanException {
        // Any exception from native code is wrapped so callers only ever see FpScanException.
        try {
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
        deInitializeCore();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#fetchImage()
     */
    @Override
    public final byte[] fetchImage() throws FpScanException {
        // Rewind so the copy starts at the first pixel no matter where an earlier read left the
        // position.
        imageBuffer.position(0); // reset position
        try {
            final boolean imageRetrieved = getCapturedImage(imageBuffer);
            // get image
            if (imageRetrieved) {
                imageBuffer.position(0); // reset position
                // One byte per grayscale pixel, e.g. 256 x 360 gives 92160 bytes. A fresh array is
                // returned on each call, so callers never share the reused direct buffer.
                final byte[] buffer = new byte[imageWidth * imageHeight];
                imageBuffer.get(buffer);
                return buffer;
            }
            // no image available
            return null;
        } catch (Exception e) {
            throw new FpScanException(e, "Error retrieving captured image.");
        }
    }

    /* (non-Javadoc)
     * @see ScannerDriver#getImageHeight2()
     */
    @Override
    public final int getImageHeight2() {
        // Width and height are read once from native code at construction and cached.
        return imageHeight;
    }

    /* (non-Javadoc)
     * @see ScannerDriver#getImageWidth2()
     */
    @Override
    public final int getImageWidth2() {
        return imageWidth;
    }

    /* (non-Javadoc)
     * @see ScannerDriver#fetchPreview()
     */
    @Override
    public final PreviewImage fetchPreview() throws FpScanException {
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
                // The loop runs over the full buffer capacity and writes 4 bytes per source byte,
                // so the capacity must not exceed width*height or the index overruns the array.
                int i = 0;
                while (imageBuffer.capacity() > imageBuffer.position()) {
                    // Example: gray value 0x80 becomes the bytes 80 80 80 FF, i.e. R, G and B
                    // equal plus full alpha.
                    final byte b = imageBuffer.get();
                    buffer[i++] = b;
                    buffer[i++] = b;
                    buffer[i++] = b;
                    buffer[i++] = (byte) 0xFF; // opaque alpha
                }
                // The wrapped buffer starts at position 0, so the pixels are copied from the first
                // byte.
                previewImage.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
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
        // Unlike the other wrappers, errors here are logged and not thrown; execution then falls
        // through to the return below.
        try {
            return getSerialNumberCore();
        } catch (Exception e) {
            logger.logErrorWithCause(e, "Error retrieving serial number");
        }

        // device did not reply with a serial number
        return "";
    }

    /* (non-Javadoc)
     * @see ScannerDriver#getVendorId2()
     */
    @Override
    public final int getVendorId2() {
        // Vendor and product ids are not cached but queried from native code on every call.
        return getVendorId();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#getProductId2()
     */
    @Override
    public final int getProductId2() {
        return getProductId();
    }

    /* (non-Javadoc)
     * @see ScannerDriver#openDevice(int, String)
     */
    @Override
    public final void openDevice(final int fileDescriptor, final String deviceName) throws FpScanException {
        try {
            String usbfsRoot = null;
            if (deviceName == null) {
                // no device node name was provided, default it to "/dev/bus/usb"
                usbfsRoot = "/dev/bus/usb";
            } else {
                // derive the usbfs root node from the device node name
                final String deviceNameLibUsbCompatible = deviceName.trim();
                // Trimming first makes a whitespace-only name take the default path as well.
                if (deviceNameLibUsbCompatible.isEmpty()) {
                    // empty values have no effect; fall back to defaults
                    usbfsRoot = "/dev/bus/usb";
                } else {
                    // split the device name into the individual path parts and
                    // drop the last two (bus and device number)
                    final String[] deviceNameParts = deviceNameLibUsbCompatible.split("/");
                    // Example: "/dev/bus/usb/001/002" splits into "", "dev", "bus", "usb", "001",
                    // "002"; dropping the last two and joining with "/" gives "/dev/bus/usb". The
                    // leading empty part is what keeps the leading slash.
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
                    // Names with fewer than three parts, e.g. "002" or "usb/002", leave the
                    // builder empty and end up here.
                    if (usbfsRoot.isEmpty()) {
                        // the name could not be parsed; fall back to the defaults
                        usbfsRoot = "/dev/bus/usb";
                    }
                }
            }

            // initialize underlying driver/hardware
            initializeCore(fileDescriptor, usbfsRoot);
        } catch (Exception e) {
            throw new FpScanException(e, "Error during initialization.");
        }
    }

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
    private static native void initializeCore(int fileDescriptor, String usbfsRoot) throws Exception;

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
     * @param archive
     *            The name of the resource archive.
     * @param library
     *            The name of the library to store the binary data to.
     * @throws FpScanException
     *             If the resource was not found or not properly extracted.
     */
    private static void loadNativeLibrary(final Context context, final String archive, final String library)
            throws FpScanException {
        ZipInputStream zipIn = null;
        FileOutputStream fileOut = null;

        // The archive is looked up on the class path through the class loader, not among Android
        // assets.
        final InputStream archiveStream = context.getClassLoader().getResourceAsStream(archive);
        if (archiveStream == null) {
            throw new FpScanException("Unable to find resource '%s'.", archive);
        }

        try {
            // extract the required shared library from the resource archive
            zipIn = new ZipInputStream(new BufferedInputStream(archiveStream));

            // create/open library; overwrite existing file
            fileOut = context.openFileOutput(library, Context.MODE_PRIVATE);

            // extract file from archive and store it as defined by library
            // we only support extraction of the first archive entry; thus, we do
            // not need to evaluate the entry's name
            if (zipIn.getNextEntry() != null) {
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies only the first entry, in chunks of up to 100000 bytes.
                byte[] zipBytes = new byte[100000];
                int read;
                while ((read = zipIn.read(zipBytes)) > 0) {
                    fileOut.write(zipBytes, 0, read);
                }
            }

            // assuming the archive only contains the library; if there are more files ignore them
        } catch (Exception e) {
            throw new FpScanException(e, "Error preparing native library '%s'.", archive);
        } finally {
            // The streams are closed before System.load below, so the extracted file is completely
            // written when it is loaded. closeQuietly ignores null, which covers failures before a
            // stream was created.
            IOUtils.closeQuietly(fileOut);
            IOUtils.closeQuietly(zipIn);
            // The raw stream is closed separately too, so it is released even if zipIn was never
            // created.
            IOUtils.closeQuietly(archiveStream);
        }

        // load the now extracted shared library
        System.load(context.getFileStreamPath(library).getAbsolutePath());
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
        // Failures while stopping are reported like those while starting, wrapped in
        // FpScanException.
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
     * Holds the three names used to load the library: the short name for System.loadLibrary, the
     * archive resource and the file name inside the app's files directory.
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
