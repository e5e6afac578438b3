package biz.teldeno.webmetrics.agent.sntp;

import java.util.Date;

/**
 * A 64-bit NTP timestamp (RFC 4330 section 3): seconds since 1900 in the high 32 bits and the
 * fraction of a second in the low 32 bits. Seconds without the top bit set belong to the era that
 * starts on 7 February 2036.
 */
public class Timestamp {
    /** Seconds from 1 January 1900 to 1 January 1970. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    /**
     * 2^32 seconds, the span of one era.
     */
    private static final long ERA = 1L << 32;

    private final long value;

    public Timestamp(long millis) {
        // floorDiv and floorMod keep the fraction in 0..999 for times before 1970; -1 ms gives
        // second -1 and 999 ms.
        long seconds = Math.floorDiv(millis, 1000L) + SECONDS_1900_TO_1970;
        // Milliseconds scaled to 1/2^32 s. 500 ms gives 0x80000000.
        long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000L;
        // Past 2036 the seconds wrap into the next era.
        this.value = ((seconds % ERA) << 32) | fraction;
    }

    /**
     * The flag only separates this from the millis constructor; value is kept as raw NTP bits.
     */
    private Timestamp(long value, boolean ntpValue) {
        this.value = value;
    }

    /**
     * Reads the 8 bytes at offset, most significant first.
     */
    public static Timestamp valueOf(byte[] data, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (data[offset + i] & 0xff);
        }
        return new Timestamp(v, true);
    }

    /**
     * Writes the 8 bytes at offset, most significant first.
     */
    public void write(byte[] data, int offset) {
        for (int i = 0; i < 8; i++) {
            data[offset + i] = (byte) (value >>> (56 - 8 * i));
        }
    }

    /**
     * Milliseconds since 1970; an all-zero timestamp (not set) gives 0.
     */
    public long getTime() {
        if (value == 0) {
            return 0;
        }
        long seconds = value >>> 32;
        // A clear top bit is read as the 2036 era, so times before 1968 do not come back
        // correctly.
        if ((seconds & 0x80000000L) == 0) {
            seconds += ERA;
        }
        long fraction = value & 0xffffffffL;
        // Rounds to the nearest millisecond.
        return (seconds - SECONDS_1900_TO_1970) * 1000L + Math.round(fraction * 1000.0 / ERA);
    }

    @Override
    public String toString() {
        return new Date(getTime()).toString();
    }
}
