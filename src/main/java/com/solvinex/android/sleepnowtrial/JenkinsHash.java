package com.solvinex.android.sleepnowtrial;

/**
 * Bob Jenkins' 32-bit one-at-a-time hash.
 */
public class JenkinsHash {

	/** Returns the hash of the bytes as a non-negative long. */
	public long hash(byte[] key) {
		int h = 0;
		for (byte b : key) {
			h += (b & 0xff);
			h += (h << 10);
			h ^= (h >>> 6);
		}
		h += (h << 3);
		h ^= (h >>> 11);
		h += (h << 15);
		return h & 0xffffffffL;
	}
}
