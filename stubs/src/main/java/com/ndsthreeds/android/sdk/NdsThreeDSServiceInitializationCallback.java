// Stand-in for the device-side 3DS SDK: result of NdsThreeDSSDK.initialize.
package com.ndsthreeds.android.sdk;

public interface NdsThreeDSServiceInitializationCallback {
    void onSuccess();
    void onError(Exception exception);
}
