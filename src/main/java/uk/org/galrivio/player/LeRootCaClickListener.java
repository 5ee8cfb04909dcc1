/*
 * Turns a settings click into a LeRootCaCheckEvent, which SettingsFragment handles on a background
 * thread to install or report the certificate.
 */
package uk.org.galrivio.player;

import android.preference.Preference;

import de.greenrobot.event.EventBus;
import signage.player.common.events.LeRootCaCheckEvent;

/**
 * Posts a LeRootCaCheckEvent. Returning true marks the click as handled.
 */
public final class LeRootCaClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final LeRootCaCheckEvent event = new LeRootCaCheckEvent();
        // The post does not wait; the outcome returns later as a LeRootCaStatusEvent shown in the
        // preference summary.
        EventBus.getDefault().post(event);
        return true;
    }
}
