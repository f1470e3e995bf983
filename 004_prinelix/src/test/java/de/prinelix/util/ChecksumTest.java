/*
 * Checks the CRC-32 and MD5 helpers on text and on a nine-byte file, and that unreadable input
 * yields an empty string or -1 instead of an exception.
 */
package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumTest {

  @Test
  void crc32AndMd5OfTextAndFile(@TempDir Path dir) throws Exception {
    Path f = Files.writeString(dir.resolve("f"), "123456789");
    // The text in US-ASCII and the file holding the same bytes must give the same lowercase hex
    // CRC.
    assertEquals("cbf43926", CRC32Helper.getCRC32("123456789", "US-ASCII"));
    assertEquals("cbf43926", CRC32Helper.getCRC32File(f.toString()));
    // The CRC helper must have closed the file it read; OpenFiles searches the process's open
    // descriptors.
    assertFalse(OpenFiles.isOpen(f));
    assertEquals(9, CRC32Helper.getFileSize(f.toString()));
    assertEquals("25f9e794323b453885f5181f1b624d0b", MD5Helper.getMD5FromFile(f.toString()));
  }

  @Test
  void unreadableInputGivesEmptyOrNegativeResults(@TempDir Path dir) {
    String none = dir.resolve("none").toString();
    // An unknown charset name also yields an empty string rather than an exception.
    assertEquals("", CRC32Helper.getCRC32("x", "no-such-encoding"));
    assertEquals("", CRC32Helper.getCRC32File(none));
    assertEquals(-1, CRC32Helper.getFileSize(none));
    assertEquals("", MD5Helper.getMD5FromFile(none));
  }
}
