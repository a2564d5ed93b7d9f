/*
 * Both overloads feed bytes into a fresh MessageDigest from newDigest and pass the 16-byte result
 * to toHex, which gives 32 hex characters. The file overload reads the file in 16 KB chunks
 * instead of loading all of it.
 */
package com.zenmeren.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5Utils {

	public static String calculateMD5(File file) throws IOException {
		MessageDigest digest = newDigest();
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = is.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		return toHex(digest.digest());
	}

	public static String calculateMD5(String text) {
		return toHex(newDigest().digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// MD5 is an algorithm every Java platform must provide, so its absence is treated as
			// an unrecoverable setup error.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Writes the high nibble, then the low nibble. The & 0xf drops sign extension, so byte
			// -1 gives "ff" and not a negative digit.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
