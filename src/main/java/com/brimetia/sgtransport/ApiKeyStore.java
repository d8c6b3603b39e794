package com.brimetia.sgtransport;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the service keys from the plain settings file assets/apikeys.properties that ships with the
 * app.
 */
class ApiKeyStore {
    private final Properties keys = new Properties();

    ApiKeyStore(Context context) {
        // A missing or unreadable file only prints the trace and leaves the store empty, so every
        // getKey answers null.
        try (InputStream in = context.getAssets().open("apikeys.properties")) {
            keys.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The key stored under this name, or null when there is none.
     */
    String getKey(String name) {
        return keys.getProperty(name);
    }
}
