package com.quaranix.fpscan;

/**
 * Depending on the requested operation indicates that an error occurred.
 */
public class FpScanException extends Exception {

    /**
     * @param message
     *            The message providing details.
     * @param parameters
     *            The parameters describing the arguments used to build the message.
     */
    public FpScanException(final String message, final Object... parameters) {
        // The message is always passed through String.format, even with no parameters, so a
        // literal percent sign must be written as "%%".
        super(String.format(message, parameters));
    }

    /**
     * @param cause
     *            The original cause.
     * @param message
     *            The message providing details.
     * @param parameters
     *            The parameters describing the arguments used to build the message.
     */
    public FpScanException(final Throwable cause, final String message, final Object... parameters) {
        // The cause is kept, so its stack trace stays available next to the formatted message.
        super(String.format(message, parameters), cause);
    }
}
