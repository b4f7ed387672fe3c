/*
 * Maps EMV error codes, held as three-digit strings, to constants, and toString gives the wire
 * string back.
 */
package com.solvolia.nudetect;

/** EMV 3DS 2.1 error codes. */
public enum ErrorCode {
    MESSAGE_RECEIVED_INVALID("101"),
    MESSAGE_VERSION_NOT_SUPPORTED("102"),
    SENT_MESSAGES_LIMIT_EXCEEDED("103"),
    REQUIRED_DATA_ELEMENT_MISSING("201"),
    CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED("202"),
    INVALID_FORMAT("203"),
    DUPLICATE_DATA_ELEMENT("204"),
    TRANSACTION_ID_NOT_RECOGNISED("301"),
    DATA_DECRYPTION_FAILURE("302"),
    ACCESS_DENIED("303"),
    ISO_CODE_INVALID("304"),
    TRANSACTION_DATA_NOT_VALID("305"),
    MCC_NOT_VALID("306"),
    SERIAL_NUMBER_NOT_VALID("307"),
    TRANSACTION_TIMED_OUT("402"),
    TRANSIENT_SYSTEM_FAILURE("403"),
    PERMANENT_SYSTEM_FAILURE("404"),
    SYSTEM_CONNECTION_FAILURE("405");

    private final String value;

    ErrorCode(String value) { this.value = value; }

    @Override
    public String toString() { return value; }

    /**
     * Lenient lookup that trims whitespace and returns null for null or unknown codes instead of
     * throwing, unlike the parsers built on Json.decode.
     */
    public static ErrorCode fromString(String s) {
        return s == null ? null : Json.find(values(), s.trim());
    }

    public static ErrorCode fromObject(Object o) {
        if (o instanceof String) {
            return fromString((String) o);
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // Accepts only whole, finite numbers. For example, 403 and 403.0 both become "403",
            // while 403.5 fails the rint comparison and NaN fails the equality, so both give null.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return fromString(String.valueOf((long) d));
            }
        }
        return null;
    }
}
