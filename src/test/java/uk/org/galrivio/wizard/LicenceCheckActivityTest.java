/*
 * Opens LicenceCheckActivity on a device that has a hardware key but no licence server address and
 * no held licence. It runs a check from the button and expects both failure reasons listed one per
 * line, while the state stays "Not licenced".
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceCheckActivityTest {
  @Test
  public void theScreenShowsTheStateAndWhyACheckFailed() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("hardwareKey", "display-1").commit();
    // Settings are loaded before the activity is built, so it starts with the hardware key in
    // place.
    AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context);

    LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
    TextView state = activity.findViewById(R.id.licence_state);
    Button check = activity.findViewById(R.id.licence_check);
    // Before any check runs, the state already reads "Not licenced".
    assertEquals("Not licenced", state.getText().toString());

    check.performClick();
    // Waits until the button reports enabled again, which this test treats as the end of the
    // check.
    XmdsTestSupport.waitIdling(check::isEnabled);

    assertEquals("No licence server address is set\nNo licence is held on this device",
        ((TextView) activity.findViewById(R.id.licence_result)).getText().toString());
    assertEquals("Not licenced", state.getText().toString());
  }
}
