package com.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the licensing library's obfuscator: AES-GCM with a key derived from the salt, the
 * application id and the device id, so a value made on another device, or junk, does not decrypt.
 */
public class Obfuscator {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec mKey;

    public Obfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            mKey = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no key", e);
        }
    }

    public String obfuscate(String original) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("obfuscate", e);
        }
    }

    /** Throws when the value was not made by an obfuscator with the same key. */
    public String unobfuscate(String obfuscated) {
        try {
            byte[] in = Base64.getDecoder().decode(obfuscated);
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Fails with IllegalArgumentException, where the library throws its checked
            // ValidationException.
            throw new IllegalArgumentException("not valid here", e);
        }
    }
}
