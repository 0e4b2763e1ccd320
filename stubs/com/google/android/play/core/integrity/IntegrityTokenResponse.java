// Stand-in for Google's Play Integrity service (see README).
package com.google.android.play.core.integrity;

public final class IntegrityTokenResponse {

    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
