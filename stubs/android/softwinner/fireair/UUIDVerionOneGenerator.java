/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): makes time-based (version 1)
 * UUIDs, as a UPnP device's UDN, with a random node and clock sequence.
 */
package android.softwinner.fireair;

import java.security.SecureRandom;
import java.util.UUID;

public class UUIDVerionOneGenerator {
    /** 100-ns intervals from the start of the Gregorian calendar, 1582-10-15, to 1970-01-01. */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
    private static final long CLOCK_SEQ_AND_NODE;
    private static long sLastTime;

    static {
        SecureRandom random = new SecureRandom();
        // variant 10, 14-bit clock sequence, 48-bit node with the multicast bit set as it is random
        CLOCK_SEQ_AND_NODE = 0x8000000000000000L | (random.nextLong() & 0x3FFF000000000000L)
                | (random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
    }

    public static synchronized String genarate() {
        long time = Math.max(System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET, sLastTime + 1);
        sLastTime = time;
        long msb = (time << 32) | ((time >>> 16) & 0xFFFF0000L) | 0x1000 | ((time >>> 48) & 0x0FFF);
        return new UUID(msb, CLOCK_SEQ_AND_NODE).toString();
    }
}
