package biz.teldeno.webmetrics.agent.sntp;

import biz.teldeno.wpm.api.Sntp;

/**
 * The 48-byte SNTP message (RFC 4330 section 4). A new message is a client request; valueOf reads
 * a server's reply and notes its arrival time, from which the round-trip delay and the local
 * clock offset follow (section 5).
 */
public class SntpMessage implements Sntp.Result {
    private static final int MODE_CLIENT = 3;
    /**
     * All zero bytes, which Timestamp.getTime reads as 0.
     */
    private static final Timestamp NOT_SET = Timestamp.valueOf(new byte[8], 0);

    private int leapIndicator = 0;
    private int versionNumber = 4;
    private int mode = MODE_CLIENT;
    private int stratum;
    private int pollInterval;
    private int precision;
    private int rootDelay;
    private long rootDispersion;
    private byte[] referenceIdentifier = new byte[4];
    private Timestamp referenceTimestamp = NOT_SET;
    private Timestamp originateTimestamp = NOT_SET;
    private Timestamp receiveTimestamp = NOT_SET;
    private Timestamp transmitTimestamp = NOT_SET;
    private long destinationTime;

    public SntpMessage() {
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setTransmitTimestamp(Timestamp transmitTimestamp) {
        this.transmitTimestamp = transmitTimestamp;
    }

    public byte[] getByteArray() {
        byte[] b = new byte[48];
        // LI in the top 2 bits, version in the next 3, mode in the low 3. The defaults 0, 4 and 3
        // give 0x23.
        b[0] = (byte) ((leapIndicator << 6) | (versionNumber << 3) | mode);
        b[1] = (byte) stratum;
        b[2] = (byte) pollInterval;
        b[3] = (byte) precision;
        putInt(b, 4, rootDelay);
        // Only the low 32 bits of the unsigned value go on the wire.
        putInt(b, 8, (int) rootDispersion);
        System.arraycopy(referenceIdentifier, 0, b, 12, 4);
        referenceTimestamp.write(b, 16);
        originateTimestamp.write(b, 24);
        receiveTimestamp.write(b, 32);
        transmitTimestamp.write(b, 40);
        return b;
    }

    /**
     * Reads a server's reply that has just arrived.
     */
    public static SntpMessage valueOf(byte[] b) {
        SntpMessage m = new SntpMessage();
        // This is T4, so valueOf must run as soon as the reply arrives; any delay adds to the
        // round trip.
        m.destinationTime = System.currentTimeMillis();
        m.leapIndicator = (b[0] >> 6) & 0x3;
        m.versionNumber = (b[0] >> 3) & 0x7;
        m.mode = b[0] & 0x7;
        m.stratum = b[1] & 0xff;
        // Poll interval and precision are signed exponents. Precision -20 means 2^-20 s, about
        // 0.00095 ms.
        m.pollInterval = b[2];
        m.precision = b[3];
        m.rootDelay = getInt(b, 4);
        // The mask keeps the unsigned value, e.g. 0xFFFF0000 stays positive.
        m.rootDispersion = getInt(b, 8) & 0xffffffffL;
        m.referenceIdentifier = new byte[] { b[12], b[13], b[14], b[15] };
        m.referenceTimestamp = Timestamp.valueOf(b, 16);
        m.originateTimestamp = Timestamp.valueOf(b, 24);
        m.receiveTimestamp = Timestamp.valueOf(b, 32);
        m.transmitTimestamp = Timestamp.valueOf(b, 40);
        return m;
    }

    /**
     * Big-endian, most significant byte first.
     */
    private static void putInt(byte[] b, int offset, int v) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (v >>> (24 - 8 * i));
        }
    }

    private static int getInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    @Override
    public int getLeapIndicator() {
        return leapIndicator;
    }

    @Override
    public int getVersionNumber() {
        return versionNumber;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public int getStratum() {
        return stratum;
    }

    @Override
    public int getPollInterval() {
        return pollInterval;
    }

    /**
     * The server clock's precision in milliseconds (2^precision seconds).
     */
    @Override
    public double getPrecision() {
        return Math.pow(2, precision) * 1000;
    }

    /**
     * In milliseconds (a signed 16.16 fixed-point number of seconds on the wire).
     */
    @Override
    public double getRootDelay() {
        // E.g. 0x00018000 is 1.5 s, giving 1500.0.
        return rootDelay / 65536.0 * 1000;
    }

    /**
     * In milliseconds (an unsigned 16.16 fixed-point number of seconds on the wire).
     */
    @Override
    public double getRootDispersion() {
        return rootDispersion / 65536.0 * 1000;
    }

    /**
     * Four ASCII characters for stratum 0 and 1 (e.g. "LOCL"), else the reference's IPv4 address.
     */
    @Override
    public String getReferenceIdentifier() {
        // At stratum 0 and 1 the bytes are text; NUL padding is dropped.
        if (stratum <= 1) {
            StringBuilder sb = new StringBuilder();
            for (byte c : referenceIdentifier) {
                if (c != 0) {
                    sb.append((char) (c & 0xff));
                }
            }
            return sb.toString();
        }
        return (referenceIdentifier[0] & 0xff) + "." + (referenceIdentifier[1] & 0xff) + "."
            + (referenceIdentifier[2] & 0xff) + "." + (referenceIdentifier[3] & 0xff);
    }

    @Override
    public long getReferenceTime() {
        return referenceTimestamp.getTime();
    }

    @Override
    public long getOriginateTime() {
        return originateTimestamp.getTime();
    }

    @Override
    public long getReceiveTime() {
        return receiveTimestamp.getTime();
    }

    @Override
    public long getTransmitTime() {
        return transmitTimestamp.getTime();
    }

    @Override
    public long getDestinationTime() {
        return destinationTime;
    }

    /**
     * (T4 - T1) - (T3 - T2).
     */
    @Override
    public long getRoundTripDelay() {
        // T1=1000, T2=1010, T3=1012, T4=1030 give 30 - 2 = 28 ms.
        return (destinationTime - getOriginateTime()) - (getTransmitTime() - getReceiveTime());
    }

    /**
     * ((T2 - T1) + (T3 - T4)) / 2.
     */
    @Override
    public long getLocalClockOffset() {
        // With the same times, (10 + -18) / 2 = -4 ms. Integer division truncates toward zero.
        return ((getReceiveTime() - getOriginateTime()) + (getTransmitTime() - destinationTime)) / 2;
    }
}
