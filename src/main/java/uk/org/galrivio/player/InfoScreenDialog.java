/*
 * The caller hands over the status source through setLayoutController before the dialog is
 * created. onCreateDialog fills both texts once and starts a Timer whose thread, while the dialog
 * is not dismissed, posts refreshRunnable to the UI thread. onDismiss sets the dismissed flag,
 * cancels the timer and drops the source. The timer thread and the UI thread share dismissed and
 * infoSource.
 */
package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import app.database.LogEntry;
import h.a.a.faults.FaultManager;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Shows the status text of a LayoutController and the faults, and refreshes them on a timer until
 * the dialog is dismissed.
 */
public final class InfoScreenDialog extends DialogFragment {

    public boolean dismissed = false;
    /**
     * When this is still null at creation, the texts keep their inflated content and the timer
     * posts nothing.
     */
    public LayoutController infoSource = null;
    public TextView messageText = null;
    public TextView errorText = null;
    public Timer refreshTimer = null;

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final LayoutInflater inflater = this.getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.infoscreen_dialog, null);
        builder.setView(dialogView).setTitle(R.string.infoscreen_dialog_heading);
        try {
            this.messageText = dialogView.findViewById(R.id.infoscreen_text);
            this.errorText = dialogView.findViewById(R.id.infoscreen_error_text);
            // The first fill happens only when a source is set. A missing view lands in the catch
            // below, which sends a log entry to ErrorReporter.
            if (this.infoSource != null) {
                this.messageText.setText(this.infoSource.getStatusText());
                this.errorText.setText(FaultManager.describeFaults());
            }
        }
        catch (NullPointerException e) {
            final LogEntry event = new LogEntry(this.getActivity().getApplicationContext(), "XFA:InfoScreenDialog", "NullPointer setting up info screen - must be one of the text views");
            ErrorReporter.report(event, true);
        }
        builder.setNegativeButton("Close", new CloseClickListener());
        // Refresh the texts every 10 seconds while the dialog is shown
        (this.refreshTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public final void run() {
                try {
                    if (!InfoScreenDialog.this.dismissed && InfoScreenDialog.this.infoSource != null) {
                        InfoScreenDialog.this.getActivity().runOnUiThread(InfoScreenDialog.this.refreshRunnable);
                    }
                }
                catch (NullPointerException ex) {}
            }
        }, 0L, 10000L);
        return builder.create();
    }

    /**
     * This runs on the UI thread and can run after onDismiss has nulled infoSource. The
     * NullPointerException that follows is swallowed.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                if (InfoScreenDialog.this.messageText != null) {
                    InfoScreenDialog.this.messageText.setText(InfoScreenDialog.this.infoSource.getStatusText());
                }
                if (InfoScreenDialog.this.errorText != null) {
                    InfoScreenDialog.this.errorText.setText(FaultManager.describeFaults());
                }
            }
            catch (NullPointerException ex) {}
        }
    };

    public void setLayoutController(final LayoutController layoutController) {
        this.infoSource = layoutController;
    }

    public boolean isDismissed() {
        return this.dismissed;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // The flag is set first, so a tick that is already running skips posting.
        this.dismissed = true;
        if (this.refreshTimer != null) {
            // Timer.cancel stops all later ticks. A tick that is already executing may still
            // finish.
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        this.infoSource = null;
        super.onDismiss(dialog);
    }
}
