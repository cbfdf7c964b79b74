/*
 * Converts between ints and 4-byte big-endian groups inside frame arrays, and copies whole arrays
 * in; no bounds are checked here, so a short array or large offset throws an index exception.
 */
package com.tellato.util;

/**
 * Byte helpers for the box frames. 4-byte ints are big-endian, in both directions.
 */
public class BytesMaker {

	public static void int2bytes(int value, byte[] dst, int offset) {
		dst[offset] = (byte) (value >> 24);
		dst[offset + 1] = (byte) (value >> 16);
		dst[offset + 2] = (byte) (value >> 8);
		dst[offset + 3] = (byte) value;
	}

	public static int bytes2int(byte[] src, int offset) {
		// Each byte is masked to 0-255 first, so FF 00 00 01 gives -16777215 with no sign bits
		// spilling into the upper bytes.
		return (byte2int(src[offset]) << 24) | (byte2int(src[offset + 1]) << 16)
				| (byte2int(src[offset + 2]) << 8) | byte2int(src[offset + 3]);
	}

	/** The unsigned value, 0-255. */
	public static int byte2int(byte b) {
		return b & 0xFF;
	}

	/** Copies all of src into dst from offset. */
	public static void copyBytes(byte[] src, byte[] dst, int offset) {
		System.arraycopy(src, 0, dst, offset, src.length);
	}
}
