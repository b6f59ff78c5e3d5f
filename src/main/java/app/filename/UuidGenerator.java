/*
 * Builds name-based UUIDs. The UTF-8 bytes of a name, optionally preceded by the sixteen
 * big-endian bytes of a namespace UUID, are hashed with MD5 or SHA-1. The first sixteen digest
 * bytes become the UUID after its version and variant bits are set. fromUri hashes a normalized
 * URI string under the fixed URI namespace.
 */
package app.filename;

import android.net.Uri;

import com.galdenor.cdisplay.database.SourceRouter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class UuidGenerator {
	
	/**
	 * Big-endian: the most significant byte comes first.
	 */
	private static byte[] toBytes(long value) {
		return new byte[] {
				(byte) (value >>> 56),
				(byte) (value >>> 48),
				(byte) (value >>> 40),
				(byte) (value >>> 32),
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) (value)
		};
	}


	/**
	 * Fixed namespaces; changing one changes every UUID derived from it.
	 */
	public static final UUID NAMESPACE_DOCUMENT = new UUID(0x6BA7B8149DAD11D1L, 0x80B4_00C04FD430C8L);
	public static final UUID NAMESPACE_PAGE = new UUID(0x6BA7B8129DAD11D1L, 0x80B4_00C04FD430C8L);
	public static final UUID NAMESPACE_FILE = new UUID(0x6BA7B8109DAD11D1L, 0x80B4_00C04FD430C8L);
	public static final UUID NAMESPACE_URI = new UUID(0x6BA7B8119DAD11D1L, 0x80B4_00C04FD430C8L);
	
	
	public static UUID nameUuidFromMd5(String str) {
		return generateUuid(null, str, "MD5", 3);
	}
	
	
	public static UUID nameUuidFromSha1(UUID uuid, String str) {
		return generateUuid(uuid, str, "SHA-1", 5);
	}
	
	
	private static UUID generateUuid(UUID uuid, String str, String hashAlgorithmName, int version) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithmName);
			
			if (uuid != null) {
				// update data with namespace parameter
				messageDigest.update(toBytes(uuid.getMostSignificantBits()));
				messageDigest.update(toBytes(uuid.getLeastSignificantBits()));
			}
			
			// update data with name string parameter
			byte[] md5Bytes = messageDigest.digest(str.getBytes(StandardCharsets.UTF_8));
			
			// Construct UUID from hash result
			long msb = readLong(md5Bytes, 0, 8);
			// Only digest bytes 0 to 15 are read, so the last four bytes of a 20-byte SHA-1 digest
			// are dropped.
			long lsb = readLong(md5Bytes, 8, 16);
			
			// Adjust version and variant bits
			msb &= ~0xF000;
			// The cleared mask is sign-extended to long, so only bits 12 to 15 of the high half
			// change; version 5 writes 0x5000 there.
			msb |= ((version) & 0xF) << 12;
			
			// Keeps the low 62 bits and sets the top two to binary 10, the variant bits.
			lsb &= 0x3FFFFFFFFFFFFFFFL;
			lsb |= 0x80_0000_0000_0000_00L;
			
			return new UUID(msb, lsb);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Message digest algorithm not supported.");
		}
	}
	
	
	// Read from start index to end index - 1
	private static long readLong(byte[] buffer, int start, int end) {
		// Packs the bytes big-endian; masking with 0xFF stops negative bytes from sign-extending
		// over earlier ones.
		long value = 0;
		for (int index = start; index < end; index++) {
			value = (value << 8) | (buffer[index] & 0xFF);
		}
		return value;
	}


	public static UUID fromUri(Uri uri, boolean ignoreAnchor) {
		return nameUuidFromSha1(NAMESPACE_URI, SourceRouter.normalizeUrl(uri, ignoreAnchor, false, false));
	}
}
