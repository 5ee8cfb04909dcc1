/*
 * Stores a shell line under the preference key command_greet and loads the settings so
 * CommandRegistry can find "greet". It runs the ShellCommand on this thread and checks the logged
 * message, which joins the command line to its output.
 */
package uk.org.galrivio.command;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import h.a.a.faults.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.CommandRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellCommandTest {
  @After
  public void tearDown() {
    // The log handler is static, so the recording writer is removed after the test.
    Logger.setHandler(null);
  }

  @Test
  public void aConfiguredCommandRunsInTheShellAndItsOutputIsLogged() {
    Context context = RuntimeEnvironment.getApplication();
    // Shell arithmetic turns $((6 * 7)) into 42, so "hello 42" shows the line went through a shell
    // rather than being echoed literally.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("command_greet", "echo hello $((6 * 7))").commit();
    AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context);
    List<String> lines = new ArrayList<>();
    Logger.setHandler(new Logger.LogWriter() {
      @Override
      protected void log(int level, String name, String msg, Throwable e) {
        lines.add(msg);
      }
    });

    // run() is called directly rather than on a thread, so the output is logged before the
    // assertion.
    new ShellCommand(context, CommandRegistry.getCommand("greet")).run();

    // The whole log is the failure message, so a mismatch shows what was written instead.
    assertTrue(lines.toString(), lines.contains("echo hello $((6 * 7)): hello 42"));
  }
}
