/*
 * Attaches a writer appender named capture to the Log4j root logger when constructed, and detaches
 * and stops it on close. text() then returns every message that passed the configured levels in
 * between, one per line.
 */
package de.prinelix.util;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/** Collects the messages logged while it is open (at the levels the configuration lets through). */
public final class LogCapture implements AutoCloseable {

  private final StringWriter _out = new StringWriter();
  private final Appender _appender;

  public LogCapture() {
    // The %m%n pattern keeps only the message text, so tests can search for exact strings.
    _appender = WriterAppender.newBuilder().setName("capture").setTarget(_out)
        .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
    _appender.start();
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    // Null level and filter add the appender without a threshold of its own; updateLoggers makes
    // existing loggers pick up the change.
    ctx.getConfiguration().getRootLogger().addAppender(_appender, null, null);
    ctx.updateLoggers();
  }

  public String text() {
    return _out.toString();
  }

  @Override
  public void close() {
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    // The appender is detached by the name given in the constructor before it is stopped.
    ctx.getConfiguration().getRootLogger().removeAppender("capture");
    ctx.updateLoggers();
    _appender.stop();
  }
}
