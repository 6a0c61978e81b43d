package com.lordarix.taptap;

import java.nio.charset.StandardCharsets;

final class TapTapClientCredentials {
	private TapTapClientCredentials() {}

	/**
	 * Each output byte is encoded XOR stream at the same index, keeping the low 8 bits. stream
	 * must be at least as long as encoded.
	 */
	private static String decode(int[] encoded, int[] stream) {
		byte[] bytes = new byte[encoded.length];
		for (int index = 0; index < encoded.length; index++) bytes[index] = (byte) (encoded[index] ^ stream[index]);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static String clientId() {
		// XOR-encoded client id bytes and their mask, both of equal length.
		return decode(new int[] {}, new int[] {});
	}

	static String clientToken() {
		// XOR-encoded client token bytes and their mask, both of equal length.
		return decode(new int[] {}, new int[] {});
	}
}
