/*
 * Hosts the settings fragment and listens to the default shared preferences, so edits are pushed
 * through AppSettings.saveSettings. A change to externalStorageLocation is saved at once; any
 * other change only sets a flag, and onStop saves once for the whole visit. It also marks the app
 * active while it is in the foreground.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Settings Activity
 */
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * True when a preference other than externalStorageLocation changed since onStart. It is
     * cleared by onStart and after the save in onStop.
     */
    private boolean settingsChanged = false;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The listener is registered here and removed in onDestroy, so it stays attached for the
        // activity's whole lifetime.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // We are now attached to the foreground of the app.
        Xibo.setActive(true);
    }

    @Override
    protected void onPause() {
        // We are no longer attached to the foreground of the app.
        Xibo.setActive(false);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The storage location is saved immediately instead of waiting for onStop.
        if (key.equals("externalStorageLocation")) {
            AppSettings.saveSettings(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), this.getApplicationContext(), true);
        } else {
            settingsChanged = true;
        }
    }

    @Override
    protected void onStart() {
        // Resetting here means only changes made during this visible period trigger the save in
        // onStop.
        settingsChanged = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // propagate settings changes
        if (settingsChanged) {
            AppSettings.saveSettings(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), this.getApplicationContext(), true);
            settingsChanged = false;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
