// Stand-in for the device-side 3DS SDK: the error message of a protocol error.
package org.emvco.threeds.core;

public class ErrorMessage {
    private final String transactionID, errorCode, errorDescription, errorDetails;

    public ErrorMessage(String transactionID, String errorCode, String errorDescription, String errorDetails) {
        this.transactionID = transactionID;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetails = errorDetails;
    }

    public String getTransactionID() { return transactionID; }
    public String getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
    public String getErrorDetails() { return errorDetails; }
}
