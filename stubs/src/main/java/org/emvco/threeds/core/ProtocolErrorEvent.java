// Stand-in for the device-side 3DS SDK: a protocol error reported to the receiver.
package org.emvco.threeds.core;

public class ProtocolErrorEvent {
    private final String sdkTransactionID;
    private final ErrorMessage errorMessage;

    public ProtocolErrorEvent(String sdkTransactionID, ErrorMessage errorMessage) {
        this.sdkTransactionID = sdkTransactionID;
        this.errorMessage = errorMessage;
    }

    public String getSDKTransactionID() { return sdkTransactionID; }
    public ErrorMessage getErrorMessage() { return errorMessage; }
}
