package app.display;

import android.preference.Preference;

import events.LeRootCaCheckEvent;

/**
 * Posts a LeRootCaCheckEvent. Returning true marks the click as handled.
 */
public final class LeRootCaClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final LeRootCaCheckEvent event = new LeRootCaCheckEvent();
        a3.c_2.b().e(event);
        return true;
    }
}
