/*
 * Supplies the AES key and IV that the key store service encrypts with. getSecretKey returns the
 * key stored under a fixed alias, or on first use generates one in the keystore. getIV reads a
 * Base64 IV from private prefs, creating and saving 16 random bytes the first time. Both persist
 * across restarts, so later runs can decrypt what earlier runs encrypted.
 */
package com.zallelix.xcahost.module.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zallelix.xcahost.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The app's key: an AES key (CBC, PKCS7) kept in the device's AndroidKeyStore; its IV is made once
 * and kept in the app's private prefs.
 */
public class AndroidKeyStoreHandler implements XCKeyStoreHandler {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "xcahost_localstorage";
    private static final String PREF_IV = "iv";

    private final SharedPreferences prefs;

    public AndroidKeyStoreHandler(Context context) {
        // A separate private prefs file, named after the package, that holds only the IV.
        prefs = context.getSharedPreferences(context.getPackageName() + ".keystore", Context.MODE_PRIVATE);
    }

    @Override
    public SecretKey getSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // AndroidKeyStore must be loaded before use; it takes no stream or password.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // The key is used through the keystore and takes no password.
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .build());
        return generator.generateKey();
    }

    @Override
    public IvParameterSpec getIV() {
        String iv = prefs.getString(PREF_IV, null);
        if (iv == null) {
            // 16 bytes is the AES block size, as the CBC IV needs.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            // Encoded without line breaks; the MIME decoder below reads it back.
            iv = Base64.encodeToString(bytes, false);
            prefs.edit().putString(PREF_IV, iv).apply();
        }
        return new IvParameterSpec(Base64.decode(iv));
    }
}
