package com.tallatia.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;
import java.util.UUID;

/**
 * Reads and writes SDK identifiers and flags in the store from TallatiaCoreUtils, keyed by the
 * COREINFO_ constants.
 */
public class TallatiaCoreInfo {
    /**
     * The log identifier.
     */
    public static final String TAG = TallatiaCoreInfo.class.getName();


    /**
     * Store the unique device ID for this device.
     */
    public static final String COREINFO_DEVICE_ID = "device_id";

    /**
     * Store the Partner Script ID for this client.
     */
    public static final String COREINFO_PARTNER_SCRIPT_ID = "partner_script_id";

    /**
     * Store the API Secret for this client.
     */
    public static final String COREINFO_API_SECRET = "api_secret";

    /**
     * Store a custom Client ID.
     */
    public static final String COREINFO_CLIENT_ID = "client_id";

    /**
     * Store the unique Installation ID for this application installation.
     */
    public static final String COREINFO_INSTALLATION_ID = "installation_id";

    /**
     * Store a user ID associated with the application.
     */
    public static final String COREINFO_USER_ID = "user_id";


    /**
     * Initialize the core info used by the SDK.
     */
    public static void initCoreInfo(final Context context) {
        // With no prefix, no client ID is ever generated.
        initCoreInfo(context, null);
    }
    public static void initCoreInfo(final Context context, final String clientid_prefix) {
        /*
         * Installation Identifier
         *
         * Check for an existing installation ID, generate and save one if missing.
         */
        String installation_id = getCoreInfo(context, COREINFO_INSTALLATION_ID);
        // An empty stored value counts as missing and is replaced. The ID then persists until the
        // store is cleared.
        if (installation_id == null || installation_id.isEmpty()) {
            // Generate an installation ID, then save it to self:
            installation_id = UUID.randomUUID().toString();
            setCoreInfo(context, COREINFO_INSTALLATION_ID, installation_id);
        }
        Log.i(TAG, "Installation ID: " + installation_id);

        /**
         * Client Identifier
         *
         * Check for and existing client ID, if found then use as is (not our responsibility).
         */
        String client_id = getCoreInfo(context, COREINFO_CLIENT_ID);
        // A client ID is generated only when a prefix is given and nothing is stored. An existing
        // value, even an empty one, is kept and only logged.
        if (clientid_prefix != null) {
            if (client_id == null) {
                // Generate a client ID using the given prefix, then save it to shared preferences.
                client_id = generateClientId(clientid_prefix, 7);
                setCoreInfo(context, COREINFO_CLIENT_ID, client_id);
            } else {
                Log.e(TAG, "initCoreInfo()" + " Client ID already has a value: " + client_id);
            }
        }
        Log.i(TAG, "Client ID: " + client_id);

        /**
         * Meta data for initializing Partner Script ID and API secret. Only store these values one time,
         * allowing them to be changed later via set/getCoreInfo if necessary.
         */
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; the next getString then throws the
            // NullPointerException caught below.
            Bundle bundle = ai.metaData;
            // Load UserId, Partner Script ID, and API secret from manifest meta-data:
            final String userId = bundle.getString("userId");
            final String partnerScriptId = bundle.getString("partnerScriptId");
            final String apiSecret = bundle.getString("partnerApiSecret");

            // Save the user ID, Partner Script ID and API secret if not already stored:
            if (getCoreInfo(context, COREINFO_USER_ID) == null && userId != null) {
                setCoreInfo(context, COREINFO_USER_ID, userId);
            }
            if (getCoreInfo(context, COREINFO_PARTNER_SCRIPT_ID) == null && partnerScriptId != null) {
                setCoreInfo(context, COREINFO_PARTNER_SCRIPT_ID, partnerScriptId);
            }
            if (getCoreInfo(context, COREINFO_API_SECRET) == null && apiSecret != null) {
                setCoreInfo(context, COREINFO_API_SECRET, apiSecret);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Packager Manager failed to load meta-data, log the error:
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }

    /**
     * Store a value for the given core data point.
     */
    public static void setCoreInfo(final Context context, final String dataType, final String value) {
        // Access Shared Preferences Editor:
        SharedPreferences prefs = TallatiaCoreUtils.getUserSharedPreferences(context);
        // A null value removes the key. apply() makes the value visible to getCoreInfo at once but
        // writes to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();

        // Set the data value:
        editor.putString(dataType, value);

        // Save the value:
        editor.apply();
    }

    /**
     * Retrieve the value for the given core data point.
     */
    public static String getCoreInfo(final Context context, final String dataType) {
        // Access Shared Preferences:
        SharedPreferences prefs = TallatiaCoreUtils.getUserSharedPreferences(context);

        // Retrieve and return the data value from the stored preferences:
        return prefs.getString(dataType, null);
    }

    /**
     * Character set and random number tool for generating client IDs (off by default).
     */
    private static final String CHARACTER_SET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static Random rnd = new Random();

    /**
     * Method that generates a Client ID using the prefix followed by a random string of
     * at least 7 characters.
     */
    public static String generateClientId(final String prefix, final int length) {
        // Check that length is valid, adjust if necessary:
        final int clid_len = (length >= 7) ? length : 7;

        // Start with the prefix:
        final StringBuilder sb = new StringBuilder();
        // A length below 7 is raised to 7, and a null prefix appends the text "null".
        sb.append(prefix);

        // Append random characters:
        for (int i = 0; i < clid_len; i++) {
            // Each character is one of 62, so 7 characters give 62^7, about 3.5 trillion,
            // combinations; repeats remain possible.
            sb.append(CHARACTER_SET.charAt(rnd.nextInt(CHARACTER_SET.length())));
        }

        return sb.toString();
    }


    /**
     * For Tallatia SDK2 scripted workflows
     */
    public static boolean isAuthorizeComplete(final Context context) {
        // Access Shared Preferences:
        SharedPreferences prefs = TallatiaCoreUtils.getUserSharedPreferences(context);

        // Retrieve and return the data value from the stored preferences:
        return prefs.getBoolean("isAuthorizeComplete", false);
    }

    /**
     * Nothing here resets this flag to false; clearUserData removes it along with the rest of the
     * store.
     */
    public static void setAuthorizeComplete(final Context context) {
        // Access Shared Preferences Editor:
        SharedPreferences prefs = TallatiaCoreUtils.getUserSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Set the data value:
        editor.putBoolean("isAuthorizeComplete", true);

        // Save the value:
        editor.apply();
    }

    /**
     * This returns false until setSentinelSubmitted runs, and again after the store is cleared.
     */
    public static boolean isSentinelSubmitted(final Context context) {
        // Access Shared Preferences:
        SharedPreferences prefs = TallatiaCoreUtils.getUserSharedPreferences(context);
        // Retrieve and return the data value from the stored preferences:
        return prefs.getBoolean("isSentinelSubmitted", false);
    }

    public static void setSentinelSubmitted(final Context context) {
        // Access Shared Preferences Editor:
        SharedPreferences prefs = TallatiaCoreUtils.getUserSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Set the data value:
        editor.putBoolean("isSentinelSubmitted", true);

        // Save the value:
        editor.apply();
    }
}
