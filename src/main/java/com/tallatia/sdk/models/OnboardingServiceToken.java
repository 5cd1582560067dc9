/*
 * The field has only a getter; it stays null when the answer has no token member.
 */
package com.tallatia.sdk.models;

/**
 * The /service/token answer, read by Gson; token is what later calls send as servicetoken.
 */
public class OnboardingServiceToken {
    private String token;

    public String getToken() {
        return token;
    }
}
