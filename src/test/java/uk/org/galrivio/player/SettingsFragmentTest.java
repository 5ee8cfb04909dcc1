/*
 * Opens SettingsActivity, whose settings fragment fills the content view, and checks the
 * preference screen it builds. A value saved through the edit dialog is read back by AppSettings,
 * and the storage list offers the internal folder, then the external one. Entries are dropped by
 * flag or for an older CMS version, and showing the screen again marks the app active.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsFragmentTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
  /**
   * The first external files folder; setUp marks it mounted so the storage list can offer it.
   */
  private final File external = context.getExternalFilesDirs(null)[0];

  @Before
  public void setUp() throws Exception {
    XmdsTestSupport.reset(context);
    ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
  }

  @Test
  public void savesAChangedPreferenceThatAppSettingsReturns() {
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    SettingsActivity host = controller.get();
    // Runs the pending fragment transaction so findFragmentById finds the settings fragment.
    host.getFragmentManager().executePendingTransactions();
    SettingsFragment fragment = (SettingsFragment) host.getFragmentManager().findFragmentById(android.R.id.content);

    EditTextPreference address = (EditTextPreference) fragment.findPreference("serverAddress");
    // The click opens the edit dialog; the positive button then stores the typed text.
    address.performClick(fragment.getPreferenceScreen());
    AlertDialog dialog = (AlertDialog) address.getDialog();
    address.getEditText().setText("http://127.0.0.1:8080");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    controller.pause().stop();
    // The address was typed without a final slash and getCmsUrl returns it with one added.
    assertEquals("http://127.0.0.1:8080/", AppSettings.getCmsUrl());

    // The storage list offers the internal folder, then the mounted external one, and chooses
    // the internal one when nothing was chosen.
    ListPreference storage = (ListPreference) fragment.findPreference("externalStorageLocation");
    String internal = host.getFilesDir().getAbsolutePath();
    assertEquals(internal, storage.getEntryValues()[0]);
    assertEquals(external.getAbsolutePath(), storage.getEntryValues()[1]);
    assertEquals(internal, preferences.getString("externalStorageLocation", null));
    // An entry whose flag is false is dropped; one whose flag is true stays.
    assertNull(fragment.findPreference("checkLeRootCa"));
    assertNotNull(fragment.findPreference("checkSu"));
  }

  @Test
  public void aScreenShownAgainIsActiveAndShowsTheSuCheck() throws Exception {
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    // Stopping, restarting and resuming the activity marks the app as recently active.
    controller.pause().stop().restart().resume();
    assertTrue(Xibo.isRecentlyActive());

    SettingsFragment fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    Preference su = fragment.findPreference("checkSu");
    CharSequence before = su.getSummary();
    // The su check's click listener is called directly; its result arrives later, so the test
    // waits for the summary to change instead of reading it at once.
    su.getOnPreferenceClickListener().onPreferenceClick(su);
    XmdsTestSupport.waitIdling(() -> !before.equals(su.getSummary()));
  }

  @Test
  public void olderCmsScreenDropsFlaggedEntriesAndNamesTheDisplayAfterTheModel() {
    // An xmdsVersion of 3 is the older CMS; emailAddress and maxLogAge are dropped for it while
    // collectInterval stays.
    preferences.edit().putInt("xmdsVersion", 3).commit();
    SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    host.getFragmentManager().executePendingTransactions();
    SettingsFragment fragment = (SettingsFragment) host.getFragmentManager().findFragmentById(android.R.id.content);

    assertNull(fragment.findPreference("emailAddress"));
    assertNull(fragment.findPreference("maxLogAge"));
    assertNotNull(fragment.findPreference("collectInterval"));
    // With no name stored, displayName is filled with the device model.
    assertEquals(Build.MODEL, ((EditTextPreference) fragment.findPreference("displayName")).getText());
  }
}
