/*
 * Installs a LogWriter that records level, tag and message. It checks that format arguments are
 * applied, that d() logs at Log.DEBUG, and that when a template cannot be formatted it is logged
 * as it stands.
 */
package h.a.a.faults;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {
  private final List<String> lines = new ArrayList<>();

  @After
  public void tearDown() {
    // The handler is static, so each test puts back null and the recording writer does not outlive
    // the test.
    Logger.setHandler(null);
  }

  @Test
  public void messagesReachTheHandlerWithTheirLevel() {
    Logger.setHandler(new Logger.LogWriter() {
      @Override
      protected void log(int level, String name, String msg, Throwable e) {
        lines.add(level + " " + name + " " + msg);
      }
    });

    Logger.forTag("Player").error("Cannot start %s: %s", "web server", 9696);
    Logger.tag("Layout").d("size: %s", "1920x1080");
    // '% b' in the template makes formatting fail, and the expected line keeps the raw template
    // with its argument dropped.
    Logger.forTag("DisplayManager").warn("Layout 100% broken: %s", "2");

    assertEquals(List.of(
        Log.ERROR + " Player Cannot start web server: 9696",
        Log.DEBUG + " Layout size: 1920x1080",
        Log.WARN + " DisplayManager Layout 100% broken: %s"), lines);
  }
}
