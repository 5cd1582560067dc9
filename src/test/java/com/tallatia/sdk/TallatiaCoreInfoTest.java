/*
 * Checks the stored IDs, meta-data and flags on the fresh Robolectric app that StubbedApp
 * provides, reading values back through getCoreInfo. The tests expect initCoreInfo to fill a value
 * only when it is missing, and clearUserData to undo what the other calls set.
 */
package com.tallatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallatia.sdk.core.TallatiaCoreInfo;
import com.tallatia.sdk.core.TallatiaCoreUtils;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class TallatiaCoreInfoTest extends StubbedApp {
    /**
     * Reads one stored value; a key never set, or one that was removed, gives null.
     */
    private String stored(String key) {
        return TallatiaCoreInfo.getCoreInfo(context, key);
    }

    @Test
    public void initCoreInfoStoresIdsAndMetaDataOnce() {
        TallatiaCoreInfo.initCoreInfo(context);
        String installationId = stored(TallatiaCoreInfo.COREINFO_INSTALLATION_ID);
        // A generated installation ID is 36 characters long.
        assertEquals(36, installationId.length());
        // Without a prefix argument, no client ID is generated.
        assertNull(stored(TallatiaCoreInfo.COREINFO_CLIENT_ID));
        assertEquals(SCRIPT_ID, stored(TallatiaCoreInfo.COREINFO_PARTNER_SCRIPT_ID));
        assertEquals(SECRET_KEY, stored(TallatiaCoreInfo.COREINFO_API_SECRET));
        assertEquals(USER_ID, stored(TallatiaCoreInfo.COREINFO_USER_ID));

        // Shows that the next initCoreInfo doesn't reload the meta-data over a stored value.
        TallatiaCoreInfo.setCoreInfo(context, TallatiaCoreInfo.COREINFO_PARTNER_SCRIPT_ID, "changed-later");
        TallatiaCoreInfo.initCoreInfo(context, "app-");
        // The first call with a prefix creates the client ID as the prefix plus seven letters or
        // digits, and it keeps the installation ID.
        String clientId = stored(TallatiaCoreInfo.COREINFO_CLIENT_ID);
        assertTrue(clientId.matches("app-[0-9a-zA-Z]{7}"));
        assertEquals(installationId, stored(TallatiaCoreInfo.COREINFO_INSTALLATION_ID));
        assertEquals("changed-later", stored(TallatiaCoreInfo.COREINFO_PARTNER_SCRIPT_ID));

        // A later, different prefix leaves the existing client ID in place.
        TallatiaCoreInfo.initCoreInfo(context, "other-");
        assertEquals(clientId, stored(TallatiaCoreInfo.COREINFO_CLIENT_ID));
    }

    @Test
    public void initCoreInfoWithoutMetaDataLogsAndGoesOn() {
        // With no meta-data at all, initCoreInfo logs under TallatiaCoreInfo.TAG and still
        // generates both IDs.
        setMetaData(null);
        TallatiaCoreInfo.initCoreInfo(context, "app-");
        assertEquals(36, stored(TallatiaCoreInfo.COREINFO_INSTALLATION_ID).length());
        assertTrue(stored(TallatiaCoreInfo.COREINFO_CLIENT_ID).startsWith("app-"));
        assertNull(stored(TallatiaCoreInfo.COREINFO_PARTNER_SCRIPT_ID));
        assertTrue(ShadowLog.getLogsForTag(TallatiaCoreInfo.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Failed to load meta-data")));
    }

    @Test
    public void setCoreInfoStoresAndNullRemoves() {
        TallatiaCoreInfo.setCoreInfo(context, TallatiaCoreInfo.COREINFO_DEVICE_ID, "device-1");
        assertEquals("device-1", stored(TallatiaCoreInfo.COREINFO_DEVICE_ID));
        // Passing null removes the key instead of storing a value.
        TallatiaCoreInfo.setCoreInfo(context, TallatiaCoreInfo.COREINFO_DEVICE_ID, null);
        assertNull(stored(TallatiaCoreInfo.COREINFO_DEVICE_ID));
    }

    @Test
    public void generateClientIdTakesAtLeastSevenCharactersAfterThePrefix() {
        // A requested length of 3 still gives seven characters, while 12 gives 12.
        assertTrue(TallatiaCoreInfo.generateClientId("p-", 3).matches("p-[0-9a-zA-Z]{7}"));
        assertTrue(TallatiaCoreInfo.generateClientId("p-", 12).matches("p-[0-9a-zA-Z]{12}"));
    }

    @Test
    public void flagsAreSetOnce() {
        // Both flags start false and are independent: setting one leaves the other as it was.
        assertFalse(TallatiaCoreInfo.isAuthorizeComplete(context));
        assertFalse(TallatiaCoreInfo.isSentinelSubmitted(context));
        TallatiaCoreInfo.setAuthorizeComplete(context);
        assertTrue(TallatiaCoreInfo.isAuthorizeComplete(context));
        assertFalse(TallatiaCoreInfo.isSentinelSubmitted(context));
        TallatiaCoreInfo.setSentinelSubmitted(context);
        assertTrue(TallatiaCoreInfo.isSentinelSubmitted(context));
    }

    @Test
    public void applicationAndClientIdsAreClearedWithTheFlags() {
        // getClientId gives "" when no client ID is set, whereas getCoreInfo gives null.
        assertEquals("", TallatiaCoreUtils.getClientId(context));
        TallatiaCoreUtils.setApplicationId(context, "app-1");
        TallatiaCoreUtils.setClientId(context, "client-1");
        // setClientId writes the value that COREINFO_CLIENT_ID reads, and a later initCoreInfo
        // keeps it.
        TallatiaCoreInfo.initCoreInfo(context);
        TallatiaCoreInfo.setAuthorizeComplete(context);
        TallatiaCoreInfo.setSentinelSubmitted(context);
        assertEquals("app-1", TallatiaCoreUtils.getApplicationId(context));
        assertEquals("client-1", stored(TallatiaCoreInfo.COREINFO_CLIENT_ID));

        // Expected to reset the application and client IDs to "", remove the installation ID and
        // turn both flags off.
        TallatiaCoreUtils.clearUserData(context);
        assertEquals("", TallatiaCoreUtils.getApplicationId(context));
        assertEquals("", TallatiaCoreUtils.getClientId(context));
        assertNull(stored(TallatiaCoreInfo.COREINFO_INSTALLATION_ID));
        assertFalse(TallatiaCoreInfo.isAuthorizeComplete(context));
        assertFalse(TallatiaCoreInfo.isSentinelSubmitted(context));
    }

    @Test
    public void timeZoneIsTheDeviceOffsetAndSdk35IsMarshmallowOrGreater() {
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            // The default time zone is JVM-wide, so finally restores it for the tests that follow.
            // Kolkata is five and a half hours ahead, and the pattern accepts GMT+05:30, +05:30 or
            // +0530.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertTrue(TallatiaCoreUtils.getTimeZone().matches("(GMT)?\\+05:?30"));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
        // Expected true at the Android SDK level Robolectric runs this test under.
        assertTrue(TallatiaCoreUtils.isRunningOnMarshmallowOrGreater(context));
    }
}
