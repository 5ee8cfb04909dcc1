package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for the password before a protected screen opens. What was typed goes to the activity the
 * dialog is attached to (its Callback), with the dialog, whose item id names the screen.
 */
public class SettingsPasswordDialog extends DialogFragment {
    public interface Callback {
        void onDialogResult(DialogFragment dialog, String result);

        void onDialogDismissed(DialogFragment dialog);
    }

    private int itemId;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText password = (EditText) getActivity().getLayoutInflater().inflate(R.layout.settings_password_dialog, null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_password_title)
                .setView(password)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        ((Callback) getActivity()).onDialogResult(this, password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onDialogDismissed(this);
        }
    }
}
