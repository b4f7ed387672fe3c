/*
 * Decodes a runtime error from a map into an error code and a message, both plain strings. The
 * code is not matched against ErrorCode, so unknown codes decode without error.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** A runtime error during a challenge. */
public class EMVRuntimeErrorEvent {
    private String errorCode;
    private String errorMessage;

    public static EMVRuntimeErrorEvent fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        EMVRuntimeErrorEvent e = new EMVRuntimeErrorEvent();
        e.errorCode = Json.str(m, "errorCode");
        e.errorMessage = Json.str(m, "errorMessage");
        return e;
    }

    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
