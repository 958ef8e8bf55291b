/*
 * Wraps javax.crypto with keys from the AndroidKeyStore provider. generateKey creates an AES-GCM
 * key under an alias. encryptGcm lets the cipher choose the IV and keeps it in a field, and
 * decryptGcm needs that IV passed back. decryptAes is separate and static: it uses AES/CBC with
 * the key and IV given as strings.
 */
package com.evbelor.util;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with keys kept in the Android Keystore, and the legacy AES decryption of data stored
 * with a fixed key and IV.
 */
public class KeyStoreCrypto {

    private static final String PROVIDER = "AndroidKeyStore";
    /**
     * Holds the IV of the latest encryptGcm call only, so read it with getIv before the next
     * encryption on the same instance.
     */
    private byte[] iv;

    public boolean hasAlias(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            // The AndroidKeyStore must be loaded with null before it can be queried.
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            // no keystore here: the caller then tries to generate the key
            return false;
        }
    }

    public void generateKey(String alias) throws Exception {
        // Keystore AES keys built with KeyGenParameterSpec need API 23; older devices get an
        // exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new GeneralSecurityException("AES keys in the keystore need API 23");
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        generator.generateKey();
    }

    private Key getKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        Key key = keyStore.getKey(alias, null);
        if (key == null) {
            throw new GeneralSecurityException("no key " + alias);
        }
        return key;
    }

    /**
     * Encrypts with a new random IV, which getIv() then returns.
     */
    public byte[] encryptGcm(String alias, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one on each call.
        cipher.init(Cipher.ENCRYPT_MODE, getKey(alias));
        byte[] result = cipher.doFinal(plain);
        iv = cipher.getIV();
        return result;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] decryptGcm(String alias, byte[] data, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits; iv must be the one getIv returned when this data was
        // encrypted.
        cipher.init(Cipher.DECRYPT_MODE, getKey(alias), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    /**
     * AES/CBC with the given key and IV strings; null if the data does not decrypt.
     */
    public static byte[] decryptAes(String key, String initVector, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key string's UTF-8 bytes must be 16, 24 or 32 long and the IV's 16. Any other
            // size, a wrong key or bad padding makes init or doFinal throw, and the method returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
