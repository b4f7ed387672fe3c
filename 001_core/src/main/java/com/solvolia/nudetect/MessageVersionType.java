/*
 * Lists the accepted protocol versions. With one constant, fromString returns V2_1_0 for "2.1.0",
 * null for null, and throws JsonDecodeException for any other string.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;

/** Supported EMV 3DS protocol versions. */
public enum MessageVersionType {
    V2_1_0("2.1.0");

    private final String value;

    MessageVersionType(String value) { this.value = value; }

    @Override
    public String toString() { return value; }

    public static MessageVersionType fromString(String s) throws JsonDecodeException {
        return Json.decode(values(), s);
    }
}
