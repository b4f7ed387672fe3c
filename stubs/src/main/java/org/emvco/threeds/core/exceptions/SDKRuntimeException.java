// Stand-in for the device-side 3DS SDK: unchecked runtime error carrying an error code.
package org.emvco.threeds.core.exceptions;

public class SDKRuntimeException extends RuntimeException {
    private final String errorCode;

    public SDKRuntimeException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
