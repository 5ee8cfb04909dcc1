package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.BiConsumer;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks this display's licence, with the licence server the settings name or with the licence the
 * device holds from an earlier check.
 *
 * The licence server is asked GET {address}?hardwareKey={display id}. It grants a licence by
 * answering 200 with "licensed" on the first line (the whole answer is then held as the licence),
 * or a trial by answering 200 with "trial"; any other answer refuses, and a refusal drops the
 * licence held.
 */
public class LicenceChecker {

    /** The private preferences that hold the licence and the last answer. */
    static final String PREFERENCES = "licence";

    static SharedPreferences held(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Checks with the licence server, then, when that does not grant one, with the licence the device
     * holds, and records the result with XmdsClient.setLicenced.
     * @param onFailure gets "Remote" or "Local" and the exception of each check that failed
     * @return whether the display is licenced
     */
    public static boolean check(Context context, BiConsumer<String, Exception> onFailure) {
        boolean isLicensed = false;
        try {
            isLicensed = checkRemote(context);
        } catch (Exception e) {
            onFailure.accept("Remote", e);
        }
        if (!isLicensed) {
            try {
                isLicensed = checkLocal(context);
            } catch (Exception e) {
                onFailure.accept("Local", e);
            }
        }
        XmdsClient.setLicenced(context, isLicensed);
        return isLicensed;
    }

    /**
     * @return true when the server grants a licence, false for a trial
     * @throws Exception when no server is set, it cannot be reached or it refuses
     */
    public static boolean checkRemote(Context context) throws Exception {
        String address = AppSettings.getLicenceServerAddress();
        if (address.isEmpty()) {
            throw new Exception("No licence server address is set");
        }
        String hardwareKey = AppSettings.getDeviceId();
        HttpUrl url = HttpUrl.get(address).newBuilder().addQueryParameter("hardwareKey", hardwareKey).build();

        try (Response response = XmdsClient.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            String answer = response.body().string();
            String status = answer.trim().split("\n", 2)[0].trim();

            if (response.code() == 200 && status.equals("licensed")) {
                held(context).edit().putString("licence", answer).putString("hardwareKey", hardwareKey).putString("status", status).commit();
                return true;
            } else if (response.code() == 200 && status.equals("trial")) {
                held(context).edit().remove("licence").putString("status", status).commit();
                return false;
            }

            held(context).edit().remove("licence").putString("status", "refused").commit();
            throw new Exception("Licence refused (HTTP " + response.code() + "): " + answer.trim());
        }
    }

    /**
     * @return true when the device holds a licence for this display
     * @throws Exception when it holds none, or one for another display
     */
    public static boolean checkLocal(Context context) throws Exception {
        SharedPreferences held = held(context);
        if (held.getString("licence", null) == null) {
            throw new Exception("No licence is held on this device");
        }
        if (!AppSettings.getDeviceId().equals(held.getString("hardwareKey", ""))) {
            throw new Exception("The licence held is for display " + held.getString("hardwareKey", ""));
        }
        return true;
    }
}
