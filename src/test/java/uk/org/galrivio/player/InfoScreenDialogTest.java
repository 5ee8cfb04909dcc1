/*
 * Shows InfoScreenDialog over a freshly set-up Player, wired to the player's layoutController. It
 * checks that the status view shows the controller's own status text and that the fault view lists
 * a fault added beforehand. The dialog is then dismissed and the fault removed.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import h.a.a.faults.FaultCodes;
import h.a.a.faults.FaultManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfoScreenDialogTest {
  @Test
  public void showsTheStatusTextAndTheFaults() throws Exception {
    XmdsTestSupport.reset(RuntimeEnvironment.getApplication());
    Player player = Robolectric.buildActivity(Player.class).setup().get();
    FaultManager.addFault(FaultCodes.codeStart, "disk", "Library disk full");

    InfoScreenDialog dialog = new InfoScreenDialog();
    dialog.setLayoutController(player.layoutController);
    dialog.show(player.getFragmentManager(), "InfoScreenDialog");
    // show() only queues the fragment transaction. Executing it here creates the dialog, so
    // getDialog() has views to search.
    player.getFragmentManager().executePendingTransactions();
    TextView status = dialog.getDialog().findViewById(R.id.infoscreen_text);
    TextView faults = dialog.getDialog().findViewById(R.id.infoscreen_error_text);
    assertEquals(player.layoutController.getStatusText(), status.getText().toString());
    // The status text is expected to open with the CMS line.
    assertTrue(status.getText().toString().startsWith("CMS: "));
    assertTrue(faults.getText().toString().contains("Library disk full"));

    dialog.dismiss();
    // Dismissal completes on the main looper, so it is idled before isDismissed is asked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(dialog.isDismissed());
    // FaultManager is static, so the fault is removed by its code to keep it from showing up in
    // later tests.
    FaultManager.removeFault(FaultCodes.codeStart);
  }
}
