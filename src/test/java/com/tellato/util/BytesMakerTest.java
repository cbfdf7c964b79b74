/*
 * Checks that int2bytes writes four big-endian bytes at the offset and leaves the others
 * untouched. It also checks that bytes2int reads negatives and both extremes back, and that
 * byte2int is unsigned: (byte) 200, stored as -56, gives 200.
 */
package com.tellato.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BytesMakerTest {
    @Test
    public void intsAreBigEndianAndRoundTrip() {
        byte[] bytes = new byte[6];
        BytesMaker.int2bytes(0x01020304, bytes, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, bytes);
        for (int value : new int[] {-10086, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            BytesMaker.int2bytes(value, bytes, 2);
            assertEquals(value, BytesMaker.bytes2int(bytes, 2));
        }
        assertEquals(200, BytesMaker.byte2int((byte) 200));
    }
}
