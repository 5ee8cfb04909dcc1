package app.player.media;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import app.database.LogEntry;
import h.a.a.exceptions.ExchangeException;
import h.a.a.faults.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.GetFileRequest;

/**
 * Shows a page in a WebView. preload builds the view on the UI thread, the URL loads early
 * (pre-navigate) or on start, and stop and dispose tear it down.
 */
public class WebViewMedia extends Media {

    public final String logTag = "XFA:WebView";

    private WebView webView;

    boolean transparent   = true;

    /**
     * startRequested is set by start. initialised is set by preload before the UI build is
     * posted. initialiseFinished is set at the end of initialiseWebView. navigated stops the URL
     * loading twice.
     */
    private boolean
            startRequested      = false,
            initialised         = false, 
            initialiseFinished  = false,
            preNavigate         = false,
            navigated           = false;

    private boolean updateStarted = false;

    boolean useCache = true;

    /**
     * Runs from the UI post in preload, or directly from start when preload has not run. The
     * early returns mean repeated calls build at most one WebView per cycle.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initialiseWebView() {
        Logger.tag(logTag).debug("initialiseWebView: %s", describe());

        // Subclasses call setPaused(true) only once their URI is prepared, so an unprepared media
        // never gets a view.
        if ( ! isPaused() ) {
            Logger.tag(logTag).warn("initialiseWebView: %s, Media no longer initialised.", describe());
            return;
        }

        if ( initialiseFinished ) {
            Logger.tag(logTag).warn("initialiseWebView: %s, already finished.", describe());
            return;
        }

        // Create the webView itself
        webView = new WebView(player);

        WebSettings webSettings = webView.getSettings();

        // Enable and setup javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(AppSettings.getPluginState());
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // useCache and transparent are set by the subclass initialise() before this method reads
        // them.
        if (useCache) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setSavePassword(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setNeedInitialFocus(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadsImagesAutomatically(true);

        // Enable Cookies
        // these are required by some HTML and JS libraries.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);

        // Enable third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookies.setAcceptThirdPartyCookies(webView, true);
        }

        // Allow autoplay of video without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Hide the scroll bars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Transparent option
        if (transparent) {
            // Colour 0 is fully transparent ARGB, so the layout behind shows through.
            webView.setBackgroundColor(0);

            // Transparent views use software layers unless the mode is 1. Opaque views use them
            // only when the mode is 0.
            if (AppSettings.getHardwareAccelerationMode() != 1) {
                // Disable hardware acceleration for every transparent webView
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else if (AppSettings.getHardwareAccelerationMode() == 0) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        // Set the web client used for the WebView.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.tag(logTag).debug("onPageFinished: %s, url: %s", describe(), url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUri) {
                // webView stays non-null after removal, so destroyWebView still releases it later.
                Logger.tag(logTag).error("onReceivedError: %s, Code = %s, Description = %s", failingUri, errorCode, description);

                // Remove the WebView from the scene.
                if (webView != null) {
                    Logger.tag("Scene").debug("onReceivedError: removing view on web view error.");

                    scene.removeView(webView);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The handler is only answered when both credentials are non-empty. A null option
                // ends in the catch below, with no answer given.
                try {
                    String username = options.getValue("username");
                    String password = options.getValue("password");

                    if (!username.isEmpty() && !password.isEmpty()) {
                        handler.proceed(username, password);
                    }
                } catch (NullPointerException e) {
                    // Got no auth parameters, leave blank.
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Let the WebView load every URL itself
                return false;
            }
        });

        // Position the webView off screen by default regardless of whether we have a transition
        // or not
        positionOffScreenDefault();

        // The view is placed off screen first, so it stays hidden until startWebView places it or
        // its transition moves it in.
        addViewToScene();

        // Pre-navigated pages start loading during initialisation, so content can be ready at
        // start. navigated stops startWebView from loading the page again.
        if (preNavigate || startRequested) {
            navigated = true;
            // Load the page
            webView.loadUrl(buildUrl());
        }

        // start
        if (startRequested) {
            startWebView();
        }

        // This is set last, so a start arriving earlier takes the startRequested path rather than
        // calling startWebView on a half-built view.
        initialiseFinished = true;
    }

    /**
     * preNavigate is not cleared here. preload recomputes it each time.
     */
    private void resetFlags() {
        startRequested = false;
        initialised = false;
        initialiseFinished = false;
        navigated = false;
    }

    /**
     * If the transition-in animator throws, hasTransitionAnimator stays false and the view is
     * placed directly at its final bounds.
     */
    private void startWebView() {
        Logger.tag(logTag).debug("startWebView: %s", describe());

        // navigate if not navigated
        if (!navigated) {
            Logger.tag(logTag).debug("startWebView: %s, loading %s", describe(), options.getValue("uri"));

            navigated = true;
            webView.loadUrl(buildUrl());
        }

        boolean hasTransitionAnimator = false;

        // Animation
        if (hasTransIn()) {
            try {
                Bounds startBounds = new Bounds(top, left, width, height);

                options.animateIn(region.layout.getBounds(), webView, startBounds).start();

                hasTransitionAnimator = true;
            } catch (Exception ex) {
            }
        }

        // Ensure we are in the correct location (if we have no animation)
        if ( ! hasTransitionAnimator) {
            webView.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        }
    }

    /**
     * Does nothing once webView is null, so stop followed by dispose destroys the view only once.
     */
    private void destroyWebView() {
        // Release webView resources if they are initialised
        if (webView != null) {
            removeViewFromScene();

            // Stop and release
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Below API 28 the current page is replaced first, so it stops before destroy.
                webView.loadUrl("about:blank");
            }

            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Appends the media width as a query parameter. With width 1920, "page.html" becomes
     * "page.html?width=1920" and "page.html?a=1" becomes "page.html?a=1&width=1920".
     */
    private String buildUrl() {
        String url = options.getValue("uri");
        if (url.contains("?")) {
            url += "&width=" + width;
        } else {
            url += "?width=" + width;
        }

        return url;
    }

    @Override
    public View getView() { 
        return webView;
    }

    /**
     * Option values are inserted into the script unquoted, so they must already be valid
     * JavaScript literals. fitText and scaleText are always opposite. A non-numeric scaleFactor
     * throws NumberFormatException here.
     */
    String buildRenderScript(String type) {
        // Script which calls xiboRender with this media's options
        String html = "<script type='text/javascript'>"

                + "   function init() { "

                + "       $('#innerContent').xiboRender({ "
                + "           type: '" + type + "',"
                + "           direction: '" + options.getString("direction", "none") + "',"
                + "           duration: " + duration + ","
                + "           durationIsPerItem: " + ((options.getString("durationIsPerItem", "0").equals("0")) ? "false" : "true") + ","
                + "           numItems: 0,"

                + "           width: " + width + ","
                + "           height: " + height + ","
                + "           originalWidth: " + options.getValue("originalWidth") + ","
                + "           originalHeight: " + options.getValue("originalHeight") + ","
                + "           scrollSpeed: " + options.getString("scrollSpeed", "1") + ","

                + "           fitText: " + ((options.getString("fitText", "0").equals("1")) ? "true" : "false") + ","
                + "           scaleText: " + ((options.getString("fitText", "0").equals("1")) ? "false" : "true") + ","
                + "           scaleFactor: " + Double.parseDouble(options.getValue("scaleFactor"))

                + "       });"

                + "   } "

                + "</script>";

        return html;
    }

    /**
     * The src values are absolute paths in the library folder, where the assets are copied, which
     * relies on setAllowFileAccess(true). jQuery comes first because the plugins after it need it
     * loaded.
     */
    String buildScriptTags() {
        // Put together template from file
        String storeDir = FileManager.getStorageDir(player);

        String jquery = "<script type=\"text/javascript\" src=\"" + storeDir + "/legacy_jquery.min.js\"></script>";
        String jqueryCycle = "<script type=\"text/javascript\" src=\"" + storeDir + "/legacy_jquery-cycle.min.js\"></script>";
        String jqueryMarquee = "<script type=\"text/javascript\" src=\"" + storeDir + "/legacy_jquery.marquee.js\"></script>";
        String jqueryFitText = "<script type=\"text/javascript\" src=\"" + storeDir + "/legacy_jquery.fittext.js\"></script>";
        String xiboRender = "<script type=\"text/javascript\" src=\"" + storeDir + "/legacy_xibo-text-render.js\"></script>";

        return jquery + jqueryCycle + jqueryMarquee + jqueryFitText + xiboRender;
    }

    /**
     * Failure is only logged. The caller still points the uri at this file whether or not it was
     * written.
     */
    void saveTempFile(String cachefileName, String html) {
        try {
            File cacheFile = FileManager.getFile(player, cachefileName);
            Files.write(html.getBytes(), cacheFile);
        } catch (Exception e) {
            ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), logTag, "Unable to save the temporary file to disk for " + mediaId));
        }
    }

    @Override
    public void dispose() {
        Logger.tag(logTag).debug("preDestroy: %s", describe());

        destroyWebView();

        super.dispose();
    }

    /**
     * While still stopping, preload is requested again and state is left untouched. initialised is
     * set before the UI post, so a start arriving meanwhile does not build a second WebView
     * inline.
     */
    @Override
    public void preload() {
        Logger.tag(logTag).debug("preLoad: %s", describe());

        if (isPreloading()) {
            Logger.tag(logTag).debug("preLoad: %s, still stopping", describe());
            requestPreload();
            return;
        }

        resetFlags();
        initialised = true;

        // Check to see if this is a pre-navigate web view.
        preNavigate = getOptions().getInt("isPreNavigate", 0) == 1;

        // Popup the WebView on the UI thread
        player.runOnUiThread(() -> initialiseWebView());

        super.preload();
    }

    /**
     * If the view is already built it starts now. Otherwise startRequested makes initialiseWebView
     * start it when the build finishes.
     */
    @Override
    public void start(int elapsed) throws Exception {
        Logger.tag(logTag).debug("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", describe(), preNavigate, initialised, initialiseFinished, navigated);

        // Start if initialised
        if (initialiseFinished) {
            startWebView();
        }

        // Mark that we have requested to start
        startRequested = true;

        if ( ! initialised) {
            initialiseWebView();
        }

        super.start(elapsed);
    }

    @Override
    public void stop() {
        Logger.tag(logTag).debug("stop: %s", describe());

        resetFlags();

        destroyWebView();

        super.stop();
    }

    /**
     * The update interval is in minutes, so the default here is 5 minutes.
     */
    void refresh() {
        downloadAndLoad(5);
    }

    /**
     * Downloads the HTML (if required) and loads it into the options.
     * @param defaultUpdateInterval Default refresh time if none is supplied.
     */
    void downloadAndLoad(int defaultUpdateInterval) {
        GetFileRequest request;

        updateStarted = true;

        // Work out the local file name of our URI
        final String cachefileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId +".html";

        options.put("cacheFilePath", FileManager.getStorageDir(player) + File.separator + cachefileName);
        options.put("uri", AppSettings.getCacheUrlPrefix() + cachefileName);

        boolean refresh;

        // Find where we have stored this file to.
        File cacheFile;
        try {
            cacheFile = FileManager.getFile(player, cachefileName);

            // refresh the HTML object if we need to (checks lastUpdate time against the time the file was last modified)
            String updateInterval = options.getString("updateInterval", "" + defaultUpdateInterval);
            int updateIntervalInt = Integer.parseInt(updateInterval);
            Date dt = new Date();

            // An interval of 5 refreshes once the file is over 300000 ms old, or older than the
            // layout's lastUpdate. An interval of 0 never refreshes after the first fetch.
            if (cacheFile.exists() && updateIntervalInt != 0) {
                if (cacheFile.lastModified() < region.layout.lastModified || cacheFile.lastModified() + (updateIntervalInt * 60 * 1000) < dt.getTime()) {
                    refresh = true;
                } else {
                    refresh = false;
                }
            } else {
                // Not cached yet (or no update interval), so get it now; no further refresh afterwards.
                refresh = false;

                // Get the file now (before running) so that we have it available for the next run
                try {
                    request = new GetFileRequest(player.getApplicationContext(), region.layout.getLayoutId(), region.regionId, this.mediaId, cachefileName);
                    ErrorReporter.enqueue(request);
                } catch (ExchangeException e) {
                    ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, e.getMessage()));
                }

                // A file still absent after the request goes to the outer catch, which calls
                // setPaused(false) for this cycle.
                if (!cacheFile.exists()) {
                    throw new Exception("File does not exist");
                }
            }

            String html;

            // Read the file and extract the duration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                html = Files.asCharSource(cacheFile, StandardCharsets.UTF_8).read();
            } else {
                html = Files.toString(cacheFile, Charsets.UTF_8);
            }

            try {
                // See if the cached HTML file has the duration
                Pattern p = Pattern.compile("<!-- DURATION=(.*?) -->");

                Matcher m = p.matcher(html);

                if (m.find()) {
                    duration = Integer.parseInt(m.group(1));
                }
            } catch (Exception e) {
                ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "Unable to extract duration. Ex = " + e.getMessage()));
            }
        } catch (Exception e) {
            // We had problems manipulating the cache file on disk.
            setPaused(false);
            return;
        }

        // Refresh is required?
        if (refresh) {
            try {
                request = new GetFileRequest(player.getApplicationContext(), region.layout.getLayoutId(), region.regionId, this.mediaId, cachefileName);
                ErrorReporter.enqueue(request);
            } catch (ExchangeException e) {
                ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, e.getMessage()));
            }
        }

        // Done
        setPaused(true);
        return;
    }

    /**
     * readLine drops line terminators, so the template comes back as one line with no breaks.
     */
    String readAssetHtml() throws IOException {
        AssetManager mngr = player.getAssets();
        InputStream resHandle = mngr.open("xibo.html");
        InputStreamReader resReader = new InputStreamReader(resHandle, "UTF-8");
        BufferedReader resHtml = new BufferedReader(resReader);

        StringBuilder sb = new StringBuilder();
        String line;

        while((line = resHtml.readLine()) != null)
        {
            sb.append(line);
        }

        resHtml.close();
        resReader.close();
        resHandle.close();

        return sb.toString();
    }

    @Override
    public boolean isTransitionCapable() {
        return true;
    }

    /**
     * Always true here. Subclasses that prepare a file override this with isPaused().
     */
    @Override
    public boolean isLoaded() {
        return true;
    }
}
