package uk.org.galrivio.player;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed.
 */
public final class CloseClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
