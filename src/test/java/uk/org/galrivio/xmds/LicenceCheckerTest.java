/*
 * Runs LicenceChecker.check against a separate licence server process that answers with a refusal,
 * while no licence is held locally. Both the remote and the local failure must reach the callback,
 * keyed by where they happened. The status and mode reported by XmdsClient must not change.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceCheckerTest {
  private Context context;
  private SharedPreferences preferences;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    preferences.edit().putString("hardwareKey", "display-1").commit();
    AppSettings.loadSettings(preferences, context);
  }

  @Test
  public void theStandInRefusesAndNoLicenceIsHeld() throws Exception {
    // Starts a second JVM running the given single-file Java source; it is destroyed in the
    // finally block.
    Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/licence/LicenceServerStandIn.java", "0").start();
    try {
      assertEquals(3, XmdsClient.getStatus(context));
      // Blocks until the process prints its first line, which must begin with "listening on "; the
      // rest is stored as the licence server address.
      String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
      preferences.edit().putString("licenceServerAddress", line.substring("listening on ".length())).commit();

      Map<String, String> failures = new HashMap<>();
      // The callback stores each failure's message under its location key, so a repeated key would
      // keep only the last message.
      assertFalse(LicenceChecker.check(context, (where, e) -> failures.put(where, e.getMessage())));
      assertEquals(Map.of("Remote", "Licence refused (HTTP 403): refused", "Local", "No licence is held on this device"), failures);
      assertEquals("unlicensed", XmdsClient.getLicenceStatus());
      // Status and mode read 3 both before and after the failed check.
      assertEquals(3, XmdsClient.getStatus(context));
      assertEquals(3, XmdsClient.getMode(context));
    } finally {
      standIn.destroy();
    }
  }
}
