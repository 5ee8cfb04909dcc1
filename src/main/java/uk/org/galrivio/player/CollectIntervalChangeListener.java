/*
 * Updates a list preference's summary to the label of the value just picked.
 */
package uk.org.galrivio.player;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the chosen collect interval as the entry's summary.
 */
public class CollectIntervalChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * The fragment is accepted but not kept.
     */
    public CollectIntervalChangeListener(SettingsFragment fragment) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference list = (ListPreference) preference;
        int index = list.findIndexOfValue(String.valueOf(newValue));
        // A value not among the entries gives index -1, which clears the summary.
        preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
        // Returning true lets the preference store the new value.
        return true;
    }
}
