/*
 * Drives CmsConnectActivity against a local CMS started from a temporary folder whose
 * serverkey.txt holds the accepted key. It clicks connect three times: with no address, with a
 * wrong key, and with the right key plus a display name. Settings must be saved only after the CMS
 * accepts the key.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CmsConnectActivityTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void registersWithTheCmsAndSavesOnlyWhatItTook() throws Exception {
    Path folder = tmp.newFolder("cms").toPath();
    Files.writeString(folder.resolve("serverkey.txt"), "k123");
    // The server is stopped in the finally block, so its port is freed even when an assertion
    // fails.
    HttpServer server = XmdsTestSupport.startCms(folder);
    try {
      CmsConnectActivity wizard = Robolectric.buildActivity(CmsConnectActivity.class).setup().get();
      XmdsTestSupport.reset(wizard);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(wizard);
      TextView status = wizard.findViewById(R.id.connect_status);
      // The port is read from the running server, since it is not fixed in advance.
      String cms = "http://127.0.0.1:" + server.getAddress().getPort();

      wizard.findViewById(R.id.connect_button).performClick();
      // With the address field empty the activity answers at once, so no wait is needed.
      assertEquals(wizard.getString(R.string.cms_connect_no_address), status.getText().toString());

      ((EditText) wizard.findViewById(R.id.cms_address)).setText(cms);
      ((EditText) wizard.findViewById(R.id.cms_key)).setText("wrong");
      wizard.findViewById(R.id.connect_button).performClick();
      // The refusal arrives asynchronously; this waits until the status text begins with "The CMS
      // refused".
      XmdsTestSupport.waitIdling(() -> status.getText().toString().startsWith("The CMS refused"));
      // After a refusal, neither the stored preference nor the in-memory AppSettings may hold the
      // address.
      assertFalse(preferences.contains("serverAddress"));
      assertEquals("", AppSettings.getCmsAddress());

      ((EditText) wizard.findViewById(R.id.cms_key)).setText("k123");
      ((EditText) wizard.findViewById(R.id.display_name)).setText("Lobby");
      wizard.findViewById(R.id.connect_button).performClick();
      // Success ends the activity, so finishing is the signal that saving is done.
      XmdsTestSupport.waitIdling(() -> wizard.isFinishing());
      assertEquals(cms + "/", AppSettings.getCmsUrl());
      assertEquals("k123", AppSettings.getServerKey());
      assertEquals("Lobby", AppSettings.getDisplayName());
    } finally {
      server.stop(0);
    }
  }
}
