// Stand-in for the device-side 3DS SDK: a finished challenge.
package org.emvco.threeds.core;

public class CompletionEvent {
    private final String sdkTransactionID, transactionStatus;

    public CompletionEvent(String sdkTransactionID, String transactionStatus) {
        this.sdkTransactionID = sdkTransactionID;
        this.transactionStatus = transactionStatus;
    }

    public String getSDKTransactionID() { return sdkTransactionID; }
    public String getTransactionStatus() { return transactionStatus; }
}
