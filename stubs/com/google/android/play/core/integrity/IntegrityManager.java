// Stand-in for Google's Play Integrity service (see README).
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Its token, unsigned Base64 JSON, carries the request and vouches for nothing. */
public final class IntegrityManager {

    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.call(r -> new Thread(r).start(), () -> {
            try {
                // Only decoding is checked; Play Integrity also enforces limits on the nonce's
                // length.
                Base64.getUrlDecoder().decode(request.nonce);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("nonce is not URL-safe Base64");
            }
            // The verdicts are fixed for every request; the real service derives them for each app
            // and device.
            JSONObject payload = new JSONObject()
                .put("requestDetails", new JSONObject().put("requestPackageName", packageName).put("nonce", request.nonce))
                .put("appIntegrity", new JSONObject().put("appRecognitionVerdict", "UNRECOGNIZED_VERSION"))
                .put("accountDetails", new JSONObject().put("appLicensingVerdict", "UNLICENSED"))
                .putOpt("cloudProjectNumber", request.cloudProjectNumber);
            byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
            return new IntegrityTokenResponse(Base64.getUrlEncoder().withoutPadding().encodeToString(json));
        });
    }
}
