/*
 * Decodes the final outcome message using the same Json reads as AuthenticationResponse: enums for
 * status and message type, UUID wrappers for the three transaction IDs, and plain strings for the
 * rest. Only transStatus has a setter, so callers can replace the status after decoding while
 * every other field stays as read.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** The final outcome of a 3-D Secure flow. */
public class WidgetOutcomeMessage {
    private TransactionStatus transStatus;
    private MsgType messageType;
    private String messageVersion;
    private UUID acsTransID;
    private UUID threeDSServerTransID;
    private UUID sdkTransID;
    private String challengeCompletionInd;

    public static WidgetOutcomeMessage fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        WidgetOutcomeMessage r = new WidgetOutcomeMessage();
        // transStatus is read before messageType, so a map that is wrong in both fails with the
        // transStatus error first.
        r.transStatus = TransactionStatus.fromString(Json.str(m, "transStatus"));
        r.messageType = MsgType.fromString(Json.str(m, "messageType"));
        r.messageVersion = Json.str(m, "messageVersion");
        r.acsTransID = Json.uuid(m, "acsTransID");
        r.threeDSServerTransID = Json.uuid(m, "threeDSServerTransID");
        r.sdkTransID = Json.uuid(m, "sdkTransID");
        r.challengeCompletionInd = Json.str(m, "challengeCompletionInd");
        return r;
    }

    public TransactionStatus getTransStatus() { return transStatus; }
    public void setTransStatus(TransactionStatus transStatus) { this.transStatus = transStatus; }
    public MsgType getMessageType() { return messageType; }
    public String getMessageVersion() { return messageVersion; }
    public UUID getAcsTransID() { return acsTransID; }
    public UUID getThreeDSServerTransID() { return threeDSServerTransID; }
    public UUID getSdkTransID() { return sdkTransID; }
    public String getChallengeCompletionInd() { return challengeCompletionInd; }
}
