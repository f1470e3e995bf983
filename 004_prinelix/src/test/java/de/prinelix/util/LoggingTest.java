/*
 * Tests that Dump output appears only after LogUtils raises the level to DEBUG, and that Duration
 * reports elapsed milliseconds in its text.
 */
package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

class LoggingTest {

  @Test
  void dumpWritesOnlyOnceLogUtilsEnablesDebug() {
    Properties props = new Properties();
    props.setProperty("zkey", "v");
    try (LogCapture log = new LogCapture()) {
      Dump.getInstance().dumpBytes("bytes", new byte[] {'a', 1});
      // At the starting level, the debug output of dumpBytes is not let through; the bytes 'a' and
      // 1 would show up as a(1).
      assertFalse(log.text().contains("a(1)"));
      LogUtils.initLogging(Level.DEBUG);
      Dump.getInstance().dumpBytes("bytes", new byte[] {'a', 1});
      Dump.getInstance().dumpProperties(props);
      assertTrue(log.text().contains("a(1)"));
      assertTrue(log.text().contains("zkey: v"));
    } finally {
      // Resets the level to ERROR even when an assert fails, so later tests get no debug output.
      LogUtils.initLogging(Level.ERROR);
    }
  }

  @Test
  void durationMeasuresFromItsStart() throws Exception {
    Duration d = new Duration("step");
    Thread.sleep(20);
    // span() counts milliseconds from construction, so after a 20 ms sleep it is at least 20.
    assertTrue(d.span() >= 20);
    assertTrue(d.toString().matches("step \\(\\d+ ms\\)"), d.toString());
  }
}
