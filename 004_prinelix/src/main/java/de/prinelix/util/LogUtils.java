package de.prinelix.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Logging set-up for the command-line entry points.
 */
public class LogUtils {

  /**
   * Sets the level of the root logger, and so of every logger that has no level of its own.
   * @param level Level
   */
  public static void initLogging(Level level) {
    // Loggers already in use without their own level follow the new level at once.
    Configurator.setRootLevel(level);
  }
}
