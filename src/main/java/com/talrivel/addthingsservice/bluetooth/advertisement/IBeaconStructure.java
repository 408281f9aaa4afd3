/*
 * Reads the iBeacon body that follows the two type bytes, in a fixed order: a 16-byte proximity
 * UUID, then major and minor as big-endian 16-bit values, then one signal power byte.
 */
package com.talrivel.addthingsservice.bluetooth.advertisement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconStructure extends AdStructure {
    /**
     * Matches the little-endian read of the type bytes 02 15.
     */
    public final static int IBEACON_TYPE = 0x1502;

    /**
     * One buffer is shared by all instances; each constructor turns it into a UUID straight away.
     */
    private static byte[] proximityUuidByte = new byte[16];
    private UUID proximityUuid;
    private int major;
    private int minor;
    private int signalPower;

    public IBeaconStructure(int length, int type, InputStream is) throws IOException {
        super(length, type);

        proximityUuid = readProximityUuid(is);
        // Java evaluates the left read first, so the first byte is the high byte: bytes 00 05 give
        // 5.
        major = is.read() << 8 | is.read();
        minor = is.read() << 8 | is.read();
        // Kept as read() returns it, 0 to 255, so a byte C5 is stored as 197.
        signalPower = is.read();
    }

    private UUID readProximityUuid(InputStream is) throws IOException {
        for(int i = 0; i < proximityUuidByte.length; i++) {
            proximityUuidByte[i] = (byte)is.read();
        }

        ByteBuffer bb = ByteBuffer.wrap(proximityUuidByte);
        // ByteBuffer is big-endian by default, so the first 8 bytes become the most significant
        // half.
        long mostSigBits = bb.getLong();
        long leastSigBits = bb.getLong();

        return new UUID(mostSigBits, leastSigBits);
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
