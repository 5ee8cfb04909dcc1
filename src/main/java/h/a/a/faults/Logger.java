/*
 * Each level method formats its arguments with String.format and sends the text to the Android log
 * under the logger's tag, and also to the LogWriter set by setHandler, if there is one; log and
 * write use the warn level. The writer is held in a static volatile field, so setHandler applies
 * to every logger at once.
 */
package h.a.a.faults;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * A named logger. Each message goes to the Android log and to the handler set by setHandler.
 */
public class Logger {
  /** Receives every message written through any Logger. */
  public static abstract class LogWriter {
    protected abstract void log(int level, String name, String msg, Throwable e);
  }

  private static volatile LogWriter handler;

  private final String name;

  private Logger(String name) {
    this.name = name;
  }

  public static Logger forTag(String tag) {
    return new Logger(tag);
  }

  public static Logger tag(String tag) {
    return new Logger(tag);
  }

  public static void setHandler(LogWriter writer) {
    handler = writer;
  }

  public void debug(String format, Object... args) {
    print(Log.DEBUG, format, args);
  }

  public void d(String format, Object... args) {
    print(Log.DEBUG, format, args);
  }

  public void info(String format, Object... args) {
    print(Log.INFO, format, args);
  }

  public void i(String format, Object... args) {
    print(Log.INFO, format, args);
  }

  public void warn(String format, Object... args) {
    print(Log.WARN, format, args);
  }

  public void w(String format, Object... args) {
    print(Log.WARN, format, args);
  }

  public void log(String format, Object... args) {
    print(Log.WARN, format, args);
  }

  public void write(String format, Object... args) {
    print(Log.WARN, format, args);
  }

  public void error(String format, Object... args) {
    print(Log.ERROR, format, args);
  }

  private void print(int level, String format, Object... args) {
    String message;
    try {
      message = String.format(format, args);
    } catch (IllegalFormatException e) {
      message = format;
    }
    Log.println(level, name, message);
    // Copied to a local so a concurrent setHandler(null) cannot clear it between the check and the
    // call.
    LogWriter writer = handler;
    if (writer != null) {
      writer.log(level, name, message, null);
    }
  }
}
