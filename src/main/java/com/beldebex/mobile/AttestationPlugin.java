/*
 * Requests a Google Play Integrity token bound to a caller-supplied nonce and hands it back to the
 * JavaScript side. The only method validates the nonce, builds the token request and then settles
 * the call asynchronously from Play's task listeners. Errors are reported through the call's
 * reject: synchronous setup failures in the catch block, and asynchronous failures in the failure
 * listener.
 */
package com.beldebex.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

@CapacitorPlugin(name = "Attestation")
public class AttestationPlugin extends Plugin {

    @PluginMethod
    public void playIntegrityToken(final PluginCall call) {
        // The nonce string is passed to Play Integrity as-is.
        final String nonceB64 = call.getString("nonce");
        // A null or empty nonce is rejected before any Play services object is created.
        if (nonceB64 == null || nonceB64.isEmpty()) {
            call.reject("missing nonce");
            return;
        }
        // getLong yields null when the option is absent, in which case no cloud project number is
        // set on the request.
        final Long cloudProjectNumber = call.getLong("cloudProjectNumber");
        try {
            IntegrityManager manager = IntegrityManagerFactory.create(getContext());
            IntegrityTokenRequest.Builder req = IntegrityTokenRequest.builder()
                .setNonce(nonceB64);
            if (cloudProjectNumber != null) {
                req.setCloudProjectNumber(cloudProjectNumber);
            }
            // The call stays pending until Play answers, then resolves with the token in the
            // success listener or rejects in the failure listener.
            manager.requestIntegrityToken(req.build())
                .addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                    @Override
                    public void onSuccess(IntegrityTokenResponse response) {
                        JSObject ret = new JSObject();
                        ret.put("token", response.token());
                        call.resolve(ret);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        call.reject("play integrity failed: " + e.getMessage());
                    }
                });
        } catch (Throwable t) {
            // Play Integrity not available on this build/device.
            call.reject("play integrity unavailable: " + t.getMessage());
        }
    }
}
