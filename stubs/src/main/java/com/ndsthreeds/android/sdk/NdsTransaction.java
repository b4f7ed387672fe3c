// Stand-in for the device-side 3DS SDK: one transaction, with a simple dialog as the challenge.
package com.ndsthreeds.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import org.emvco.threeds.core.*;
import org.emvco.threeds.core.exceptions.*;
import org.emvco.threeds.core.ui.ToolbarCustomization;
import org.emvco.threeds.core.ui.UiCustomization;

public class NdsTransaction implements Transaction {
    static final String SDK_REFERENCE_NUMBER = "STAND-IN-3DS-SDK";
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private final String sdkTransactionID = UUID.randomUUID().toString();
    private final String sdkAppID, messageVersion;
    private final UiCustomization ui;
    private Handler handler;
    private ProgressDialog progressDialog;
    private AlertDialog challengeDialog;
    private Runnable timer;
    private boolean reported;

    NdsTransaction(String sdkAppID, String messageVersion, UiCustomization ui) {
        this.sdkAppID = sdkAppID;
        this.messageVersion = messageVersion;
        this.ui = ui;
    }

    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters() {
        JsonObject device = new JsonObject();
        device.addProperty("model", Build.MODEL);
        device.addProperty("osVersion", Build.VERSION.RELEASE);
        device.addProperty("locale", Locale.getDefault().toLanguageTag());
        // Device data here is only Base64url-encoded JSON, while under EMV 3DS the SDK encrypts
        // device data for the directory server as a JWE.
        device.addProperty("note", "stand-in: device data is not encrypted");
        String deviceData = B64URL.encodeToString(device.toString().getBytes(StandardCharsets.UTF_8));
        return new AuthenticationRequestParameters(sdkTransactionID, deviceData, ephemeralKeyJwk(),
                sdkAppID, SDK_REFERENCE_NUMBER, messageVersion);
    }

    private static String ephemeralKeyJwk() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
            JsonObject jwk = new JsonObject();
            jwk.addProperty("kty", "EC");
            jwk.addProperty("crv", "P-256");
            jwk.addProperty("x", coordinate(key.getW().getAffineX()));
            jwk.addProperty("y", coordinate(key.getW().getAffineY()));
            return jwk.toString();
        } catch (Exception e) {
            throw new SDKRuntimeException("Could not create the ephemeral key", "EPHEMERAL_KEY", e);
        }
    }

    /** Exactly 32 bytes: drops a sign byte, pads short values with leading zeros. */
    private static String coordinate(BigInteger value) {
        byte[] raw = value.toByteArray(), out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return B64URL.encodeToString(out);
    }

    @Override
    public ProgressDialog getProgressView(Activity activity) {
        if (activity == null) throw new InvalidInputException("Null activity", null);
        progressDialog = new ProgressDialog(activity);
        return progressDialog;
    }

    @Override
    public void doChallenge(Activity activity, ChallengeParameters params, ChallengeStatusReceiver receiver, int timeout) {
        if (activity == null || params == null || receiver == null) throw new InvalidInputException("Null challenge argument", null);
        if (timeout < 5) throw new InvalidInputException("Timeout must be at least 5 minutes", null);
        // This stub checks only the shape of acsSignedContent and that its header has an alg,
        // while an EMV 3DS SDK also verifies the ACS signature.
        if (!isCompactJws(params.getAcsSignedContent())) {
            receiver.protocolError(new ProtocolErrorEvent(sdkTransactionID, new ErrorMessage(params.getAcsTransactionID(),
                    "203", "acsSignedContent is not a valid compact JWS", "acsSignedContent")));
            return;
        }
        ToolbarCustomization toolbar = ui == null ? null : ui.getToolbarCustomization();
        String title = toolbar == null ? null : toolbar.getHeaderText();
        String cancel = toolbar == null ? null : toolbar.getButtonText();
        int theme = ui == null ? 0 : ui.getTheme();
        AlertDialog.Builder builder = theme != 0 ? new AlertDialog.Builder(activity, theme) : new AlertDialog.Builder(activity);
        // The challenge is a local dialog: nothing is exchanged with the ACS, and Submit always
        // reports status Y, where a real SDK reports the status the ACS returns.
        AlertDialog dialog = builder
                .setTitle(title == null || title.isEmpty() ? "Purchase Authentication" : title)
                .setPositiveButton("Submit", (d, w) -> report(() -> receiver.completed(new CompletionEvent(sdkTransactionID, "Y"))))
                .setNegativeButton(cancel == null || cancel.isEmpty() ? "Cancel" : cancel, (d, w) -> report(receiver::cancelled))
                .setCancelable(false)
                .create();
        challengeDialog = dialog;
        timer = () -> {
            dismiss(dialog);
            report(receiver::timedout);
        };
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timer, timeout * 60_000L);
        dialog.show();
    }

    private void report(Runnable outcome) {
        cancelTimer();
        if (reported) return;
        reported = true;
        outcome.run();
    }

    private static boolean isCompactJws(String content) {
        if (content == null) return false;
        String[] parts = content.split("\\.", -1);
        if (parts.length != 3) return false;
        for (String part : parts) {
            if (!part.matches("[A-Za-z0-9_-]+")) return false;
        }
        try {
            String header = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            return JsonParser.parseString(header).getAsJsonObject().has("alg");
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void close() {
        cancelTimer();
        dismiss(progressDialog);
        dismiss(challengeDialog);
    }

    private void cancelTimer() {
        if (timer != null && handler != null) handler.removeCallbacks(timer);
        timer = null;
    }

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
