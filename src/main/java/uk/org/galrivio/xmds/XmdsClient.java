package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.xml.XmlEscapers;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import h.a.a.exceptions.RequestException;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The player's side of XMDS, the CMS's web service: SOAP 1.1 over OkHttp, one request per call,
 * answered by one result element (or a SOAP fault). The CMS is the one AppSettings names.
 */
public class XmdsClient {

    /** The XMDS version this player speaks. */
    public static final int XMDS_VERSION = 5;

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XMDS_NS = "urn:xmds";
    private static final MediaType XML = MediaType.get("text/xml; charset=utf-8");

    public static OkHttpClient httpClient = newHttpClientBuilder().build();

    private static Context appContext;
    private static int xmdsVersion = 0;

    // What the last licence check gave ("licensed", "trial" or "unlicensed").
    private static String licenceStatus = "";

    public static OkHttpClient.Builder newHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
    }

    public static OkHttpClient.Builder httpClientBuilder() {
        return httpClient.newBuilder();
    }

    public static void initialise(Context context) {
        appContext = context.getApplicationContext();
        getXmdsVersion(appContext, true);
    }

    /**
     * A key for this device that stays the same: the MD5 of its Android id, or of an id made once
     * and kept where there is none.
     */
    public static String getHardwareId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (Strings.isNullOrEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("xmds_client", Context.MODE_PRIVATE);
            id = prefs.getString("generatedId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("generatedId", id).apply();
            }
        }
        return Hashing.md5().hashString(id, StandardCharsets.UTF_8).toString();
    }

    /**
     * The XMDS version of the CMS, as its register answer gave it (this player's version until it
     * has registered).
     * @param reload read it again from the settings instead of the value held
     */
    public static int getXmdsVersion(Context context, boolean reload) {
        if (reload || xmdsVersion == 0) {
            xmdsVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("xmdsVersion", XMDS_VERSION);
        }
        return xmdsVersion;
    }

    public static int getVersion(Context context, boolean reload) {
        return getXmdsVersion(context, reload);
    }

    static void setXmdsVersion(Context context, int version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("xmdsVersion", version).apply();
        xmdsVersion = version;
    }

    /** Does the device take the vendor broadcast that switches to an external video input? */
    public static boolean isExternalSourceSupported() {
        return hasReceiver("php.intent.action.EXTERNAL_SOURCE_VIEW");
    }

    /** Does the device take the vendor broadcast that saves a screenshot? */
    public static boolean isScreenshotBroadcastSupported() {
        return hasReceiver("php.intent.action.TAKE_SCREENSHOT");
    }

    private static boolean hasReceiver(String action) {
        if (appContext == null) {
            return false;
        }
        PackageManager pm = appContext.getPackageManager();
        return !pm.queryBroadcastReceivers(new Intent(action), 0).isEmpty();
    }

    /**
     * 1 when the last licence check found a licence, else 3 (the schedule is then the splash only).
     * It is 3 until a check has found one; the result is kept across restarts.
     */
    public static int getStatus(Context context) {
        return LicenceChecker.held(context).getBoolean("licenced", false) ? 1 : 3;
    }

    /**
     * The same state for the layouts: 3 (the default layout carries the not-licenced notice) until a
     * licence check finds a licence, then 1.
     */
    public static int getMode(Context context) {
        return getStatus(context);
    }

    /**
     * Keeps the result of a licence check. Not licenced, the status is "trial" when the licence
     * server last answered with a trial, else "unlicensed".
     */
    public static void setLicenced(Context context, boolean isLicenced) {
        SharedPreferences held = LicenceChecker.held(context);
        held.edit().putBoolean("licenced", isLicenced).commit();
        licenceStatus = isLicenced ? "licensed" : held.getString("status", "").equals("trial") ? "trial" : "unlicensed";
    }

    public static String getLicenceStatus() {
        return licenceStatus;
    }

    // ---- XMDS calls ----

    /**
     * Registers with the CMS at the given address and key (the connect wizard tries ones not yet
     * saved) and returns the answer's display element.
     */
    public static Element registerDisplay(Context context, String cmsAddress, String serverKey, String displayName) throws Exception {
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        String answer = callCms(context, cmsAddress, serverKey, "RegisterDisplay", "displayName", displayName, "clientType", "android",
                "clientVersion", Strings.nullToEmpty(version), "xmdsVersion", "" + XMDS_VERSION);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(answer))).getDocumentElement();
    }

    public static String requiredFiles(Context context) throws Exception {
        return call(context, "RequiredFiles");
    }

    public static byte[] getFile(Context context, String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception {
        return Base64.decode(call(context, "GetFile", "fileId", fileId, "fileType", fileType,
                "chunkOffset", "" + chunkOffset, "chunkSize", "" + chunkSize), Base64.DEFAULT);
    }

    public static String getResource(Context context, int layoutId, String regionId, String mediaId) throws Exception {
        return call(context, "GetResource", "layoutId", "" + layoutId, "regionId", regionId, "mediaId", mediaId);
    }

    public static String schedule(Context context) throws Exception {
        return call(context, "Schedule");
    }

    public static void mediaInventory(Context context, String inventory) throws Exception {
        call(context, "MediaInventory", "mediaInventory", inventory);
    }

    public static void submitLog(Context context, String logXml) throws Exception {
        call(context, "SubmitLog", "logXml", logXml);
    }

    public static void submitStats(Context context, String statXml) throws Exception {
        call(context, "SubmitStats", "statXml", statXml);
    }

    public static void notifyStatus(Context context, String status) throws Exception {
        call(context, "NotifyStatus", "status", status);
    }

    public static void submitScreenShot(Context context, byte[] jpeg) throws Exception {
        call(context, "SubmitScreenShot", "screenShot", Base64.encodeToString(jpeg, Base64.NO_WRAP));
    }

    /** The XMDS address of the CMS at the given address. */
    private static String getXmdsUrl(String address) {
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address + "/xmds.php?v=" + XMDS_VERSION;
    }

    /**
     * Makes one SOAP call, with the server key and hardware key first, then the given name/value
     * pairs, and returns the text of the result element.
     * @throws RequestException when the CMS answers with a fault (a wrong server key, say)
     */
    static String call(Context context, String method, String... params) throws Exception {
        return callCms(context, AppSettings.getCmsAddress(), AppSettings.getServerKey(), method, params);
    }

    private static String callCms(Context context, String cmsAddress, String serverKey, String method, String... params) throws Exception {
        String hardwareKey = AppSettings.getDeviceId();
        if (Strings.isNullOrEmpty(hardwareKey)) {
            hardwareKey = getHardwareId(context);
        }

        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\"><soap:Body>")
                .append("<tns:").append(method).append(" xmlns:tns=\"").append(XMDS_NS).append("\">");
        appendParam(body, "serverKey", serverKey);
        appendParam(body, "hardwareKey", hardwareKey);
        for (int i = 0; i + 1 < params.length; i += 2) {
            appendParam(body, params[i], params[i + 1]);
        }
        body.append("</tns:").append(method).append("></soap:Body></soap:Envelope>");

        Request request = new Request.Builder()
                .url(getXmdsUrl(cmsAddress))
                .header("SOAPAction", "\"" + XMDS_NS + "#" + method + "\"")
                .post(RequestBody.create(body.toString(), XML))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            Document document;
            try (InputStream in = response.body().byteStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().parse(in);
            } catch (Exception e) {
                throw new RequestException(method + ": HTTP " + response.code() + ", no SOAP answer (" + e.getMessage() + ")");
            }

            NodeList faults = document.getElementsByTagNameNS(SOAP_NS, "Fault");
            if (faults.getLength() > 0) {
                NodeList reason = ((Element) faults.item(0)).getElementsByTagName("faultstring");
                throw new RequestException(method + ": " + (reason.getLength() > 0 ? reason.item(0).getTextContent() : "fault"));
            }

            Element answer = firstElement(document.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            Element result = firstElement(answer);
            if (result == null) {
                throw new RequestException(method + ": empty answer");
            }
            return result.getTextContent();
        }
    }

    private static void appendParam(StringBuilder body, String name, String value) {
        body.append('<').append(name).append('>')
                .append(XmlEscapers.xmlContentEscaper().escape(Strings.nullToEmpty(value)))
                .append("</").append(name).append('>');
    }

    private static Element firstElement(Node parent) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
