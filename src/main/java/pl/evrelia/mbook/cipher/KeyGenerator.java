/*
 * Builds 16-byte AES keys either from a grain index or by summing a string's characters into the
 * key bytes.
 */
package pl.evrelia.mbook.cipher;

import javax.crypto.spec.SecretKeySpec;

public class KeyGenerator {

	public static SecretKeySpec getKeyFor(int grainIndex) {
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			// For example, grain 3 gives the bytes 3, 4, ..., 18.
			key[i] = (byte) (i + grainIndex);
		}
		return new SecretKeySpec(key, "AES");
	}

	public static SecretKeySpec getKeyForString(String s) {
		byte[] key = new byte[16];
		for (int i = 0; i < s.length(); i++) {
			key[i % 16] += s.charAt(i) + i;
		}

		return new SecretKeySpec(key, "AES");
	}

}
