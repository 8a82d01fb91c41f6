/*
 * Encrypts string values with AES-GCM under one 256-bit key kept in the Android Keystore and saves
 * them Base64-encoded in a private SharedPreferences file. key() creates the key on first use
 * under a fixed alias; put writes the IV followed by the ciphertext, and get splits that blob and
 * decrypts it. has, delete and count work on the stored entries without loading the key.
 */
package com.brividex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM at rest, key held in the Android Keystore. */
public final class SecureStore {

  private static final String ALIAS = "sakinah.proof.master.v1";
  private static final String PREFS = "sakinah.secure";

  private final SharedPreferences prefs;

  public SecureStore(Context ctx) {
    prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // Generated only when the alias is absent; later instances reuse the same key, and every
    // stored value depends on it.
    if (!ks.containsAlias(ALIAS)) {
      KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      kg.init(new KeyGenParameterSpec.Builder(ALIAS,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .setUserAuthenticationRequired(false)
          .build());
      kg.generateKey();
    }
    return (SecretKey) ks.getKey(ALIAS, null);
  }

  public void put(String name, String value) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key());
    // The cipher chooses a fresh IV on each init; get reads exactly 12 bytes back, matching the
    // GCM IV length the Keystore produces by default.
    byte[] iv = c.getIV();
    byte[] ct = c.doFinal(value.getBytes("UTF-8"));
    byte[] out = new byte[iv.length + ct.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    // Stored layout is IV then ciphertext with its 16-byte tag. Example: a 5-byte value gives 12 +
    // 5 + 16 = 33 bytes, which encode to 44 Base64 characters.
    System.arraycopy(ct, 0, out, iv.length, ct.length);
    prefs.edit().putString(name, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
  }

  public String get(String name) throws Exception {
    String b64 = prefs.getString(name, null);
    // A name never stored returns null rather than throwing.
    if (b64 == null) return null;
    byte[] all = Base64.decode(b64, Base64.NO_WRAP);
    byte[] iv = new byte[12];
    System.arraycopy(all, 0, iv, 0, 12);
    byte[] ct = new byte[all.length - 12];
    System.arraycopy(all, 12, ct, 0, ct.length);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length matches the tag appended at encryption; an altered or truncated blob
    // makes doFinal throw instead of returning text.
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    return new String(c.doFinal(ct), "UTF-8");
  }

  public boolean has(String name) { return prefs.contains(name); }

  public void delete(String name) { prefs.edit().remove(name).apply(); }

  /**
   * Counts every entry in the file, including the one the self-test writes.
   */
  public int count() { return prefs.getAll().size(); }
}
