// Stand-in for Google's Play Integrity service (see README).
package com.google.android.play.core.integrity;

public final class IntegrityTokenRequest {

    String nonce;
    Long cloudProjectNumber;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final IntegrityTokenRequest request = new IntegrityTokenRequest();

        public Builder setNonce(String nonce) {
            request.nonce = nonce;
            return this;
        }

        public Builder setCloudProjectNumber(long cloudProjectNumber) {
            request.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        /**
         * The builder's own object is returned, so later setter calls alter requests already
         * built; the library's requests are immutable.
         */
        public IntegrityTokenRequest build() {
            return request;
        }
    }
}
