package com.pg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.pg.helper.constant.GeneralHelperConstant;

public final class PathGenerator {

	private PathGenerator() {
	}

	/**
	 * Search-index location of a file: {@code dd-MM-yyyy/<millis><md5>}, the same layout the upload controllers use.
	 */
	public static String getFsPath(String md5) {
		Date date = new Date();
		String baseFolder = new SimpleDateFormat("dd-MM-yyyy").format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ date.getTime();
		return baseFolder + md5;
	}
}
