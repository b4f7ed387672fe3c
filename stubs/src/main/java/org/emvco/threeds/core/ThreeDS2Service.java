// Stand-in for the device-side 3DS SDK: the 3DS service contract.
package org.emvco.threeds.core;

import android.content.Context;
import java.util.List;
import org.emvco.threeds.core.ui.UiCustomization;

public interface ThreeDS2Service {
    void initialize(Context context, ConfigParameters configParameters, String locale, UiCustomization uiCustomization);
    void cleanup(Context context);
    String getSDKVersion();
    List<Warning> getWarnings();
    Transaction createTransaction(String directoryServerID, String messageVersion);
}
