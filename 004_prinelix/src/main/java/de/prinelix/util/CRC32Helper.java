package de.prinelix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CRC32 checksum calculator.
 */

public class CRC32Helper {
  /**
   * logger
   */
  private static final Logger _logger = LogManager.getLogger(CRC32Helper.class);

  /**
   * Calculates CRC32 checksum of a string source and returns it as a hexadecimal string.
   * @param source String
   * @param encoding String Encoding Type
   * @return CRC32
   */
  public static String getCRC32(String source, String encoding) {
    // Returns an empty string on any failure, including a null source or an unknown encoding;
    // callers must check for it.
    String retVal = "";
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(source.getBytes(encoding));
      retVal = Long.toHexString(getCRC32(bais));
      // Pads to an even number of hex digits only. For example 0x1a2b3 becomes "01a2b3", but
      // leading zero bytes are not kept, so the length is not fixed at 8.
      if (retVal.length() % 2 != 0)
        retVal = '0' + retVal;
    } catch (Exception ex) {
      _logger.error("error calculationg CRC32 of " + source, ex);
    }

    return retVal;
  }

  /**
   * Calculates CRC32 checksum of an input stream.
   * @param is InputStream
   * @return long
   */
  public static long getCRC32(InputStream is) {
    _logger.debug("<getCRC32> start..");
    // -1 marks a read failure; a real CRC32 value is never negative in the long, so it cannot be
    // mistaken for one.
    long retVal = -1;

    try {
      CRC32 crc = new CRC32();
      // The stream is drained but never closed; the caller owns it.
      CheckedInputStream cis = new CheckedInputStream(is, crc);
      byte[] data = new byte[1024];

      // read the whole stream so the checksum covers all data
      while (cis.read(data) != -1) {
      }

      retVal = crc.getValue();
    } catch (Exception ex) {
      _logger.error("error calculating CRC32", ex);
    }
    _logger.debug("<getCRC32> end.");

    return retVal;
  }

    /**
     * Calculates CRC32 checksum of a file and returns it as a hexadecimal string.
     * @return CRC32
     */
    public static String getCRC32File(String filepath) {
      String retVal = "";
      try (FileInputStream fis = new FileInputStream(filepath)) {
          long crc = getCRC32(fis);
          // -1 is the read failure of getCRC32, which gives the empty string like any other failure
          retVal = crc == -1 ? "" : Long.toHexString(crc);
          if (retVal.length() % 2 != 0)
              retVal = '0' + retVal;
      } catch (Exception ex) {
          _logger.error("error calculationg CRC32 of " + filepath, ex);
      }

      return retVal;
    }

    /**
     * Calculates the size of a file in bytes
     * @return size
     */
    public static long getFileSize(String filepath) {
        // -1 means the file does not exist; an existing empty file gives 0.
        long retVal = -1;

        File file = new File(filepath);

        if (file.exists()) {
            retVal = file.length();
        }

        return retVal;
    }
}
