package com.landevia.lumadock;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the panel session token of each origin, encrypted with an AES-GCM key held in Android
 * Keystore; the ciphertext and its IV live in the app's private preferences.
 */
final class SecureVault {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String ALIAS = "lumadock-session";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private final SharedPreferences preferences;

    SecureVault(Context context) {
        preferences = context.getSharedPreferences("secure_vault", Context.MODE_PRIVATE);
    }

    /** Returns the stored token of an origin, or "" when none is stored. */
    String get(String origin) throws Exception {
        String data = preferences.getString("token:" + origin, null);
        String iv = preferences.getString("iv:" + origin, null);
        if (data == null || iv == null) return "";
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    void put(String origin, String token) throws Exception {
        // The keystore chooses a fresh IV for every encryption; it is stored beside the token.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] data = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // commit, not apply, so a failed write is reported before the caller counts the session as
        // saved.
        if (!preferences.edit()
                .putString("token:" + origin, Base64.encodeToString(data, Base64.NO_WRAP))
                .putString("iv:" + origin, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit()) throw new IOException("The session could not be stored");
    }

    void clear(String origin) {
        // Removes the token and its IV together; apply writes in the background and reports no
        // failure.
        preferences.edit().remove("token:" + origin).remove("iv:" + origin).apply();
    }

    /** The app's one session key, generated inside the keystore the first time it is needed. */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // AndroidKeyStore must be loaded, with no stream or password, before entries can be read.
        store.load(null);
        Key key = store.getKey(ALIAS, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        // A new key replaces whatever was under the alias, so tokens saved under an earlier key no
        // longer decrypt in get.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
