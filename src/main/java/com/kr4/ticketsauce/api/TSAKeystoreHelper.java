/*
 * Keeps three strings (a username, an access token and a password) in an
 * EncryptedSharedPreferences file, with preference keys encrypted by AES256-SIV and values by
 * AES256-GCM under a MasterKey. Every public getter and setter reopens that file through
 * getEncryptedSharedPreferences, which gets the key from getKey, so no preferences object is kept
 * between calls. If opening fails, the exception is caught and logged under TAG. Setters then
 * store nothing, and getters return null, just as they do for an entry that was never set.
 */
package com.kr4.ticketsauce.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class TSAKeystoreHelper {
    private final static String TAG = "ENCRYPTION";
    private final static String SHARED_PREFS_NAME = "TSASharedPreferences";
    /**
     * Entry names inside the encrypted file; with AES256_SIV they are stored encrypted, but
     * deterministically, so the same name always finds the same entry.
     */
    private final static String USER_KEY = "TSAUser";
    private final static String ACCESS_TOKEN_KEY = "TSAAccessToken";
    private final static String PASSWORD_KEY = "TSAPass";

    /**
     * Needed both to open the preferences file and to build the master key.
     */
    private Context context;

    public TSAKeystoreHelper(Context context) {
        this.context = context;
    }

    public void setUsername(String username) {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(USER_KEY, username);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getter called right after sees the new value.
            editor.apply();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get shared preferences: " + ex);
        }
    }

    public String getUsername() {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
            return sharedPreferences.getString(USER_KEY, null);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get shared preferences: " + ex);
            // Callers cannot tell a failed read from an absent value; both give null.
            return null;
        }
    }

    public void setAccessToken(String accessToken) {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(ACCESS_TOKEN_KEY, accessToken);
            editor.apply();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get shared preferences: " + ex);
        }
    }

    public String getAccessToken() {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
            return sharedPreferences.getString(ACCESS_TOKEN_KEY, null);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get shared preferences: " + ex);
            return null;
        }
    }

    public void setPassword(String password) {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PASSWORD_KEY, password);
            editor.apply();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get shared preferences: " + ex);
        }
    }

    public String getPassword() {
        try {
            SharedPreferences sharedPreferences = getEncryptedSharedPreferences(context);
            return sharedPreferences.getString(PASSWORD_KEY, null);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get shared preferences: " + ex);
            return null;
        }
    }

    private SharedPreferences getEncryptedSharedPreferences(Context context) throws GeneralSecurityException, IOException {
        // The file name, key and both schemes must stay the same from call to call, or values
        // written earlier can no longer be decrypted.
        return EncryptedSharedPreferences.create(
            context,
            SHARED_PREFS_NAME,
            getKey(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * Built again on every access; with no custom alias the builder uses the library's default
     * alias, so each call resolves to the same stored key.
     */
    private MasterKey getKey() throws GeneralSecurityException, IOException {
        return new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
    }
}
