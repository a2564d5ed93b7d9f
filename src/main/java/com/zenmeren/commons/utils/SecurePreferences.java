/*
 * Every public call maps the caller's key through hashKey, so the preferences file holds only
 * SHA-256 hashes as entry names. put stores Base64 of a random 12-byte IV followed by the GCM
 * ciphertext and tag, and getString splits that blob at IV_LENGTH to decrypt it. The AES key is
 * fixed in the constructor, so any instances built with the same name, the same secret and the
 * same device read each other's entries.
 */
package com.zenmeren.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences that store keys as hashes and values encrypted with AES-GCM. The key comes from
 * the given secret and the device's ANDROID_ID, so stored values only open on the same device.
 */
public class SecurePreferences {

	/**
	 * put and getString both rely on this length to split the stored blob into IV and ciphertext.
	 */
	private static final int IV_LENGTH = 12;

	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;
	private final SecureRandom random = new SecureRandom();

	public SecurePreferences(Context context, String preferencesName, String secret) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes "", and the key then depends on the secret alone.
		byte[] keyBytes = sha256(secret + "|" + StringUtils.getStringNullSafe(deviceId));
		// The first 16 of the 32 hash bytes form an AES-128 key.
		this.secretKey = new SecretKeySpec(Arrays.copyOf(keyBytes, 16), "AES");
	}

	/**
	 * Stores value under key; a null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// GCM must not reuse an IV under the same key, so every write draws a new one.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// The layout is IV, then ciphertext, then tag. A 5-byte value takes 12 + 5 + 16 = 33
			// bytes before Base64.
			byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			// apply writes to disk in the background, but the in-memory preferences change at
			// once, so an immediate getString sees the new value.
			preferences.edit().putString(hashKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The stored value, or defaultValue when the key is missing or its value cannot be decrypted.
	 */
	public String getString(String key, String defaultValue) {
		String stored = preferences.getString(hashKey(key), null);
		if (stored == null) {
			return defaultValue;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is read back from the first 12 bytes of the blob.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LogUtils.e(e);
			return defaultValue;
		}
	}

	public void remove(String key) {
		preferences.edit().remove(hashKey(key)).apply();
	}

	private String hashKey(String key) {
		// URL_SAFE keeps '+' and '/' out of the stored entry names.
		return Base64.encodeToString(sha256(key), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
