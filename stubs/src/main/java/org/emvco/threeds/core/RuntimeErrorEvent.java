// Stand-in for the device-side 3DS SDK: a runtime error reported to the receiver.
package org.emvco.threeds.core;

public class RuntimeErrorEvent {
    private final String errorCode, errorMessage;

    public RuntimeErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
