/*
 * Builds a random 22-character URL-safe Base64 id. It writes a random UUID into a 17-byte buffer,
 * moves the original first byte to the end, and puts fixed version bits into the first byte's high
 * nibble.
 */
package installations;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public class InstallationIdGenerator {

    /**
     * 16 bytes for the UUID plus one more to keep the original first byte.
     */
    private static final byte INSTALLATION_ID_BYTE_ARRAY_SIZE = 17;
    private static final byte VERSION_BITS = Byte.parseByte("01110000", 2);
    private static final byte LOW_NIBBLE_MASK = Byte.parseByte("00001111", 2);

    private static String toBase64Url(final byte[] byteArray) {
        String base64Url = new String(Base64.encode(byteArray, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), Charset.defaultCharset());
        // Without padding, 17 bytes encode to 23 characters. The first 22 characters carry 132
        // bits, so only the low nibble of the last byte is lost, and that nibble is already kept
        // in byte 0.
        base64Url = base64Url.substring(0, 22);// Keep only the first 22 characters.
        return base64Url;
    }

    private static byte[] uuidToBytes(final UUID uuid, final byte[] byteArray) {
        final ByteBuffer bb = ByteBuffer.wrap(byteArray);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        // Because the buffer wraps the array it was given, this returns that same array, now
        // filled with the UUID's 16 bytes.
        return bb.array();
    }

    public String generateId() {
        final UUID uuid = UUID.randomUUID();
        byte[] byteArray = new byte[INSTALLATION_ID_BYTE_ARRAY_SIZE];
        byteArray = uuidToBytes(uuid, byteArray);
        // The copy keeps the high nibble that the next line overwrites; it survives in the last
        // kept Base64 character.
        byteArray[16] = byteArray[0];// Keep the original first byte at the end
        // and put the version bits into the first byte.
        byteArray[0] = (byte) ((byteArray[0] & LOW_NIBBLE_MASK) | VERSION_BITS);
        final String fid = toBase64Url(byteArray);
        return fid;
    }
}
