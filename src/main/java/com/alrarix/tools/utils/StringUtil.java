package com.alrarix.tools.utils;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for null, the empty string and a string of whitespace only. */
	public static boolean isBlank(String s) {
		return (s == null) || s.trim().isEmpty();
	}

	public static boolean isNonBlank(String s) {
		return !isBlank(s);
	}

	/** A blank string becomes null; any other is returned unchanged. */
	public static String preferNull(String s) {
		return isBlank(s) ? null : s;
	}

	/** Trims, passing null through. */
	public static String safeTrim(String s) {
		return (s == null) ? null : s.trim();
	}
}
