package uk.org.galrivio.player;

import android.preference.Preference;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Accepts an e-mail address only when it is empty or looks like one; says so when it refuses.
 */
public class EmailAddressChangeListener implements Preference.OnPreferenceChangeListener {
    private final SettingsFragment fragment;

    public EmailAddressChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String address = String.valueOf(newValue).trim();
        if (address.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return true;
        }
        Toast.makeText(fragment.getActivity(), "Not an e-mail address: " + address, Toast.LENGTH_SHORT).show();
        return false;
    }
}
