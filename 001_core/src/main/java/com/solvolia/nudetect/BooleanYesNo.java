/*
 * Maps the single-letter flags Y and N to constants. fromString returns null for null input and
 * throws JsonDecodeException for any other letter.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;

/** EMV Y/N flag. */
public enum BooleanYesNo {
    YES("Y"),
    NO("N");

    private final String value;

    BooleanYesNo(String value) { this.value = value; }

    @Override
    public String toString() { return value; }

    public static BooleanYesNo fromString(String s) throws JsonDecodeException {
        return Json.decode(values(), s);
    }
}
