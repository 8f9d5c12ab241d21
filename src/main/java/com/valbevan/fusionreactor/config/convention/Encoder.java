package com.valbevan.fusionreactor.config.convention;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes used for passwords and signed links: MD5 hex, and PBKDF2 strings "rounds:salt:hash".
 */
public final class Encoder {

    private static final int ROUNDS = 10000;

    private Encoder() {
    }

    /**
     * @return the lower-case hex MD5 of the UTF-8 bytes of the text
     */
    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes a password with the rounds and salt in info ("rounds:hexsalt").
     *
     * @return info + ":" + the hex PBKDF2-HMAC-SHA1 hash; contains no ','
     */
    public static String generatePBKDF2HashString(String info, String password) throws Exception {
        String[] parts = info.trim().split(":");
        int rounds = Integer.parseInt(parts[0]);
        byte[] salt = unhex(parts[1]);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return rounds + ":" + hex(salt) + ":" + hex(hash);
    }

    /**
     * @return a hash string of the password with a new random salt
     */
    public static String generatePBKDF2HashString(String password) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return generatePBKDF2HashString(ROUNDS + ":" + hex(salt), password);
    }

    /**
     * @return true if the password hashes to the given hash string
     */
    public static boolean matchesPBKDF2Hash(String hash, String password) {
        int cut = hash == null ? -1 : hash.lastIndexOf(':');
        if (cut < 0 || password == null) {
            return false;
        }
        try {
            byte[] expected = hash.getBytes(StandardCharsets.UTF_8);
            byte[] actual = generatePBKDF2HashString(hash.substring(0, cut), password).getBytes(StandardCharsets.UTF_8);
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
