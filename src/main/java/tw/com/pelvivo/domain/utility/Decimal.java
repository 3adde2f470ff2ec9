package tw.com.pelvivo.domain.utility;

import java.math.BigInteger;

/**
 * Byte forms of numbers for printer commands.
 */
public class Decimal {
    /**
     * The shortest big-endian bytes of a non-negative value: 592 gives 0x02, 0x50; 200 gives 0xC8.
     */
    public static byte[] toBytes(int value) {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        // toByteArray keeps a leading 0 for the sign when the top bit is set.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] unsigned = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
            return unsigned;
        }
        return bytes;
    }

    /**
     * The bytes in reverse order, so a big-endian value goes out low byte first.
     */
    public static byte[] resort(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }
}
