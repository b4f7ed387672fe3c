/*
 * Decodes the supported-versions reply into a directory server identifier and a server transaction
 * ID wrapped in UUID. Unlike the other decoded responses it also has setters, so callers may
 * overwrite both values after decoding. hasDsIdentifier treats an empty identifier like a missing
 * one.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** Reply to the supported-versions lookup. */
public class SupportedVersionsResponse {
    private String dsIdentifier;
    private UUID threeDSServerTransID;

    public static SupportedVersionsResponse fromMap(Map<String, ?> map) throws JsonDecodeException {
        Map<String, ?> m = Json.check(map);
        SupportedVersionsResponse r = new SupportedVersionsResponse();
        r.dsIdentifier = Json.str(m, "dsIdentifier");
        r.threeDSServerTransID = Json.uuid(m, "threeDSServerTransID");
        return r;
    }

    public boolean hasDsIdentifier() {
        return dsIdentifier != null && !dsIdentifier.isEmpty();
    }

    public String getDsIdentifier() { return dsIdentifier; }
    public void setDsIdentifier(String dsIdentifier) { this.dsIdentifier = dsIdentifier; }
    public UUID getThreeDSServerTransID() { return threeDSServerTransID; }
    public void setThreeDSServerTransID(UUID threeDSServerTransID) { this.threeDSServerTransID = threeDSServerTransID; }
}
