/*
 * Handles a click by posting a RootCheckEvent on the default EventBus, which SettingsFragment's
 * onEventAsync handler answers, and returns true to mark the click as handled.
 */
package uk.org.galrivio.player;

import android.preference.Preference;

import de.greenrobot.event.EventBus;
import signage.player.common.events.RootCheckEvent;

public final class SuCheckClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final RootCheckEvent event = new RootCheckEvent();
        EventBus.getDefault().post(event);
        return true;
    }
}
