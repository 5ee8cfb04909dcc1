package signage.player.common.network;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Whether the CMS answers at its address.
 */
public class ServerConnectivity {
    /**
     * True when the CMS address answers an HTTP request, whatever the status.
     */
    public static boolean isXmdsReachable(Context context) {
        if (Strings.isNullOrEmpty(AppSettings.getCmsAddress())) {
            return false;
        }
        try (Response response = XmdsClient.httpClient.newCall(new Request.Builder().url(AppSettings.getCmsUrl()).head().build()).execute()) {
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
