/*
 * Gives each widget failure a fixed text. toString returns that text rather than the constant
 * name, so concatenation or String.valueOf yields the readable message, such as "Missing ACS URL"
 * for MISSING_ACS_URL. No parser turns the text back into a constant.
 */
package com.solvolia.nudetect.internal;

/** Status messages reported by the widget in error details. */
public enum StatusMsg {
    INVALID_ENDPOINT("Invalid endpoint"),
    ACTIVITY_NOT_FOUND("Activity not found"),
    THREE_DSSDK_INITIALIZATION_FAILURE("3DS SDK initialization failed"),
    WIDGET_ERROR("3DS widget error"),
    MISSING_DS_ID("Missing directory server identifier"),
    JSON_DECODE_FAILURE("Failed to decode JSON"),
    CREATE_TRANSACTION_FAILURE("Failed to create transaction"),
    A_RES_ERROR("Invalid authentication response"),
    GENERAL_THREE_DS_FLOW_ERROR_MESSAGE("3DS flow error"),
    MISSING_ACS_URL("Missing ACS URL"),
    THREE_DS_FAILURE("3DS authentication failed"),
    INVALID_AUTH_REQUEST_PARAMETERS("Invalid authentication request parameters"),
    CHALLENGE_TIMEOUT("Challenge timed out"),
    SDK_PUBLIC_KEY_MISMATCH("SDK public key mismatch");

    private final String message;

    StatusMsg(String message) { this.message = message; }

    @Override
    public String toString() { return message; }
}
