// Stand-in for the device-side 3DS SDK: one device security warning.
package org.emvco.threeds.core;

public class Warning {
    public enum Severity { LOW, MEDIUM, HIGH }

    private final String id, message;
    private final Severity severity;

    public Warning(String id, String message, Severity severity) {
        this.id = id;
        this.message = message;
        this.severity = severity;
    }

    public String getID() { return id; }
    public String getMessage() { return message; }
    public Severity getSeverity() { return severity; }
}
