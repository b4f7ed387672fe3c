// Stand-in for the device-side 3DS SDK: values of one directory server.
package org.emvco.threeds.core;

import android.graphics.Bitmap;

public class DirectoryServer {
    private final String dsId, kId, publicKey, caCert, fallbackCert;
    private final Bitmap dsLogo;

    public DirectoryServer(String dsId, String kId, String publicKey, String caCert, Bitmap dsLogo, String fallbackCert) {
        this.dsId = dsId;
        this.kId = kId;
        this.publicKey = publicKey;
        this.caCert = caCert;
        this.dsLogo = dsLogo;
        this.fallbackCert = fallbackCert;
    }

    public String getDsId() { return dsId; }
    public String getKId() { return kId; }
    public String getPublicKey() { return publicKey; }
    public String getCaCert() { return caCert; }
    public Bitmap getDsLogo() { return dsLogo; }
    public String getFallbackCert() { return fallbackCert; }
}
