package signage.player.common.network;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Whether the CMS answers at its address.
 */
public class ServerConnectivity {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * True when the CMS address answers an HTTP request, whatever the status.
     */
    public static boolean isXmdsReachable(Context context) {
        if (Strings.isNullOrEmpty(AppSettings.getCmsAddress())) {
            return false;
        }
        try (Response response = client.newCall(new Request.Builder().url(AppSettings.getCmsUrl()).head().build()).execute()) {
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
