package app.player.media;

import app.database.LogEntry;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Loads the remote URI directly in mode 1 with no offset or scaling. Otherwise it wraps the URI in
 * a local iframe page or fetches the page through refresh.
 */
public class WebPageMedia extends WebViewMedia {
    public final String logTag = "XFA:WebPage";

    private String cacheFileName;
    // The address as the layout gives it, kept since prepareWebPage and refresh put a page in
    // its place
    private String pageUri;

    /**
     * With scaling 50, width 1920 and offsetLeft 100, zoom is 0.5 and the iframe is "3940.0px"
     * wide, shifted left by 100px. Doubles print with a ".0".
     */
    private void prepareWebPage() {
        int offsetLeft = Integer.parseInt(options.getString("offsetLeft", "0"));
        int offsetTop = Integer.parseInt(options.getString("offsetTop", "0"));
        double scaling = Double.parseDouble(options.getString("scaling", "100"));

        // Work out the local file name of our URI
        cacheFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";

        double iframeWidth = width;
        double iframeHeight = height;
        String zoom = "";

        if (scaling != 100) {
            scaling = scaling / 100;
            zoom = "zoom: " + scaling + ";";
            iframeWidth = iframeWidth * (1 / scaling);
            iframeHeight = iframeHeight * (1 / scaling);
        }

        String viewportWidth = "<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>";
        String html = viewportWidth + "<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop + "px;" + zoom + "' scrolling=\"no\" width=\"" + (iframeWidth + offsetLeft) + "px\" height=\"" + (iframeHeight + offsetTop) + "px\" src=\"" + options.getValue("uri") + "\">" + "</body></html>";

        // Create a new temporary file which contains the same as the URI
        saveTempFile(cacheFileName, html);

        // Navigate to the file
        options.put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + cacheFileName);

        setPaused(true);
    }

    @Override
    public void initialise() {
        super.initialise();

        // Decode the URI, unless it is already decoded (it has its "://"): decoding that again
        // would change its escapes, such as %20 or +
        try {
            // If decoding or parsing fails, the method returns before the page is prepared below.
            if (pageUri == null)
                pageUri = options.getValue("uri");
            options.put("uri", pageUri.contains("://") ? pageUri : URLDecoder.decode(pageUri, "UTF-8"));

            URI parsedUri = new URI(options.getValue("uri"));
            String userInfo = parsedUri.getUserInfo();

            if (userInfo != null) {
                // Only the first two colon-separated pieces are used. Userinfo without a colon
                // throws on parts[1] and lands in the catch.
                String[] parts = userInfo.split(":");

                options.put("username", parts[0]);
                options.put("password", parts[1]);
            }
        } catch (Exception e) {
            ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, "WebPage", "Initialize error due to bad encoding of URI for MediaId " + getMediaId()));
            return;
        }

        // These must be set before preload builds the WebView, which reads them.
        transparent = options.getInt("transparency", 1) == 1;

        useCache = AppSettings.isWebCacheEnabled();

        // We have an options field
        int mode = Integer.parseInt(options.getString("modeid", "1"));
        int offsetLeft = Integer.parseInt(options.getString("offsetLeft", "0"));
        int offsetTop = Integer.parseInt(options.getString("offsetTop", "0"));
        double scaling = Double.parseDouble(options.getString("scaling", "100"));
        boolean updateInXmds = options.getString("xmds", "0").equals("1");

        if (mode == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100) {
            // Do nothing
            // URI is still not pointing to a file
            setPaused(true);
        } else if (!updateInXmds && (XmdsClient.getXmdsVersion(player.getApplicationContext(), false) < 4)) {
            prepareWebPage();
        } else {
            refresh();
        }
    }

    @Override
    public void dispose() {
        try {
            cacheFileName = null;
        } catch (Exception e) {
            ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), logTag, "Exception in predestroy: " + e.getMessage()));
        }

        super.dispose();
    }

    @Override
    public boolean isLoaded() {
        return isPaused();
    }
}
