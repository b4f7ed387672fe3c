/*
 * Mutable holder for three consent identifiers. EMVAuthenticationRequestParameters owns one
 * instance and writes a consent object only when at least one of these is non-null.
 */
package com.solvolia.nudetect;

/** User consent attached to an authentication request. */
public class Consent {
    private String consentId;
    private String merchantId;
    private String deviceId;

    public String getConsentId() { return consentId; }
    public void setConsentId(String consentId) { this.consentId = consentId; }
    public String getMerchantId() { return merchantId; }
    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
