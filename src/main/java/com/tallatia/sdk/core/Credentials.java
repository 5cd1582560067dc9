/*
 * Holds a partner script ID and a secret key with plain getters and setters; both stay null until
 * set.
 */
package com.tallatia.sdk.core;

public class Credentials {
    public Credentials() {}

    /**
     * Package-private, so code in the same package can skip the accessors.
     */
    String partnerScriptId;
    String secretKey;

    public String getPartnerScriptId() {
        return partnerScriptId;
    }

    public void setPartnerScriptId(String partnerScriptId) {
        this.partnerScriptId = partnerScriptId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
