/*
 * Reads upgrade_behaviour and confirmation_method from a properties file or stream and gives each
 * as an int. Read failures are only logged, so callers always get a number.
 */
package com.CALBEVEL.ble.jardemo;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user key configuration: lines "upgrade_behaviour=N" and "confirmation_method=N". A value
 * that is missing or not a number reads as 0.
 */
public class UserKeyConfiguration {
    private final Properties mProperties = new Properties();

    /**
     * If the file cannot be opened or read, it is logged and the values loaded before stay.
     */
    public void load(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e("UserKeyConfiguration", "cannot read " + path, e);
        }
    }

    public void load(InputStream in) {
        try {
            // A second load adds to, and overrides, keys from an earlier one.
            mProperties.load(in);
        } catch (IOException e) {
            Log.e("UserKeyConfiguration", "cannot read the configuration", e);
        }
    }

    public int getUpgradeBehaviour() {
        return getInt("upgrade_behaviour");
    }

    public int getConfirmationMethod() {
        return getInt("confirmation_method");
    }

    private int getInt(String key) {
        try {
            // Whitespace is trimmed, so "2 " reads as 2.
            return Integer.parseInt(mProperties.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
