// Stand-in for the device-side 3DS SDK: the transaction contract.
package org.emvco.threeds.core;

import android.app.Activity;
import android.app.ProgressDialog;

public interface Transaction {
    AuthenticationRequestParameters getAuthenticationRequestParameters();
    ProgressDialog getProgressView(Activity activity);
    void doChallenge(Activity activity, ChallengeParameters challengeParameters, ChallengeStatusReceiver receiver, int timeout);
    void close();
}
