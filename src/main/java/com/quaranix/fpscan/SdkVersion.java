package com.quaranix.fpscan;

import java.util.ResourceBundle;

import com.quaranix.fpscan.internal.Logger;

/**
 * Interface to the SDK version.
 */
final class SdkVersion {

    private static String version;

    /**
     * @return The version of the SDK;
     *         "UNKNOWN" if the SDK version is not properly available;
     *         "0.0.0-DEV" if the version placeholder was not replaced by the build system.
     */
    static String getVersion() {
        // Every outcome, fallbacks included, is cached, so the bundle is read and any error is
        // logged at most once.
        if (version == null) {
            try {
                // The bundle is looked up on the class path under com/quaranix/fpscan/build and must
                // provide the "version" key.
                final ResourceBundle resource = ResourceBundle.getBundle("com/quaranix/fpscan/build");
                version = resource.getString("version");
                if (version == null) {
                    version = "UNKNOWN";
                } else if (version.indexOf("${pro") == 0) {
                    // placeholder was not replaced by the build system,
                    // just set a default value
                    version = "0.0.0-DEV";
                }
            } catch (Exception e) {
                // fall back to a default value
                version = "UNKNOWN";
                // log exception details
                final Logger logger = new AndroidLogger();
                // Logging happens after the fallback is set, so the returned value does not depend
                // on logging.
                logger.logErrorWithCause(e, "Error retrieving SDK version.");
            }
        }
        return version;
    }
}
