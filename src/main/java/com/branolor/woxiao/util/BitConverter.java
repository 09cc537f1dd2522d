/*
 * Converts int, long and short values to and from big-endian byte arrays, with the most
 * significant byte first. Each encoder returns a new array. Each decoder copies bytes starting at
 * startIndex, so that many bytes must be available or the array access throws.
 */
package com.branolor.woxiao.util;

/**
 * 将其他类型转成bytes
 */
public class BitConverter {
	// int转byte[]
	public static byte[] int2Bytes(int num) {
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			// Offsets run 24, 16, 8, 0, so 258 becomes {0, 0, 1, 2}.
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((num >> offset) & 0xff);
		}
		return byteNum;
	}

	// byte[]转int
	public static int bytes2Int(byte[] bytes, int startIndex) {
		byte[] t = new byte[4];
		for (int i = 0; i < t.length; i++) {
			t[i] = bytes[startIndex + i];
		}

		// Masks undo the sign extension of each byte. t[1] << 24 >>> 8 places it in bits 16 to 23
		// with zeros above it, and t[0] << 24 needs no mask because its upper bits shift out.
		// {0x12, 0x34, 0x56, 0x78} yields 0x12345678.
		return t[3] & 0xff | t[2] << 8 & 0xff00 | t[1] << 24 >>> 8
				| t[0] << 24;
	}

	// long类型转成byte数组
	public static byte[] long2Bytes(long num) {
		byte[] byteNum = new byte[8];
		for (int ix = 0; ix < 8; ++ix) {
			int offset = 64 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((num >> offset) & 0xff);
		}
		return byteNum;
	}

	// byte[]转long
	public static long bytes2Long(byte[] bytes, int startIndex) {
		byte[] t = new byte[8];
		for (int i = 0; i < t.length; i++) {
			t[i] = bytes[startIndex + i];
		}
		// Each byte is widened to long with 0xffl before shifting, so a negative byte does not set
		// the higher bits.
		return t[7] & 0xffl | (t[6] & 0xffl) << 8 | (t[5] & 0xffl) << 16
				| (t[4] & 0xffl) << 24 | (t[3] & 0xffl) << 32
				| (t[2] & 0xffl) << 40 | (t[1] & 0xffl) << 48
				| (t[0] & 0xffl) << 56;
	}

	// short->byte[]
	public static byte[] short2Bytes(short num) {
		byte[] byteNum = new byte[2];
		for (int ix = 0; ix < 2; ++ix) {
			int offset = 16 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((num >> offset) & 0xff);
		}
		return byteNum;
	}

	// byte[]->short

	public static short bytes2Shost(byte[] bytes, int startIndex) {
		byte[] t = new byte[2];
		for (int i = 0; i < t.length; i++) {
			t[i] = bytes[startIndex + i];
		}
		// {0x01, 0xFF} yields 0x01FF, that is 511.
		return (short) (t[1] & 0xff | (t[0] & 0xff) << 8);
	}

}
