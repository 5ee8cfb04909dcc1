package uk.org.galrivio.acra;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LogSubmitEvent;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Makes the sender that reports a crash to the CMS as an error log entry (ACRA runs it in its own
 * process, so it reads the settings itself and sends at once).
 */
public class CmsSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return (ctx, report) -> send(ctx, report);
    }

    private static void send(Context context, CrashReportData report) throws ReportSenderException {
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context);
        String message = "Crash: " + report.getProperty(ReportField.STACK_TRACE);
        String log = "<log>" + LogSubmitEvent.trace(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()),
                "error", "ACRA", XmlEscapers.xmlContentEscaper().escape(Strings.nullToEmpty(message))) + "</log>";
        try {
            XmdsClient.submitLog(context, log);
        } catch (Exception e) {
            throw new ReportSenderException("Crash report not sent to the CMS", e);
        }
    }
}
