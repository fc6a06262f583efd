/*
 * Passes MD5 hashing of a string to the com.pg.helper.utils class of the same name, adding
 * nothing.
 */
package com.zallavia.helper.utils;

public final class MD5Generator {

	private MD5Generator() {
	}

	public static String generateMD5OfString(String value) {
		return com.pg.helper.utils.MD5Generator.generateMD5OfString(value);
	}
}
