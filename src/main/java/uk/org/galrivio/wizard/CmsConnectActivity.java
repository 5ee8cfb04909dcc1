/*
 * Connects the player to a CMS from a form. onCreate loads the shared AppSettings and fills the
 * three fields from what is stored, and the connect button reads them back. Registration runs on a
 * worker thread, and both outcomes return to the UI thread. On success, save writes the values to
 * the default preferences, reloads AppSettings, shows the CMS's message and closes the screen; on
 * failure, the status line shows the error instead.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Connects the player to a CMS: asks for its address, its key and this display's name, and
 * registers with it. Only when the CMS answers are they saved, and the player comes back; an empty
 * address or a refused registration is shown and nothing is saved.
 */
public class CmsConnectActivity extends Activity {
    private EditText address;
    private EditText key;
    private EditText displayName;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cms_connect);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // AppSettings getters read the preferences they were last given, so they are loaded here
        // before being used to fill the fields.
        AppSettings.loadSettings(preferences, getApplicationContext());
        address = findViewById(R.id.cms_address);
        key = findViewById(R.id.cms_key);
        displayName = findViewById(R.id.display_name);
        status = findViewById(R.id.connect_status);
        address.setText(AppSettings.getCmsAddress());
        key.setText(AppSettings.getServerKey());
        displayName.setText(preferences.getString("displayName", ""));
        findViewById(R.id.connect_button).setOnClickListener(v -> connect());
    }

    private void connect() {
        final String cmsAddress = address.getText().toString().trim();
        final String serverKey = key.getText().toString().trim();
        // A blank or whitespace-only name falls back to Build.MODEL, so the display always
        // registers with some name.
        final String name = displayName.getText().toString().trim().isEmpty() ? Build.MODEL : displayName.getText().toString().trim();
        if (cmsAddress.isEmpty()) {
            status.setText(R.string.cms_connect_no_address);
            return;
        }
        status.setText(R.string.cms_connect_registering);
        // registerDisplay does network I/O and must stay off the UI thread. Each result is posted
        // back with runOnUiThread, because views may only be touched there.
        new Thread(() -> {
            try {
                // The "message" attribute of the CMS's reply is what the toast shows after saving.
                String message = XmdsClient.registerDisplay(getApplicationContext(), cmsAddress, serverKey, name).getAttribute("message");
                runOnUiThread(() -> save(cmsAddress, serverKey, name, message));
            } catch (Exception e) {
                runOnUiThread(() -> status.setText(getString(R.string.cms_connect_refused, e.getMessage())));
            }
        }, "CmsConnect").start();
    }

    private void save(String cmsAddress, String serverKey, String name, String message) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.edit().putString("serverAddress", cmsAddress).putString("serverKey", serverKey)
                .putString("displayName", name).commit();
        // The values were already committed above; this points AppSettings at the same preferences
        // so its getters return them.
        AppSettings.saveSettings(preferences, getApplicationContext(), true);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
