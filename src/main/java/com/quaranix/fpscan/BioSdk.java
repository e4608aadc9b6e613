package com.quaranix.fpscan;

/**
 * The Biometric SDK allows comparing fingerprint template data and
 * extracting of a fingerprint template from a fingerprint image.
 */
public interface BioSdk {

    /**
     * Finger positions. extractTemplate accepts only values from FP_UNKNOWN to FP_L_LITTLE
     * inclusive, so a new position outside 0..10 also needs that range check changed.
     */
    public final static int FP_UNKNOWN = 0;
    public final static int FP_R_THUMB = 1;
    public final static int FP_R_INDEX = 2;
    public final static int FP_R_MIDDLE = 3;
    public final static int FP_R_RING = 4;
    public final static int FP_R_LITTLE = 5;
    public final static int FP_L_THUMB = 6;
    public final static int FP_L_INDEX = 7;
    public final static int FP_L_MIDDLE = 8;
    public final static int FP_L_RING = 9;
    public final static int FP_L_LITTLE = 10;

    /**
     * Inclusive bounds that extractTemplate checks height and width against. The minimum is 0, so
     * a zero-sized dimension passes the check and reaches the native extractor.
     */
    public final static int IMG_MAX_ROW = 1024;
    public final static int IMG_MAX_COL = 1024;
    public final static int IMG_MIN_ROW = 0;
    public final static int IMG_MIN_COL = 0;

    /**
     * Returns the maximum size of fingerprint templates.
     *
     * @return the maximum size of fingerprint templates in bytes
     */
    public int getMaxTemplateSize() throws BioSdkException;

    /**
     * Extracts a fingerprint template from the given fingerprint image.
     *
     * @param image the fingerprint image to be used to generate the template
     * @param height the image height in pixels
     * @param width the image width in pixels
     * @param resolutionHorizontal the horizontal image resolution
     * @param resolutionVertical the vertical image resolution
     * @param mlPosition the finger position, one of the FP_ constants
     * @return the resulting fingerprint template
     */
    public byte[] extractTemplate(byte[] image, int height, int width, int resolutionHorizontal, int resolutionVertical, int mlPosition) throws BioSdkException;

    /**
     * Compares the two given fingerprint templates and returns their similarity score.
     *
     * @param template1 the first template as reference
     * @param template2 the second template which gets compared against the first one
     * @return the similarity score of the two templates
     */
    public double matchTemplate(byte[] template1, byte[] template2) throws BioSdkException;
}
