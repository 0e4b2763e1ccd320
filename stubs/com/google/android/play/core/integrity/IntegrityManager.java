// Stand-in for Google's Play Integrity service (see README).
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Answers with a token that carries the request (nonce, cloud project number, package name) and
 * verdicts that vouch for nothing: the app is not recognized and not licensed. The token is plain
 * URL-safe Base64 of that JSON; it is neither signed nor encrypted.
 */
public final class IntegrityManager {

    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.call(r -> new Thread(r).start(), () -> {
            try {
                Base64.getUrlDecoder().decode(request.nonce);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("nonce is not URL-safe Base64");
            }
            JSONObject requestDetails = new JSONObject()
                .put("requestPackageName", packageName)
                .put("nonce", request.nonce)
                .put("timestampMillis", System.currentTimeMillis());
            JSONObject payload = new JSONObject()
                .put("requestDetails", requestDetails)
                .put("appIntegrity", new JSONObject()
                    .put("appRecognitionVerdict", "UNRECOGNIZED_VERSION")
                    .put("packageName", packageName))
                .put("deviceIntegrity", new JSONObject().put("deviceRecognitionVerdict", new JSONArray()))
                .put("accountDetails", new JSONObject().put("appLicensingVerdict", "UNLICENSED"));
            if (request.cloudProjectNumber != null) {
                payload.put("cloudProjectNumber", request.cloudProjectNumber.longValue());
            }
            byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
            return new IntegrityTokenResponse(Base64.getUrlEncoder().withoutPadding().encodeToString(json));
        });
    }
}
