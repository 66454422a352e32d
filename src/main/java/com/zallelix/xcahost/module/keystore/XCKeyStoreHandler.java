package com.zallelix.xcahost.module.keystore;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Gives XCKeyStoreServiceHandler the key and IV it encrypts with.
 */
public interface XCKeyStoreHandler {
    /**
     * Throws when the key store can't be read or the key can't be made.
     */
    SecretKey getSecretKey() throws Exception;

    IvParameterSpec getIV();
}
