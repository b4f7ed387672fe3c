/*
 * Callback interface through which a challenge reports how it ended, with one method per kind of
 * outcome.
 */
package com.solvolia.nudetect;

/** Receives the outcome of a challenge. */
public interface EMVChallengeStatusReceiver {
    void completed(EMVCompletionEvent completionEvent);

    void cancelled();

    void timedout();

    void protocolError(EMVProtocolErrorEvent protocolErrorEvent);

    void runtimeError(EMVRuntimeErrorEvent runtimeErrorEvent);
}
