/*
 * Decodes an authentication response from a JSON-decoded map into typed fields, read back through
 * getters, with two presence checks for the values a caller branches on. fromMap reads each key
 * through the Json helpers in field order. The first wrongly typed value or unknown code ends the
 * whole decode with JsonDecodeException, while absent keys simply leave their field null.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** An EMV authentication response (ARes). */
public class AuthenticationResponse {
    private MsgType messageType;
    private String messageVersion;
    private TransactionStatus transStatus;
    private UUID acsTransID;
    private UUID dsTransID;
    private UUID sdkTransID;
    private UUID threeDSServerTransID;
    private String acsURL;
    private String acsReferenceNumber;
    private String acsSignedContent;

    /**
     * Throws on a null map, on a non-string value, or on a messageType or transStatus that no
     * constant matches. For example, transStatus "C" becomes CHALLENGE_REQUIRED while "Z" throws.
     * ID strings are wrapped as read, with no format check.
     */
    public static AuthenticationResponse fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        AuthenticationResponse r = new AuthenticationResponse();
        r.messageType = MsgType.fromString(Json.str(m, "messageType"));
        r.messageVersion = Json.str(m, "messageVersion");
        r.transStatus = TransactionStatus.fromString(Json.str(m, "transStatus"));
        r.acsTransID = Json.uuid(m, "acsTransID");
        r.dsTransID = Json.uuid(m, "dsTransID");
        r.sdkTransID = Json.uuid(m, "sdkTransID");
        r.threeDSServerTransID = Json.uuid(m, "threeDSServerTransID");
        r.acsURL = Json.str(m, "acsURL");
        r.acsReferenceNumber = Json.str(m, "acsReferenceNumber");
        r.acsSignedContent = Json.str(m, "acsSignedContent");
        return r;
    }

    public boolean hasTransStatus() {
        return transStatus != null;
    }

    /**
     * An empty string counts as absent, the same as null.
     */
    public boolean hasAcsURL() {
        return acsURL != null && !acsURL.isEmpty();
    }

    public MsgType getMessageType() { return messageType; }
    public String getMessageVersion() { return messageVersion; }
    public TransactionStatus getTransStatus() { return transStatus; }
    public UUID getAcsTransID() { return acsTransID; }
    public UUID getDsTransID() { return dsTransID; }
    public UUID getSdkTransID() { return sdkTransID; }
    public UUID getThreeDSServerTransID() { return threeDSServerTransID; }
    public String getAcsURL() { return acsURL; }
    public String getAcsReferenceNumber() { return acsReferenceNumber; }
    public String getAcsSignedContent() { return acsSignedContent; }
}
