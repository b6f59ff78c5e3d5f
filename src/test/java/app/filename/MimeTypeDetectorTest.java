/*
 * Checks MimeTypeDetector's content sniffing, first on in-memory byte prefixes and then on
 * temporary files whose extensions contradict their content.
 */
package app.filename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MimeTypeDetectorTest {

  /**
   * ISO-8859-1 turns each char into exactly one byte, so "\0" and chars up to 0xFF reach the
   * detector as those bytes.
   */
  private static String detect(String start) throws Exception {
    return MimeTypeDetector.detectMimeType(new ByteArrayInputStream(start.getBytes(StandardCharsets.ISO_8859_1)));
  }

  @Test
  public void signaturesAreRecognised() throws Exception {
    assertEquals("image/gif", detect("GIF89a......"));
    assertEquals("image/webp", detect("RIFF\0\0\0\0WEBPVP8 "));
    assertEquals("application/pdf", detect("%PDF-1.7\n%abc"));
    // A near miss of the GIF signature gives null, not a type.
    assertNull(detect("GIF90a......"));
    // Even a PDF header gives null when fewer than 12 bytes are available.
    assertNull("fewer than 12 bytes", detect("%PDF-1.7"));
  }

  @Test
  public void pdfFileIsToldFromArchiveByContent() throws Exception {
    // The extensions are swapped on purpose, so only the content can decide the result.
    File pdf = File.createTempFile("doc", ".cbz");
    File zip = File.createTempFile("doc", ".pdf");
    try (FileOutputStream out = new FileOutputStream(pdf)) {
      out.write("%PDF-1.4\n%\u00e2\u00e3\n1 0 obj".getBytes(StandardCharsets.ISO_8859_1));
    }
    try (FileOutputStream out = new FileOutputStream(zip)) {
      out.write(new byte[] {'P', 'K', 3, 4, 20, 0, 0, 0, 8, 0, 0, 0, 0, 0});
    }
    assertTrue(MimeTypeDetector.isPdfFile(pdf.getPath()));
    assertFalse(MimeTypeDetector.isPdfFile(zip.getPath()));
  }
}
