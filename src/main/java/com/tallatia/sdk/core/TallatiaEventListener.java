/*
 * Declares callbacks a host implements to hear of button clicks and of an authorize flow ending as
 * complete, canceled, error or failure.
 */
package com.tallatia.sdk.core;

import com.tallatia.sdk.models.FormDataCollector;

public interface TallatiaEventListener {
    boolean onButtonClicked(FormDataCollector formDataCollector);
    void onAuthorizeComplete(FormDataCollector formDataCollector);
    void onAuthorizeCanceled(FormDataCollector formDataCollector);
    void onAuthorizeError(int statusCode, String message);
    void onAuthorizeFailure(Throwable throwable);
}
