/*
 * Wraps an identifier string without checking its format, so "acs-1" is accepted. Equality and
 * hash follow the string, a null value is allowed, and getValue and getUUID return the same
 * string.
 */
package com.solvolia.nudetect;

/** A transaction identifier kept as its wire string. */
public class UUID {
    private final String value;

    public UUID(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
    public String getUUID() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof UUID && java.util.Objects.equals(value, ((UUID) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() { return value; }
}
