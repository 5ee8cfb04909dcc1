package h.a.a.faults;

import android.content.Context;
import android.util.Log;

import app.database.LogEntry;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;

/** Reports log messages as log entries. */
public class LogReportHandler extends Logger.LogWriter {
  private final Context context;

  /**
   * Initialises a new instance of LogReportHandler.
   *
   * @param context The application context.
   */
  public LogReportHandler(Context context) {
    this.context = context;
  }

  /**
   * Internal method called to output a log messages.
   *
   * @param level The log level.
   * @param name  The logger name.
   * @param msg   The log message.
   * @param e     The exception if any, can be null.
   */
  @Override
  protected void log(int level, String name, String msg, Throwable e) {
    // WARN and above are always reported as errors. DEBUG and INFO are reported as audit entries
    // only when logging is enabled, and VERBOSE is dropped. The exception argument is never
    // reported.
    if (level >= Log.WARN) {
      ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_ERROR, name, msg), false);
    } else if (level >= Log.DEBUG) {
      if (AppSettings.isLoggingEnabled()) {
        ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_AUDIT, name, msg), false);
      }
    }
  }
}
