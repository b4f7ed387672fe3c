/*
 * Holds the string fields of an authentication request, builds them from a decoded map and writes
 * them back as JSON. fromMap and toJson use the same eight keys, so a map parsed from toJson
 * output decodes to an equal object as long as consent is empty, since fromMap does not read a
 * consent key. The consent holder is created once and edited in place through getConsent, because
 * no setter replaces it.
 */
package com.solvolia.nudetect;

import com.google.gson.GsonBuilder;
import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters of an EMV authentication request (AReq) built by the SDK. */
public class EMVAuthenticationRequestParameters {
    /**
     * Paired by index with the values array in toJson, so both must stay in the same order. That
     * order is also the key order of the written JSON.
     */
    private static final String[] KEYS = {"deviceData", "messageVersion", "sdkAppID", "sdkEphemeralPublicKey",
            "sdkReferenceNumber", "sdkTransactionID", "sdkMaxTimeout", "threeDSServerTransID"};

    private String deviceData;
    private String messageVersion;
    private String sdkAppID;
    private String sdkEphemeralPublicKey;
    private String sdkReferenceNumber;
    private String sdkTransactionID;
    private String sdkMaxTimeout;
    private String threeDSServerTransID;
    private final Consent consent = new Consent();

    /**
     * Every value is read as a string, so a number such as 5 for sdkMaxTimeout, instead of "05",
     * throws JsonDecodeException. Missing keys stay null.
     */
    public static EMVAuthenticationRequestParameters fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        EMVAuthenticationRequestParameters p = new EMVAuthenticationRequestParameters();
        p.deviceData = Json.str(m, "deviceData");
        p.messageVersion = Json.str(m, "messageVersion");
        p.sdkAppID = Json.str(m, "sdkAppID");
        p.sdkEphemeralPublicKey = Json.str(m, "sdkEphemeralPublicKey");
        p.sdkReferenceNumber = Json.str(m, "sdkReferenceNumber");
        p.sdkTransactionID = Json.str(m, "sdkTransactionID");
        p.sdkMaxTimeout = Json.str(m, "sdkMaxTimeout");
        p.threeDSServerTransID = Json.str(m, "threeDSServerTransID");
        return p;
    }

    public String toJson() {
        String[] values = {deviceData, messageVersion, sdkAppID, sdkEphemeralPublicKey,
                sdkReferenceNumber, sdkTransactionID, sdkMaxTimeout, threeDSServerTransID};
        Map<String, Object> m = new LinkedHashMap<>();
        // Null fields are left out rather than written as JSON null. With only sdkTransactionID
        // "t" set, the output is {"sdkTransactionID":"t"}.
        for (int i = 0; i < KEYS.length; i++) {
            if (values[i] != null) {
                m.put(KEYS[i], values[i]);
            }
        }
        // The consent object is added only if any one of its three fields is set, so an untouched
        // Consent adds no key.
        if (consent.getConsentId() != null || consent.getMerchantId() != null || consent.getDeviceId() != null) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("consentId", consent.getConsentId());
            c.put("merchantId", consent.getMerchantId());
            c.put("deviceId", consent.getDeviceId());
            m.put("consent", c);
        }
        return new GsonBuilder().disableHtmlEscaping().create().toJson(m);
    }

    public Consent getConsent() { return consent; }
    public String getDeviceData() { return deviceData; }
    public void setDeviceData(String deviceData) { this.deviceData = deviceData; }
    public String getMessageVersion() { return messageVersion; }
    public void setMessageVersion(String messageVersion) { this.messageVersion = messageVersion; }
    public String getSdkAppID() { return sdkAppID; }
    public void setSdkAppID(String sdkAppID) { this.sdkAppID = sdkAppID; }
    public String getSdkEphemeralPublicKey() { return sdkEphemeralPublicKey; }
    public void setSdkEphemeralPublicKey(String sdkEphemeralPublicKey) { this.sdkEphemeralPublicKey = sdkEphemeralPublicKey; }
    public String getSdkReferenceNumber() { return sdkReferenceNumber; }
    public void setSdkReferenceNumber(String sdkReferenceNumber) { this.sdkReferenceNumber = sdkReferenceNumber; }
    public String getSdkTransactionID() { return sdkTransactionID; }
    public void setSdkTransactionID(String sdkTransactionID) { this.sdkTransactionID = sdkTransactionID; }
    public String getSdkMaxTimeout() { return sdkMaxTimeout; }
    public void setSdkMaxTimeout(String sdkMaxTimeout) { this.sdkMaxTimeout = sdkMaxTimeout; }
    public String getThreeDSServerTransID() { return threeDSServerTransID; }
    public void setThreeDSServerTransID(String threeDSServerTransID) { this.threeDSServerTransID = threeDSServerTransID; }
}
