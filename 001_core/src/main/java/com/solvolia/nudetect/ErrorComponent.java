/*
 * Maps the single-letter error component codes C, S, D and A to constants. fromString returns null
 * for null and throws JsonDecodeException for any other letter.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;

/** EMV errorComponent values. */
public enum ErrorComponent {
    THREEDS_SDK("C"),
    THREEDS_SERVER("S"),
    DS("D"),
    ACS("A");

    private final String value;

    ErrorComponent(String value) { this.value = value; }

    @Override
    public String toString() { return value; }

    public static ErrorComponent fromString(String s) throws JsonDecodeException {
        return Json.decode(values(), s);
    }
}
