/*
 * Receives getOnboardingServiceToken's result; the tests expect a 200 answer that isn't JSON to
 * reach onError with code 0.
 */
package com.tallatia.sdk.listeners;

import com.tallatia.sdk.models.OnboardingServiceToken;

/**
 * An error carries the status code and raw response, while a failure carries a Throwable.
 */
public interface OnboardingTokenListener {
    public void onSuccess(OnboardingServiceToken token);
    public void onError(int statusCode, String response);
    public void onFailure(Throwable throwable);
}
