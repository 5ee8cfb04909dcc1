/*
 * Checks that SettingsPasswordDialog, shown from a Robolectric activity, hands the typed password
 * and its item id to the host's callback and then reports its dismissal. The Host activity records
 * every callback into one list, so both what was passed and the order of the calls can be
 * asserted.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsPasswordDialogTest {
  public static class Host extends Activity implements SettingsPasswordDialog.Callback {
    /**
     * Holds result calls as "itemId:result" strings and dismissal calls as the dialog object
     * itself, in the order they arrive.
     */
    final List<Object> calls = new ArrayList<>();

    @Override
    public void onDialogResult(DialogFragment dialog, String result) {
      calls.add(((SettingsPasswordDialog) dialog).getItemId() + ":" + result);
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {
      calls.add(dialog);
    }
  }

  @Test
  public void handsBackWhatWasTypedThenDismissal() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    SettingsPasswordDialog dialog = new SettingsPasswordDialog();
    dialog.setItemId(R.id.settings);
    dialog.show(host.getFragmentManager(), "SettingsPasswordDialog");
    // Runs the show transaction now, so getDialog returns the built AlertDialog below.
    host.getFragmentManager().executePendingTransactions();

    AlertDialog shown = (AlertDialog) dialog.getDialog();
    ((EditText) shown.findViewById(R.id.settings_password)).setText("secret");
    shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Drains tasks posted to the main looper, so any callback posted by the click has run before
    // the list is checked.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, host.calls.size());
    assertEquals(R.id.settings + ":secret", host.calls.get(0));
    assertSame(dialog, host.calls.get(1));
  }
}
