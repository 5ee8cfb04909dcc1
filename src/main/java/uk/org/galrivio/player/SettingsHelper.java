/*
 * Removes from a settings category the preference that the fragment's whole preference screen
 * finds under the given key.
 */
package uk.org.galrivio.player;

import android.preference.PreferenceCategory;

public final class SettingsHelper {
    public static void removePreference(final SettingsFragment settingsFragment, final String key, final PreferenceCategory category) {
        category.removePreference(settingsFragment.getPreferenceScreen().findPreference(key));
    }
}
