/*
 * Identifies GIF, WebP and PDF content by comparing the first twelve bytes of a stream with fixed
 * signatures. detectMimeType does the matching and returns null for anything else; isPdfStream
 * compares its result with the PDF type, and isPdfFile opens a path for that check and closes it
 * afterwards.
 */
package app.filename;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class MimeTypeDetector {
	
	public static String detectMimeType(InputStream in) throws IOException {
		// Twelve bytes cover the longest signature, the WebP one ending at index 11. A single read
		// that returns fewer bytes, including on a shorter stream, gives null, and the stream is
		// left advanced past the bytes read.
		final byte[] signature = new byte[12];
		
		// Read start bytes of stream
		if (in.read(signature) == signature.length) {
			// Check file signature bytes
			switch (signature[0]) {
			case 'G':
				// Check for GIF87a or GIF89a
				if (signature[1] == 'I' && signature[2] == 'F' && signature[3] == '8' && (signature[4] == '7' || signature[4] == '9') && signature[5] == 'a')
				{
					return "image/gif";
				}
				break;
				
			case 'R':
				// Check for RIFF[*][*][*][*]WEBP
				if (signature[1] == 'I' && signature[2] == 'F' && signature[3] == 'F' && signature[8] == 'W' && signature[9] == 'E' && signature[10] == 'B' && signature[11] == 'P') {
					return "image/webp";
				}
				break;
				
			case '%':
				// Check for %PDF-
				if (signature[1] == 'P' && signature[2] == 'D' && signature[3] == 'F' && signature[4] == '-') {
					return "application/pdf";
				}
				break;
			}
		}
		return null;
	}
	
	
	public static boolean isPdfStream(InputStream in) throws IOException {
		return "application/pdf".equals(detectMimeType(in));
	}
	
	
	public static boolean isPdfFile(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return isPdfStream(in);
		}
	}
}
