/*
 * encrypt and decrypt are inverses for the same seed: both build their cipher through cipher(),
 * and the hex text that encrypt returns is exactly what decrypt expects as input.
 */
package com.jallenia.weddar.Utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * 	The class SimpleCrypto encrypts the stored tokens. The key is the first 128 bits of the seed's
 * 	SHA-256 digest; the cipher is AES in GCM mode, so a wrong seed fails the check and throws.
 * 	The result is hex text: a random IV followed by the ciphertext.
 *
 */
public class SimpleCrypto {

	/**
	 * Decrypt reads the first 12 bytes of the data back as the IV, so this one length governs both
	 * directions.
	 */
	private static final int IV_LENGTH = 12;
	private static final String HEX = "0123456789abcdef";

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		// The cipher appends a 16-byte tag (the 128 bits set in cipher()). A 5-byte cleartext
		// therefore gives 12 + 5 + 16 = 33 bytes, which is 66 hex characters.
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = toBytes(encrypted);
		Cipher c = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(data, IV_LENGTH));
		// Only the bytes after the IV go to doFinal, which checks the tag before it returns any
		// text.
		return new String(c.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (byte b : buf) {
			// Each byte yields two lowercase digits, high nibble first. The & 0x0f masks off sign
			// extension, so the byte -1 becomes "ff" and not a negative index.
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return result.toString();
	}

	private static byte[] toBytes(String hex) {
		// An odd trailing character is dropped because the length is halved. Each pair such as
		// "ff" parses to 255 and casts back to the byte -1.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
