// Stand-in for the device-side 3DS SDK: receives the outcome of a challenge.
package org.emvco.threeds.core;

public interface ChallengeStatusReceiver {
    void completed(CompletionEvent completionEvent);
    void cancelled();
    void timedout();
    void protocolError(ProtocolErrorEvent protocolErrorEvent);
    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
