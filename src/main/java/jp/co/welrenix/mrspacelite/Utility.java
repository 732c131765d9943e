/*
 * Hashes a string's UTF-8 bytes with MD5 and returns them as hex.
 */
package jp.co.welrenix.mrspacelite;

import java.math.BigInteger;
import java.security.MessageDigest;

class Utility {
	// 32 lower-case hex digits
	static String md5(String s) throws Exception {
		byte[] d= MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, d));
	}
}
