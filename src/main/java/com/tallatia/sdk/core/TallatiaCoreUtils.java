package com.tallatia.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every helper uses "com.tallatia.user_preferences", the same store as TallatiaCoreInfo. "client_id"
 * is the same key as COREINFO_CLIENT_ID, but reads here default to "" where getCoreInfo returns
 * null. clearUserData wipes the installation ID, the API secret and the flags too.
 */
public class TallatiaCoreUtils {
    /**
     * Access the shared preferences used to storage user data.
     */
    public static final SharedPreferences getUserSharedPreferences(final Context context) {
        // Return the 'user_preferences' store:
        return context.getSharedPreferences("com.tallatia.user_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Conveniently return the application ID.
     */
    public static final String getApplicationId(final Context context) {
        // Access the preferences:
        final SharedPreferences prefs = getUserSharedPreferences(context);

        // Return the application ID:
        return prefs.getString("application_id", "");
    }

    /**
     * Conveniently return the client ID.
     */
    public static final String getClientId(final Context context) {
        // Access the preferences:
        final SharedPreferences prefs = getUserSharedPreferences(context);

        // Return the client ID:
        return prefs.getString("client_id", "");
    }

    /**
     * Conveniently set the client ID.
     */
    public static final void setClientId(final Context context, final String clientId) {
        // Access the preferences:
        final SharedPreferences prefs = getUserSharedPreferences(context);

        // Save the client ID (async commit):
        prefs.edit().putString("client_id", clientId).apply();
    }

    /**
     * Conveniently set the application ID.
     */
    public static final void setApplicationId(final Context context, final String applicationId) {
        // Access the preferences:
        final SharedPreferences prefs = getUserSharedPreferences(context);

        // Save the application ID (async commit):
        prefs.edit().putString("application_id", applicationId).apply();
    }

    /**
     * Clear all user preferences.
     */
    public static void clearUserData(final Context context) {
        // Get the collection of user shared preferences to manage:
        final SharedPreferences prefs = getUserSharedPreferences(context);

        // Clear all user preference values (async commit):
        prefs.edit().clear().apply();
    }

    /**
     * Provide a convenient method for checking if the Android OS the application is running on
     * is either Android Marshmallow (6.0) or greater than Android Marshmallow.
     */
    public static boolean isRunningOnMarshmallowOrGreater(final Context context) {
        // Only the running API level is compared, against 23 for Marshmallow.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * provide device timezone offset
     */
    public static String getTimeZone() {
        // The offset is taken at the current instant, so it changes with daylight saving.
        // Locale.US keeps the output format the same whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ",
                Locale.US);
        return sdf.format(new Date());
    }
}
