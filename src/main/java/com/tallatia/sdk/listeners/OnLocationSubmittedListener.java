/*
 * Callback for a location submission: onSuccess receives the reply as a JSONObject, while onError
 * carries nothing.
 */
package com.tallatia.sdk.listeners;

import org.json.JSONObject;

public interface OnLocationSubmittedListener {
    public void onSuccess(JSONObject response);
    public void onError();
}
