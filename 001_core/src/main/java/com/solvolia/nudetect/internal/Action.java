package com.solvolia.nudetect.internal;

/** Backend action names sent with each request. */
public enum Action {
    /**
     * These carry no separate code, so toString is the constant name itself.
     */
    INIT, FRICTIONLESS_SUPPORTED, CHALLENGE_REQUEST, APP_FINAL_CHALLENGE_RESPONSE
}
