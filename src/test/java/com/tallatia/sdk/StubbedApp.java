/*
 * Before each test this class starts a fresh PartnerServiceStub and writes fresh manifest
 * meta-data, and after the test it stops the stub. Subclasses use context, stub and the three
 * constants. A test can call setMetaData before initCoreInfo to swap the meta-data.
 */
package com.tallatia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.tallatia.sdk.core.TallatiaConstants;
import com.tallatia.stub.PartnerServiceStub;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app under Robolectric whose manifest names one partner script, with the library's endpoints
 * pointed at a PartnerServiceStub that knows that script.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedApp {
    protected static final String SCRIPT_ID = "script-1";
    protected static final String SECRET_KEY = "secret-1";
    protected static final String USER_ID = "user-1";

    protected PartnerServiceStub stub;
    protected Context context;

    @Before
    public void startApp() throws Exception {
        // A new stub for each test, so tokens and sessions issued in one test are unknown in the
        // next.
        stub = new PartnerServiceStub(Map.of(SCRIPT_ID, SECRET_KEY));
        // Both endpoints are static and shared, so setting them here undoes a test that pointed
        // them elsewhere.
        TallatiaConstants.UNIVERSAL_DATA_ENDPOINT = stub.url();
        TallatiaConstants.AUTHORIZE_DATA_ENDPOINT = stub.url();
        context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // initCoreInfo reads these keys into COREINFO_PARTNER_SCRIPT_ID, COREINFO_API_SECRET and
        // COREINFO_USER_ID, as TallatiaCoreInfoTest checks.
        metaData.putString("partnerScriptId", SCRIPT_ID);
        metaData.putString("partnerApiSecret", SECRET_KEY);
        metaData.putString("userId", USER_ID);
        setMetaData(metaData);
    }

    /**
     * Replaces the app's meta-data in Robolectric's package manager; passing null leaves the app
     * with none.
     */
    protected void setMetaData(Bundle metaData) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @After
    public void stopStub() {
        stub.stop();
    }
}
