/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV taken
 * from an XCKeyStoreHandler that must be attached before the first encryption or decryption. init
 * creates the single shared instance and getInstance returns it. The key material is loaded lazily
 * on first use and cached in fields. Ciphertext is passed around as Base64 text.
 */
package com.zallelix.xcahost.module.keystore;

import android.app.Activity;
import android.util.Base64;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class XCKeyStoreServiceHandler implements Module {

    private WeakReference<ModuleCallback> callback;
    private XCKeyStoreHandler handler;
    private SecretKey secretKey;
    private IvParameterSpec ivParams;

    private XCKeyStoreServiceHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    private static XCKeyStoreServiceHandler instance;

    public static XCKeyStoreServiceHandler getInstance() {
        if (instance == null)
            throw new NullPointerException("XCKeyStoreServiceHandler did not initialized yet");
        return instance;
    }

    /**
     * Each call replaces the shared instance, which drops any key and IV cached by the previous
     * one.
     */
    public static XCKeyStoreServiceHandler init(ModuleCallback callback) {
        return instance = new XCKeyStoreServiceHandler(callback);
    }

    public void setXCKeyStoreHandler(XCKeyStoreHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callHostFunc(Activity activity, String funcName, String jsonString, int callback) throws Exception {
        // Looks up a method declared on this class by name with an (Activity, String, int)
        // signature and invokes it. An unknown name throws NoSuchMethodException, and an exception
        // thrown inside the target arrives wrapped in InvocationTargetException.
        getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class).invoke(this, activity, jsonString, callback);
    }

    public String encryptText(String text) throws Exception {
        // The key and IV are fetched only once. A handler set afterwards is not consulted again,
        // and every later call reuses the same IV.
        if (secretKey == null) loadSecretKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
        byte[] enc_byte = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(enc_byte, Base64.DEFAULT);
    }

    public String decryptText(String enc_text) throws Exception {
        if (secretKey == null) loadSecretKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
        byte[] dec_byte = cipher.doFinal(Base64.decode(enc_text, Base64.DEFAULT));
        return new String(dec_byte, "UTF-8");
    }

    private void loadSecretKey() throws Exception {
        if (handler == null) throw new NullPointerException("XCKeyStoreHandler is null");
        secretKey = handler.getSecretKey();
        ivParams = handler.getIV();
    }

}
