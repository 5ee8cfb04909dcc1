/*
 * Loads AppSettings from preferences filled with the defaults in R.xml.preferences. It then
 * changes the CMS address, web port and prefix, and checks the values AppSettings derives after
 * saveSettings, plus the error for an unknown command.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {
  @Test
  public void settingsReturnChangesAndDefaults() {
    Context context = RuntimeEnvironment.getApplication();
    PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    AppSettings.loadSettings(preferences, context);

    assertEquals(9696, AppSettings.getWebPort());
    assertEquals("", AppSettings.getCmsAddress());

    preferences.edit().putString("serverAddress", "http://127.0.0.1:8080").putString("webServerPort", "9100").putString("webPrefix", "lib").commit();
    // Values written to the preferences are only seen through AppSettings after this call.
    AppSettings.saveSettings(preferences, context, true);
    assertEquals("http://127.0.0.1:8080/", AppSettings.getCmsUrl());
    assertEquals(9100, AppSettings.getWebPort());
    // Built from host "localhost", port 9100 and prefix "lib", with slashes added around the
    // prefix.
    assertEquals("http://localhost:9100/lib/", AppSettings.getCacheUrlPrefix());

    // No commands have been loaded, so asking for one throws instead of returning a value.
    assertThrows(NoSuchElementException.class, () -> AppSettings.getCommand("reboot"));
  }
}
