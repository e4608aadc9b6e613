package com.quaranix.fpscan;

/**
 * Callback invoked during a
 * {@link FingerprintScanner#startCapture(boolean, CaptureListener) fingerprint capture}.
 */
public interface CaptureListener {

    /**
     * @param previewImage
     *            The live image of the finger on the scanner.
     */
    void onPreviewImage(PreviewImage previewImage);

    /**
     * @param image
     *            The captured grayscale image, one byte per pixel.
     * @param width
     *            The image width in pixels.
     * @param height
     *            The image height in pixels.
     */
    void onImageCaptured(byte[] image, int width, int height);

    /**
     * @param errorMessage
     *            The reason why the capture ended without an image.
     */
    void onCaptureError(String errorMessage);
}
