package de.prinelix.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MD5 checksum calculator.
 */
public class MD5Helper {
  /**
   * logger
   */
  private static final Logger _logger = LogManager.getLogger(MD5Helper.class);

  /**
   * Calculates the MD5 checksum of a file and returns it as 32 lower-case hexadecimal digits.
   * @param path String file path
   * @return MD5, or an empty string if the file cannot be read
   */
  public static String getMD5FromFile(String path) {
    // Stays empty on any failure, including an unreadable file or a missing algorithm, so callers
    // have to check for the empty string.
    String retVal = "";
    try (InputStream is = new FileInputStream(path)) {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // Reads in 8 KB chunks, so the file is never held in memory as a whole.
      byte[] buffer = new byte[8192];
      int len;
      while ((len = is.read(buffer)) != -1) {
        md.update(buffer, 0, len);
      }
      // A 16-byte digest gives 32 hexadecimal digits.
      retVal = Hex.encodeHexString(md.digest());
    } catch (Exception ex) {
      _logger.error("error calculating MD5 of " + path, ex);
    }
    return retVal;
  }
}
