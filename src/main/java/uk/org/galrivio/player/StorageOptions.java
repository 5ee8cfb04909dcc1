package uk.org.galrivio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage locations the settings screen offers (built by SettingsFragment, internal first).
 */
public class StorageOptions {
    public static final List<StorageOption> options = new ArrayList<>();

    /**
     * Keeps the chosen storage location only while it is still offered; otherwise chooses the
     * first option.
     */
    public static synchronized void update(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String chosen = preferences.getString("externalStorageLocation", "");
        for (StorageOption option : options) {
            if (option.path.equals(chosen)) {
                return;
            }
        }
        if (!options.isEmpty()) {
            preferences.edit().putString("externalStorageLocation", options.get(0).path).commit();
        }
    }
}
