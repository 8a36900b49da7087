/*
 * Turns text into its SHA-1 digest written as lower-case hexadecimal, two digits per byte.
 */
package com.wellarel.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lower-case hex.
 */
public class SHA1 {
	/** Returns the SHA-1 digest of the UTF-8 bytes of text as 40 lower-case hex digits. */
	public static String hash(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		// %02x formats a byte as unsigned and pads it to two digits, so byte -1 gives "ff" and 10
		// gives "0a"; 20 bytes make 40 characters.
		for (byte b : digest)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
