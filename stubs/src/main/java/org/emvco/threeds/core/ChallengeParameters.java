// Stand-in for the device-side 3DS SDK: values from the ARes needed for a challenge.
package org.emvco.threeds.core;

public class ChallengeParameters {
    private String threeDSServerTransactionID, acsTransactionID, acsRefNumber, acsSignedContent;

    public void set3DSServerTransactionID(String value) { threeDSServerTransactionID = value; }
    public String get3DSServerTransactionID() { return threeDSServerTransactionID; }
    public void setAcsTransactionID(String value) { acsTransactionID = value; }
    public String getAcsTransactionID() { return acsTransactionID; }
    public void setAcsRefNumber(String value) { acsRefNumber = value; }
    public String getAcsRefNumber() { return acsRefNumber; }
    public void setAcsSignedContent(String value) { acsSignedContent = value; }
    public String getAcsSignedContent() { return acsSignedContent; }
}
