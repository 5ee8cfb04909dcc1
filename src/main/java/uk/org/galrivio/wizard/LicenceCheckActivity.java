/*
 * Shows the licence state and runs LicenceChecker.check again when the button is pressed. The
 * check runs on a plain thread, and the button stays disabled meanwhile so a second check cannot
 * start. Each failure the check reports adds its message as one line. Back on the UI thread those
 * lines are shown, the button is enabled again and the state is redrawn from XmdsClient.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * The licence screen: shows the display's licence state and checks the licence again on request,
 * as the display does (the licence server first, then the licence the device holds).
 */
public class LicenceCheckActivity extends Activity {
    private TextView state;
    private TextView details;
    private TextView result;
    private Button check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_check);

        state = findViewById(R.id.licence_state);
        details = findViewById(R.id.licence_details);
        result = findViewById(R.id.licence_result);
        check = findViewById(R.id.licence_check);
        check.setOnClickListener(v -> runCheck());

        showState();
    }

    private void showState() {
        // Any status other than 3 counts as licensed. Only at status 3 does the licence status
        // tell a trial apart from not licensed.
        if (XmdsClient.getStatus(getApplicationContext()) != 3) {
            state.setText(R.string.licence_licensed);
        } else if (XmdsClient.getLicenceStatus().equals("trial")) {
            state.setText(R.string.licence_trial);
        } else {
            state.setText(R.string.licence_not_licensed);
        }
        details.setText(getString(R.string.licence_details, AppSettings.getDeviceId(), AppSettings.getLicenceServerAddress()));
    }

    private void runCheck() {
        final Context context = getApplicationContext();
        check.setEnabled(false);
        result.setText(R.string.licence_checking);

        new Thread(() -> {
            // Written only by this worker thread, and read after check has returned.
            StringBuilder failures = new StringBuilder();
            LicenceChecker.check(context, (where, e) -> failures.append(e.getMessage()).append('\n'));

            runOnUiThread(() -> {
                // Trimming drops the last newline, and an empty text means no failure was
                // reported.
                result.setText(failures.toString().trim());
                check.setEnabled(true);
                showState();
            });
        }).start();
    }
}
