package com.quaranix.fpscan;

import android.graphics.Bitmap;

/**
 * A preview image delivered during a fingerprint capture.
 */
public interface PreviewImage {

    /**
     * @return The preview image.
     */
    Bitmap getImage();
}
