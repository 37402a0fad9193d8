package com.telnevex.passwordkeeperad;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption helper. AES text is hex: a 16-byte IV followed by the AES/CBC cipher text. The IV is
 * an HMAC of the plain text, so the same text and key always give the same output, and decrypting
 * checks it, so a wrong key or broken text gives null.
 */
public class PwkeeperEncrypt {
	private static final String TAG = PwkeeperEncrypt.class.getSimpleName();

	private static final int IV_SIZE = 16;

	/**
	 * Encrypts with an AES key of the given bits drawn from the key text. Returns null on failure.
	 */
	public String AESEncrypt(String text, String key, int bits) {
		try {
			byte[] data = text.getBytes("UTF-8");
			byte[] iv = Arrays.copyOf(hmac(key, data), IV_SIZE);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, bits, iv).doFinal(data);
			return toHex(iv) + toHex(encrypted);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Returns null when the text can't be decrypted with that key.
	 */
	public String AESDecrypt(String text, String key, int bits) {
		try {
			byte[] all = fromHex(text);
			byte[] iv = Arrays.copyOf(all, IV_SIZE);
			byte[] data = cipher(Cipher.DECRYPT_MODE, key, bits, iv).doFinal(all, IV_SIZE, all.length - IV_SIZE);
			if (!MessageDigest.isEqual(iv, Arrays.copyOf(hmac(key, data), IV_SIZE))) {
				return null;
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the 128-bit AES text of database version 2.
	 */
	public String AES128Decrypt(String text, String key) {
		return AESDecrypt(text, key, 128);
	}

	public String MD5Encrypt(String text) {
		return digest("MD5", text);
	}

	public String SHAEncrypt(String text, int bits) {
		return digest("SHA-" + bits, text);
	}

	private Cipher cipher(int mode, String key, int bits, byte[] iv) throws Exception {
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), bits / 8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private byte[] hmac(String key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-512").digest(key.getBytes("UTF-8")), "HmacSHA256"));
		return mac.doFinal(data);
	}

	private String digest(String algorithm, String text) {
		try {
			return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
