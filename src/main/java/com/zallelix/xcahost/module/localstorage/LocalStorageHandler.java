/*
 * Stores string values in a private SharedPreferences file named after the package plus
 * ".localstorage", and can encrypt them through the shared XCKeyStoreServiceHandler. Encrypted
 * values live under the key with the suffix "___[enc]" and plain values under the bare key, so
 * both forms can exist side by side.
 */
package com.zallelix.xcahost.module.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;

public class LocalStorageHandler {

    private static LocalStorageHandler instance;

    private final SharedPreferences sharedPref;
    private boolean enableEncryption = false;


    private LocalStorageHandler(@NonNull Context context) {
        sharedPref = context.getSharedPreferences(context.getPackageName() + ".localstorage", Context.MODE_PRIVATE);
    }

    public static LocalStorageHandler init(@NonNull Context context) {
        instance = new LocalStorageHandler(context);
        return instance;
    }

    public static LocalStorageHandler getInstance() {
        if (instance == null)
            throw new NullPointerException("LocalStorageHandler did not initialized");
        return instance;
    }

    public void setEnableEncryption(boolean enable) {
        enableEncryption = enable;
    }

    public String readKey(String key) {
        String result = sharedPref.getString(key + "___[enc]", null);
        String result_raw = sharedPref.getString(key, null);
        // With encryption on, the encrypted entry takes priority. If it fails to decrypt, the
        // plain value under the bare key is returned instead, and that value may be null.
        if (!enableEncryption) return result_raw;
        else if (result == null && result_raw == null) return null;
        else if (result == null) return result_raw;
        try {
            result_raw = XCKeyStoreServiceHandler.getInstance().decryptText(result);
        } catch (Exception ignore) {
        }
        return result_raw;
    }

    public boolean setKey(String key, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (enableEncryption) {
            // Null or empty values skip the cipher. putString with null removes the entry, and the
            // plain key is removed in either case.
            if (value == null || value.length() == 0) editor.putString(key + "___[enc]", value).remove(key);
            else {
                try {
                    String result = XCKeyStoreServiceHandler.getInstance().encryptText(value);
                    editor.putString(key + "___[enc]", result);
                } catch (Exception ex) {
                    // If encryption throws, the value falls back to plain storage, and the
                    // encrypted entry is removed so that readKey does not prefer a stale value.
                    editor.putString(key, value).remove(key + "___[enc]");
                }
            }
        } else editor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

}
