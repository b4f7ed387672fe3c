/*
 * Maps the single-letter transStatus codes to constants, for example "C" to CHALLENGE_REQUIRED.
 * Lookup compares against toString, so each letter must stay unique. Unknown letters throw, and
 * null decodes to null.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;

/** EMV transStatus values. */
public enum TransactionStatus {
    SUCCESS("Y"),
    NOT_AUTHENTICATED("N"),
    NOT_AUTHENTICATED_TECHNICAL("U"),
    ATTEMPTS_PROCESSING("A"),
    CHALLENGE_REQUIRED("C"),
    REJECTED("R");

    private final String value;

    TransactionStatus(String value) { this.value = value; }

    @Override
    public String toString() { return value; }

    public static TransactionStatus fromString(String s) throws JsonDecodeException {
        return Json.decode(values(), s);
    }
}
