/*
 * Decodes a finished challenge from a map into the SDK transaction ID and the transaction status.
 * Both are kept as raw strings, not enums, so any status text is accepted, and missing keys leave
 * null.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** A completed challenge. */
public class EMVCompletionEvent {
    private String sdkTransactionID;
    private String transactionStatus;

    public static EMVCompletionEvent fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        EMVCompletionEvent e = new EMVCompletionEvent();
        e.sdkTransactionID = Json.str(m, "sdkTransactionID");
        e.transactionStatus = Json.str(m, "transactionStatus");
        return e;
    }

    public String getSdkTransactionID() { return sdkTransactionID; }
    public String getTransactionStatus() { return transactionStatus; }
}
