package com.pg.util;

import java.util.Locale;

import com.pg.helper.constant.GeneralHelperConstant;

/**
 * Turns the file paths that clients send into the form the catalogue stores: '/'-separated, without repeated or
 * trailing separators.
 */
public final class PathConversionHelper {

	private PathConversionHelper() {
	}

	public static String getServerCompatiblePath(String path, boolean unixStylePath) {
		if (path == null) {
			return null;
		}
		String converted = unixStylePath ? path : path.replace('\\', '/');
		while (converted.contains("//")) {
			converted = converted.replace("//", GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
		}
		if (converted.length() > 1 && converted.endsWith(GeneralHelperConstant.CLOUD_PATH_SEPARATOR)) {
			converted = converted.substring(0, converted.length() - 1);
		}
		return converted;
	}

	public static String getLowercaseConvertedPath(String path) {
		return path == null ? null : path.toLowerCase(Locale.ROOT);
	}
}
