package com.quaranix.fpscan;

/**
 * Exception that is thrown by the {@link BioSdk} when an internal error
 * occurs while calling the Bio-SDK.
 */
public class BioSdkException extends FpScanException {

    /**
     * These codes are instance fields rather than static constants, so they can only be read
     * through an exception object, such as e.ERROR_MATCH.
     */
    public final int ERROR_INVALID_PASSWORD = -1;
    public final int ERROR_INVALID_LICENSE = -2;
    public final int ERROR_INVALID_INPUT = -3;
    public final int ERROR_MALLOC_MEMORY = -4;
    public final int ERROR_UNSUPPORTED = -5;
    public final int ERROR_EXTRACT = -6;
    public final int ERROR_MATCH = -7;
    public final int ERROR_UNKNOWN = -16;

    public final int ERROR_INTERNAL = -19;
    public final int ERROR_MEMORY = -20;
    public final int ERROR_INPUT = -21;
    public final int ERROR_HANDLE = -22;

    /**
     * In DefaultProvider this comes from bioSdkGetLastErrorCodeCore, which is read inside the
     * catch block of the failing call.
     */
    private final int errorCode;

    /**
     * Creates a BioSdkException with a cause and a message.
     *
     * @param errorCode the error code returned by the Bio-SDK
     * @param cause the cause of the exception
     * @param message the error message
     * @param args the message format arguments
     */
    public BioSdkException(int errorCode, Throwable cause, String message, Object... args) {
        super(cause, message, args);

        this.errorCode = errorCode;
    }

    /**
     * Creates a BioSdkException with a message.
     *
     * @param errorCode the error code returned by the Bio-SDK
     * @param message the error message
     * @param args the message format arguments
     */
    public BioSdkException(int errorCode, String message, Object... args){
        super(message, args);

        this.errorCode = errorCode;
    }

    /**
     * Returns the error code returned by the Bio-SDK.
     *
     * @return the error code returned by the Bio-SDK
     */
    public int getErrorCode() {
        return errorCode;
    }

}
