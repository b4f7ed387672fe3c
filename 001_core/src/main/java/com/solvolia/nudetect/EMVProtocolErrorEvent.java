/*
 * Decodes a protocol error from a challenge into an SDK transaction ID and an optional nested
 * error message. fromMap fills the nested ErrorMessage's private fields directly, which the
 * enclosing class may do, since ErrorMessage has only getters.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** A protocol error during a challenge. */
public class EMVProtocolErrorEvent {
    private String sdkTransactionID;
    private ErrorMessage errorMessage;

    public static EMVProtocolErrorEvent fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        EMVProtocolErrorEvent e = new EMVProtocolErrorEvent();
        // The key here is capitalised SDKTransactionID, unlike the sdkTransactionID key that
        // EMVCompletionEvent reads.
        e.sdkTransactionID = Json.str(m, "SDKTransactionID");
        Map<String, ?> em = Json.map(m, "errorMessage");
        // An absent errorMessage leaves the field null, while a non-object value has already
        // thrown inside Json.map.
        if (em != null) {
            ErrorMessage msg = new ErrorMessage();
            msg.errorCode = Json.str(em, "errorCode");
            msg.errorDescription = Json.str(em, "errorDescription");
            msg.errorDetails = Json.str(em, "errorDetails");
            msg.transactionID = Json.str(em, "transactionID");
            e.errorMessage = msg;
        }
        return e;
    }

    public String getSdkTransactionID() { return sdkTransactionID; }
    public ErrorMessage getErrorMessage() { return errorMessage; }

    /** The EMV error message carried by the event. */
    public static class ErrorMessage {
        private String errorCode;
        private String errorDescription;
        private String errorDetails;
        private String transactionID;

        public String getErrorCode() { return errorCode; }
        public String getErrorDescription() { return errorDescription; }
        public String getErrorDetails() { return errorDetails; }
        public String getTransactionID() { return transactionID; }
    }
}
