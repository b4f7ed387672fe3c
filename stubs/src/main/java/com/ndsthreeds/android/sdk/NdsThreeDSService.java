// Stand-in for the device-side 3DS SDK: the service: init state, device warnings, transactions.
package com.ndsthreeds.android.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import java.util.*;
import org.emvco.threeds.core.*;
import org.emvco.threeds.core.exceptions.*;
import org.emvco.threeds.core.ui.UiCustomization;

public class NdsThreeDSService implements ThreeDS2Service {
    static final String MESSAGE_VERSION = "2.1.0";
    private ConfigParameters config;
    private UiCustomization uiCustomization;
    private String sdkAppID;

    NdsThreeDSService() {}

    boolean isInitialized() { return sdkAppID != null; }

    @Override
    public void initialize(Context context, ConfigParameters configParameters, String locale, UiCustomization ui) {
        if (context == null || configParameters == null) throw new InvalidInputException("Null context or config parameters", null);
        if (isInitialized()) throw new SDKAlreadyInitializedException("The 3DS service is already initialized", null);
        config = configParameters;
        uiCustomization = ui;
        sdkAppID = UUID.randomUUID().toString();
    }

    @Override
    public void cleanup(Context context) {
        checkInitialized();
        config = null;
        uiCustomization = null;
        sdkAppID = null;
    }

    @Override
    public String getSDKVersion() {
        checkInitialized();
        // This stub always returns the same fixed version string, while a real SDK reports the
        // version of its own build.
        return "1.0.0-stand-in";
    }

    @Override
    public List<Warning> getWarnings() {
        // Only the emulator (SW03) and debugger (SW04) checks exist here; the EMV 3DS SDK
        // specification also defines others, such as SW01 for a rooted device.
        checkInitialized();
        List<Warning> warnings = new ArrayList<>();
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        if (fingerprint.contains("generic") || fingerprint.contains("robolectric")) {
            warnings.add(new Warning("SW03", "emulator", Warning.Severity.HIGH));
        }
        if (Debug.isDebuggerConnected()) {
            warnings.add(new Warning("SW04", "debugger attached", Warning.Severity.MEDIUM));
        }
        return warnings;
    }

    @Override
    public Transaction createTransaction(String directoryServerID, String messageVersion) {
        checkInitialized();
        String version = messageVersion == null ? MESSAGE_VERSION : messageVersion;
        if (!MESSAGE_VERSION.equals(version)) throw new InvalidInputException("Unsupported message version: " + version, null);
        boolean known = config.getDirectoryServers().stream()
                .anyMatch(ds -> ds != null && ds.getDsId() != null && ds.getDsId().equals(directoryServerID));
        if (!known) throw new InvalidInputException("Unknown directory server: " + directoryServerID, null);
        return new NdsTransaction(sdkAppID, version, uiCustomization);
    }

    private void checkInitialized() {
        if (!isInitialized()) throw new SDKNotInitializedException("The 3DS service is not initialized", null);
    }
}
