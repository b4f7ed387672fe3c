// Stand-in for the device-side 3DS SDK: entry point holding one service and its initialize arguments.
package com.ndsthreeds.android.sdk;

import android.content.Context;
import org.emvco.threeds.core.ConfigParameters;
import org.emvco.threeds.core.ThreeDS2Service;
import org.emvco.threeds.core.exceptions.InvalidInputException;
import org.emvco.threeds.core.exceptions.SDKAlreadyInitializedException;
import org.emvco.threeds.core.ui.UiCustomization;

public class NdsThreeDSSDK {
    private final Context context;
    private final ConfigParameters configParameters;
    private final String locale;
    private final UiCustomization uiCustomization;
    private final NdsThreeDSService service = new NdsThreeDSService();

    public NdsThreeDSSDK(Context context, ConfigParameters configParameters, String locale, UiCustomization uiCustomization) {
        this.context = context;
        this.configParameters = configParameters;
        this.locale = locale;
        this.uiCustomization = uiCustomization;
    }

    /** Synchronous, on the caller's thread. SDKRuntimeException is thrown, not reported. */
    public void initialize(NdsThreeDSServiceInitializationCallback callback) {
        try {
            service.initialize(context, configParameters, locale, uiCustomization);
        } catch (InvalidInputException | SDKAlreadyInitializedException e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess();
    }

    public boolean isServiceInitialized() { return service.isInitialized(); }

    public ThreeDS2Service getThreeDSService() { return service; }
}
