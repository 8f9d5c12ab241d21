/*
 * Encrypts and decrypts configuration values with DES in ECB mode with PKCS5 padding under one key
 * fixed in the class, carrying the ciphertext as Base64 text. enc and dec are inverses, so
 * dec(enc(s)) gives s back for any string s.
 */
package com.valbevan.fusionreactor.toolkit.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible DES encryption (Base64 text) of the secrets kept in the configuration.
 */
public final class Des {

    /**
     * Built once when the class loads; DES takes an 8-byte key, which the eight ASCII characters
     * supply.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("vB#fRcf8".getBytes(StandardCharsets.US_ASCII), "DES");

    private Des() {
    }

    public static String enc(String plain) {
        try {
            // A fresh Cipher on each call, since a Cipher holds state and cannot be shared between
            // threads.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalArgumentException if the text is not a value made by enc
     */
    public static String dec(String encoded) {
        try {
            // trim allows whitespace around the value; Base64 that is not valid throws
            // IllegalArgumentException from the decoder, and a wrong length or bad padding throws
            // here and becomes the same exception type.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encoded.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an encrypted value", e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
