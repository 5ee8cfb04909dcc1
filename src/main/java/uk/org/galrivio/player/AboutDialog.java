/*
 * Shows a one-button alert whose title is the app name and whose message fills the about_version
 * string with the version XmdsClient reports.
 */
package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import uk.org.galrivio.xmds.XmdsClient;

/**
 * The about box: the program's name and version.
 */
public class AboutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has a null listener, and AlertDialog buttons close the dialog by default.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, XmdsClient.getVersion(getActivity().getApplicationContext(), false)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
