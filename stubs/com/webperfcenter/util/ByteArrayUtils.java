package com.webperfcenter.util;

/*
 * Stand-in for the application's byte array helpers.
 */

public class ByteArrayUtils {
	/**
	 * Finds finder in data[offset, offset+length), comparing ASCII letters without case; returns
	 * its index in data, or -1.
	 */
	public static int findSubarrayIgnoreCase(byte[] data, int offset, int length, byte[] finder) {
		int last = offset + length - finder.length;
		for (int i = offset; i <= last; i++) {
			int j = 0;
			while (j < finder.length && lower(data[i + j]) == lower(finder[j])) {
				j++;
			}
			if (j == finder.length) {
				return i;
			}
		}
		return -1;
	}

	private static int lower(byte b) {
		return (b >= 'A' && b <= 'Z') ? b + ('a' - 'A') : b;
	}
}
