package app.display;

import android.preference.Preference;

import events.RootCheckEvent;

/**
 * Posts a RootCheckEvent. Returning true marks the click as handled.
 */
public final class SuCheckClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final RootCheckEvent event = new RootCheckEvent();
        a3.c_2.b().e(event);
        return true;
    }
}
