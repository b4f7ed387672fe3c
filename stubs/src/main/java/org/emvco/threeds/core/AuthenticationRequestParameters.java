// Stand-in for the device-side 3DS SDK: values for the authentication request.
package org.emvco.threeds.core;

public class AuthenticationRequestParameters {
    private final String sdkTransactionID, deviceData, sdkEphemeralPublicKey, sdkAppID, sdkReferenceNumber, messageVersion;

    public AuthenticationRequestParameters(String sdkTransactionID, String deviceData, String sdkEphemeralPublicKey,
                                           String sdkAppID, String sdkReferenceNumber, String messageVersion) {
        this.sdkTransactionID = sdkTransactionID;
        this.deviceData = deviceData;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.messageVersion = messageVersion;
    }

    public String getSDKTransactionID() { return sdkTransactionID; }
    public String getDeviceData() { return deviceData; }
    public String getSDKEphemeralPublicKey() { return sdkEphemeralPublicKey; }
    public String getSDKAppID() { return sdkAppID; }
    public String getSDKReferenceNumber() { return sdkReferenceNumber; }
    public String getMessageVersion() { return messageVersion; }
}
