/*
 * Reads settings.properties from the app assets once, in the private constructor that the first
 * getInstance runs, and answers each setting by key from the resulting Properties. A read failure
 * is logged and leaves the properties empty, so every getter then returns null rather than
 * throwing.
 */
package com.kr4.ticketsauce.store;

import android.util.Log;

import com.kr4.ticketsauce.TSAApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings, read once from the settings.properties asset: api_url, base_url, client_id,
 * client_secret and env. A missing key reads as null.
 */
public class TSASettings {

    public static final String TAG = "TSASettings";
    private static final String SETTINGS_FILE = "settings.properties";

    private static TSASettings instance;

    private final Properties properties = new Properties();

    /**
     * Needs TSAApplication's context to be set, so the first getInstance must come after
     * Application.onCreate.
     */
    private TSASettings() {
        try (InputStream in = TSAApplication.getContext().getAssets().open(SETTINGS_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            // Not rethrown: the instance is still created and cached, so the file is not read
            // again in this process.
            Log.e(TAG, "Unable to read " + SETTINGS_FILE + ": " + e);
        }
    }

    public static TSASettings getInstance() {
        if (instance == null) {
            instance = new TSASettings();
        }

        return instance;
    }

    public String getApiUrl() {
        return properties.getProperty("api_url");
    }

    public String getBaseUrl() {
        return properties.getProperty("base_url");
    }

    public String getClientId() {
        return properties.getProperty("client_id");
    }

    public String getSecret() {
        return properties.getProperty("client_secret");
    }

    public String getEnv() {
        return properties.getProperty("env");
    }
}
