/*
 * Keeps one sign-in record for sharing, encrypted with an AES-GCM key held in the Android Keystore
 * and stored as a single SharedPreferences string. save() creates the key on first use, serialises
 * the fields to JSON, encrypts it and stores the Base64 IV and ciphertext joined by a dot. load()
 * reverses this and rejects records that lack a required field. Every entry point synchronizes on
 * the class, so saves, loads and clears never interleave.
 */
package com.synedex.adjutant;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class ShareSessionStore {
    static final class Record {
        final String token;
        final String scopeId;
        final String workspaceName;
        /**
         * A UTC timestamp that save() always sets itself; callers cannot supply it.
         */
        final String savedAt;
        // Nullable.
        final String userId;

        /**
         * The four-argument form leaves userId null.
         */
        Record(String token, String scopeId, String workspaceName, String savedAt) {
            this(token, scopeId, workspaceName, savedAt, null);
        }

        Record(String token, String scopeId, String workspaceName, String savedAt, String userId) {
            this.token = token;
            this.scopeId = scopeId;
            this.workspaceName = workspaceName;
            this.savedAt = savedAt;
            this.userId = userId;
        }
    }

    /**
     * Changing this file name or the VALUE key makes load() find nothing and return null for
     * sessions saved before.
     */
    private static final String PREFS = "opitor-share-session-v1";
    private static final String VALUE = "encrypted";
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * If this alias changes, key() finds no key and every load of existing data throws "Share key
     * unavailable".
     */
    private static final String ALIAS = "com.synedex.adjutant.share-session";
    /**
     * The 128-bit tag length must be passed on decrypt along with the stored IV, because the
     * ciphertext does not record it.
     */
    private static final int GCM_TAG_BITS = 128;

    private ShareSessionStore() {}

    /**
     * A userId over 200 characters is dropped, and language and theme are kept only for the listed
     * values. A null token, scope or workspace name is not checked here, and load() later rejects
     * such a record.
     */
    static synchronized void save(Context context, String token, String scopeId,
            String workspaceName, String userId, String mirrorLanguage, String mirrorTheme) throws Exception {
        ensureKey();
        JSONObject plain = new JSONObject();
        plain.put("token", token);
        plain.put("scopeId", scopeId);
        plain.put("workspaceName", workspaceName);
        plain.put("savedAt", isoNow());
        if (userId != null && userId.length() <= 200) plain.put("userId", userId);
        if ("en".equals(mirrorLanguage) || "zh".equals(mirrorLanguage) || "th".equals(mirrorLanguage)) {
            plain.put("language", mirrorLanguage);
        }
        if ("light".equals(mirrorTheme) || "dark".equals(mirrorTheme) || "system".equals(mirrorTheme)) {
            plain.put("theme", mirrorTheme);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied because the key requires randomized encryption; the cipher picks a
        // fresh one, which getIV() reads back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] ciphertext = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        // commit() rather than apply() makes a failed write surface at once as an IOException.
        if (!prefs(context).edit().putString(VALUE, encoded).commit()) {
            throw new IOException("Unable to persist share session");
        }
    }

    static synchronized Record load(Context context) throws Exception {
        String encoded = prefs(context).getString(VALUE, null);
        // Nothing stored returns null, while a corrupt or undecryptable value throws.
        if (encoded == null || encoded.isEmpty()) return null;
        // The -1 limit keeps empty parts, so the count reflects every dot; "a.b.c" yields three
        // parts and is rejected.
        String[] parts = encoded.split("\\.", -1);
        if (parts.length != 2) throw new IllegalArgumentException("Malformed share session");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                GCM_TAG_BITS, Base64.decode(parts[0], Base64.DEFAULT)));
        // doFinal checks the GCM tag, so altered data or a different key throws instead of
        // returning bytes.
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT));
        JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        String token = object.optString("token", "");
        String scopeId = object.optString("scopeId", "");
        // The name is trimmed, so a whitespace-only name counts as missing.
        String workspaceName = object.optString("workspaceName", "").trim();
        String savedAt = object.optString("savedAt", "");
        if (token.isEmpty() || scopeId.isEmpty() || workspaceName.isEmpty() || savedAt.isEmpty()) {
            throw new IllegalArgumentException("Invalid share session");
        }
        // Language and theme are stored but not returned; optString with a null default yields
        // null when no userId was saved.
        return new Record(token, scopeId, workspaceName, savedAt, object.optString("userId", null));
    }

    static synchronized void clear(Context context) {
        // Only the stored value is removed; the Keystore key remains for the next save, and the
        // commit result is ignored.
        prefs(context).edit().remove(VALUE).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String isoNow() {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state between
        // uses.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        Key key = keyStore.getKey(ALIAS, null);
        // Before any save() the alias is absent, getKey returns null and this check throws.
        if (!(key instanceof SecretKey)) throw new KeyStoreException("Share key unavailable");
        return (SecretKey) key;
    }

    private static void ensureKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        // An existing key is kept so records saved earlier stay decryptable.
        if (keyStore.containsAlias(ALIAS)) return;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The key is limited to GCM with no padding and randomized encryption, matching the
        // AES/GCM/NoPadding cipher used in save and load.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        generator.generateKey();
    }
}
