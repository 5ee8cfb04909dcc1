package ads.geo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import signage.player.common.events.AdspaceStopEvent;
import h.a.a.exceptions.NoAdsAvailableException;
import h.a.a.faults.FaultManager;
import h.a.a.faults.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.alarms.AdspaceExchangeReceiver;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.GeoManager;
import uk.org.galrivio.player.ScheduleItem;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Handle AXE integration for the player
 */
public class AdspaceExchangeManager {
    // Live AXE
    private final String liveUrl = "https://exchange.ad-network.example/vast/device";

    // Test AXE
    private final String testUrl = "https://test-exchange.ad-network.example/vast/device";

    // Instance variables
    private final String logTag = "AdspaceExchangeManager";
    /**
     * URLs from prefetch extensions, each stored once. Nothing here removes them, so every
     * prefetch() call revisits all of them.
     */
    private final ArrayList<String> prefetchUrls = new ArrayList<>();
    /**
     * Queue of ads waiting to play; the head is the next one offered by acquireAd. Refreshes
     * append, and entries leave only through removeAd or setActive(false).
     */
    private final ArrayList<Ad> ads = new ArrayList<>();
    private final Context context;
    private LocalDateTime lastRequestTime;

    private int shareOfVoice = 0;
    private int avgDuration = 10;
    private boolean active = false;

    /**
     * Constructor
     * @param context Context
     */
    public AdspaceExchangeManager(Context context) {
        this.context = context;
        this.lastRequestTime = LocalDateTime.now()
                .minusDays(1);
    }

    /**
     * Batch prefetch
     * Does an empty prefetch to get a bunch of URLs to cache
     * @param url prefetch url
     */
    private void batchPrefetch(HttpUrl url) {
        Logger.tag(logTag).debug("batchPrefetch: %s", url.toString());

        try {
            OkHttpClient client = XmdsClient.httpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

            // Build a request
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // Fire the request
            Response response = client.newCall(request).execute();
            // The inner finally closes the body even when reading or JSON parsing throws. The
            // outer catch only logs, so a failed prefetch never reaches the caller.
            try {
                // Check whether we've been successful or not
                if (!response.isSuccessful() || response.body() == null)
                    throw new Exception("Prefetch failed: " + response.code());

                // Read the response body
                String body = response.body().string();

                // Try to process the response as Json string array
                if (!Strings.isNullOrEmpty(body)) {
                    List<String> prefetch = new Gson().fromJson(body, new TypeToken<List<String>>() {
                    }.getType());
                    if (prefetch.size() > 0) {
                        for (String media : prefetch) {
                            // A media URL ending in "/m/abc.mp4" becomes "axe_abc.mp4". Media URLs
                            // sharing a last segment map to one file.
                            String fileName = "axe_" + Uri.parse(media).getLastPathSegment();

                            // Do we have this media already?
                            if (!FileManager.getInstance(context).hasFile(context, fileName)) {
                                // Queued only when no file of that name is held yet, so repeated
                                // prefetches do not download it again.
                                ErrorReporter.enqueue(new AdspaceFetcher(context, media, fileName));
                            }
                        }
                    } else {
                        Logger.tag(logTag).info("batchPrefetch: Nothing to prefetch");
                    }
                } else {
                    Logger.tag(logTag).debug("batchPrefetch: nothing to fetch");
                }
            } finally {
                // Make sure we close the response body whatever happens
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } catch (Exception e) {
            Logger.tag(logTag).error("batchPrefetch: e = %s", e.getMessage());
        }
    }

    // Accessors for the ad queue
    private int countAds() {
        return ads.size();
    }

    /**
     * Returns the head without removing it. Callers decide when to call removeAd.
     */
    private Ad nextAd() throws Exception {
        if (countAds() <= 0)
            throw new Exception("No ad at this time");

        return ads.get(0);
    }

    // Error handling over AXE
    private void reportTimeout(Ad ad) {
        // The codes 408, 200 and 203 are substituted into the ad's error URLs.
        fireTrackingUrls(ad.errorUrls, 408);
    }

    private void reportSuccess(Ad ad) {
        fireTrackingUrls(ad.errorUrls, 200);
    }

    private void reportRejected(Ad ad) {
        fireTrackingUrls(ad.errorUrls,203);
    }

    /**
     * Removes every entry with the same identifier, compared case-insensitively, so duplicates
     * appended by repeated refreshes go too. Ad elements without an id attribute all share an
     * empty identifier and are removed together. The list is refilled in place because the field
     * is final.
     */
    private void removeAd(Ad ad) {
        ArrayList<Ad> remaining = new ArrayList<>();
        for (Ad queued : this.ads) {
            if (!queued.identifier.equalsIgnoreCase(ad.identifier))
                remaining.add(queued);
        }

        this.ads.clear();
        this.ads.addAll(remaining);
    }

    /**
     * Fired one after another on the calling thread. A failing URL is logged and the rest are
     * still tried. "…?err=[ERRORCODE]" with 302 becomes "…?err=302".
     */
    private void fireTrackingUrls(ArrayList<String> trackingUrls, int errorCode) {
        for (String url : trackingUrls) {
            try {
                OkHttpClient client = XmdsClient.httpClientBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build();

                // Substitute the error code into the URL
                url = url.replace("[ERRORCODE]", errorCode + "");

                // Build a request
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // Fire the request, closing the response so its connection is released
                client.newCall(request).execute().close();
            } catch (Exception e) {
                Logger.tag(logTag).error("reportError: %s. e = %s", url, e.getMessage());
            }
        }
    }

    /**
     * Request an Ad, or one of the ancestor wrapper ads
     * @param url the request url
     * @return the list of ads
     */
    private ArrayList<Ad> requestAds(HttpUrl url) {
        return fetchAds(url, null);
    }

    /**
     * Request an Ad, or one of the ancestor wrapper ads
     * @param url the request url
     * @param wrapperAd the wrapper ad being followed, or null at the top level
     * @return the list of ads
     */
    private ArrayList<Ad> fetchAds(HttpUrl url, Ad wrapperAd) {
        // Recursive: each followed wrapper calls this again with the same Ad, and ads found at any
        // depth are returned in document order.
        Logger.tag(logTag).debug("request: url: %s, wrapperAd: %s", url.toString(), wrapperAd);

        // Ads collected from this request
        ArrayList<Ad> result = new ArrayList<>();

        try {
            OkHttpClient client = XmdsClient.httpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

            // Build a request
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // Fire the request
            Response response = client.newCall(request).execute();
            try {
                // Check whether we've been successful or not
                if (!response.isSuccessful() || response.body() == null)
                    throw new Exception("Request failed");

                // Read the response body
                String body = response.body().string();

                // Check the headers for SOV and AVG duration
                // if we are the top level add
                if (wrapperAd == null) {
                    // The share of voice is read before the body is parsed, so it updates even
                    // when the response holds no usable ads. A missing or unparsable header keeps
                    // the previous value.
                    String sov = response.header("x-adspace-sov", "");
                    if (!Strings.isNullOrEmpty(sov)) {
                        try {
                            shareOfVoice = Integer.parseInt(sov);
                        } catch (Exception e) {
                            Logger.tag(logTag).info("Error parsing SOV header: " + e.getMessage());
                        }
                    }

                    // Unlike the share of voice, the duration resets to 10 on every top-level
                    // response, so a missing or bad header yields 10.
                    avgDuration = 10; // Default
                    String duration = response.header("x-adspace-avg-duration", "");
                    if (!Strings.isNullOrEmpty(duration)) {
                        try {
                            avgDuration = Integer.parseInt(duration);
                        } catch (Exception e) {
                            Logger.tag(logTag).info("Error parsing SOV header: " + e.getMessage());
                        }
                    }
                }

                // Parse the VAST document, refusing DTDs where the parser allows it
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Set on the factory before newDocumentBuilder is called so the builder picks
                    // it up.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Feature not supported by this parser
                }
                Document doc = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(body)));

                // Look for ads
                if (!doc.getDocumentElement().hasChildNodes()) {
                    throw new Exception("No ads returned this time.");
                } else {
                    boolean hasAds = false;

                    NodeList ads = doc.getDocumentElement().getChildNodes();
                    for (int adsIndex = 0; adsIndex < ads.getLength(); adsIndex++) {
                        // Each Ad element is processed in its own try, so a malformed one is
                        // logged and skipped without losing the others.
                        try {
                            Node adNode = ads.item(adsIndex);
                            if (!(adNode instanceof Element))
                                continue;

                            Element adElement = (Element) adNode;

                            // Is this a wrapper?
                            Ad ad = wrapperAd;

                            // If we are not inside a wrapper, then create a new ad here
                            if (wrapperAd == null) {
                                // Only the top-level response creates Ad objects. A wrapped
                                // response reuses the wrapper's Ad, so error and impression URLs
                                // from every level pile up in one object, while inline values
                                // overwrite earlier ones.
                                ad = new Ad();
                                ad.identifier = adElement.getAttribute("id");
                            } else {
                                // Increment the wrapper ad level, if we exceed 5 levels, then give up
                                wrapperAd.wrapperLevel++;
                            }

                            // getElementsByTagName searches all descendants, not only direct
                            // children, and only the first Wrapper found is followed.
                            NodeList wrapper = adElement.getElementsByTagName("Wrapper");

                            // wrapperLevel is checked against 5 here. Each nested response adds one to
                            // wrapperLevel for every Ad element it holds, so a response with several Ad
                            // elements uses up the limit faster than the nesting depth alone
                            // would.
                            if (wrapper.getLength() > 0) {
                                // wrapped is set only on ads reached through a wrapper, so the
                                // type and duration checks after inline parsing and the 303 report
                                // on failure apply only to those ads.
                                ad.wrapped = true;

                                // Only follow up to 5 levels of wrappers
                                if (ad.wrapperLevel < 5) {
                                    // Wrapper element?
                                    Element wrapperElement = (Element) wrapper.item(0);

                                    // Parse the wrapper/inline contents
                                    HttpUrl nextUrl = null;
                                    NodeList wrapperChildren = wrapperElement.getChildNodes();
                                    for (int wrapperIndex = 0; wrapperIndex < wrapperChildren.getLength(); wrapperIndex++) {
                                        Node wrapperNode = wrapperChildren.item(wrapperIndex);
                                        if (!(wrapperNode instanceof Element))
                                            continue;

                                        Element child = (Element) wrapperNode;
                                        switch (child.getNodeName()) {
                                            case "Error":
                                                ad.errorUrls.add(child.getTextContent());
                                                break;
                                            case "Impression":
                                                ad.impressionUrls.add(child.getTextContent());
                                                break;
                                            case "VASTAdTagURI":
                                                if (AppSettings.isLocationEnabled() && GeoManager.hasLocation()) {
                                                    // An unparsable tag URI gives null here and the call
                                                    // on it throws, which drops this Ad element through
                                                    // the per-node catch. In the branch without
                                                    // location, an unparsable URI instead leaves nextUrl
                                                    // null and fires 302. If there are several tag URIs,
                                                    // the last one wins.
                                                    HttpUrl.Builder urlBuilder = HttpUrl.parse(child.getTextContent()).newBuilder();
                                                    urlBuilder.addQueryParameter("lat", GeoManager.getLocation().getLatitude() + "")
                                                            .addQueryParameter("lng", GeoManager.getLocation().getLongitude() + "");
                                                    nextUrl = urlBuilder.build();
                                                } else {
                                                    nextUrl = HttpUrl.parse(child.getTextContent());
                                                }
                                                break;
                                            case "Extensions":
                                                NodeList extsChildren = child.getElementsByTagName("Extension");
                                                for (int extIndex = 0; extIndex < extsChildren.getLength(); extIndex++) {
                                                    Node extNode = extsChildren.item(extIndex);
                                                    if (!(extNode instanceof Element))
                                                        continue;

                                                    Element ext = (Element) extNode;

                                                    // Validate the extensions
                                                    switch (ext.getAttribute("type")) {
                                                        case "prefetch":
                                                            String prefetchUrl = ext.getTextContent();
                                                            // Stored for the next prefetch() call rather than
                                                            // fetched here.
                                                            if (!prefetchUrls.contains(prefetchUrl)) {
                                                                prefetchUrls.add(prefetchUrl);
                                                            }
                                                            break;

                                                        case "validType":
                                                            // validType and validDuration are checked against the inline media type
                                                            // and duration once the ad is parsed.
                                                            ad.validType = ext.getTextContent();
                                                            break;

                                                        case "validDuration":
                                                            ad.validDuration = ext.getTextContent();
                                                            break;

                                                        default:
                                                            break;
                                                    }
                                                }

                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Without a next URL the wrapper cannot be followed
                                    if (nextUrl == null) {
                                        // Fire error
                                        fireTrackingUrls(ad.errorUrls, 302);
                                        // continue skips InLine parsing for this element, so an Ad
                                        // element holding both Wrapper and InLine is handled only
                                        // as a wrapper.
                                        continue;
                                    } else {
                                        // Fetch this wrapper
                                        try {
                                            result.addAll(fetchAds(nextUrl, ad));
                                        } catch (Exception ignored) {
                                            // The wrapper still counts as a response
                                        }
                                        hasAds = true;
                                        continue;
                                    }
                                } else {
                                    // We have fetched too many levels of wrapper ads
                                    // Fire error
                                    fireTrackingUrls(ad.errorUrls, 302);
                                    continue;
                                }
                            }

                            NodeList inline = adElement.getElementsByTagName("InLine");

                            if (inline.getLength() > 0) {
                                // Inline element?
                                Element inlineElement = (Element) inline.item(0);

                                NodeList inlineChildren = inlineElement.getChildNodes();
                                for (int inlineIndex = 0; inlineIndex < inlineChildren.getLength(); inlineIndex++) {
                                    Node inlineNode = inlineChildren.item(inlineIndex);
                                    if (!(inlineNode instanceof Element))
                                        continue;

                                    Element child = (Element) inlineNode;
                                    switch (child.getNodeName()) {
                                        case "AdTitle":
                                            // We are using this for the ad label
                                            ad.label = child.getTextContent();
                                            break;

                                        case "Error":
                                            ad.errorUrls.add(child.getTextContent());
                                            break;

                                        case "Impression":
                                            // These are the tracking URLs
                                            ad.impressionUrls.add(child.getTextContent());
                                            break;

                                        // Only the first Creative, Duration and MediaFile are
                                        // read. A missing element, or a missing or non-numeric
                                        // width or height, throws, and the per-node catch drops
                                        // the ad.
                                        case "Creatives":
                                            // The creative
                                            Element creativeElement = (Element) child.getElementsByTagName("Creative").item(0);

                                            // Duration of this creative
                                            ad.creativeId = creativeElement.getAttribute("id");
                                            Element adDuration = (Element) creativeElement.getElementsByTagName("Duration").item(0);
                                            ad.durationText = adDuration.getTextContent();

                                            Element mediaFile = (Element) creativeElement.getElementsByTagName("MediaFile").item(0);
                                            ad.width = Integer.parseInt(mediaFile.getAttribute("width"));
                                            ad.height = Integer.parseInt(mediaFile.getAttribute("height"));
                                            ad.mediaType = mediaFile.getAttribute("type");
                                            ad.url = mediaFile.getTextContent();
                                            break;
                                        case "Extensions":
                                            NodeList extsChildren = child.getElementsByTagName("Extension");
                                            for (int extIndex = 0; extIndex < extsChildren.getLength(); extIndex++) {
                                                Node extNode = extsChildren.item(extIndex);
                                                if (!(extNode instanceof Element))
                                                    continue;

                                                Element ext = (Element) extNode;
                                                String type = ext.getAttribute("type");

                                                switch (type) {
                                                    case "geoFence":
                                                        ad.geoEnabled = true;
                                                        ad.geoJson = ext.getTextContent();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // We have finished processing the ad
                                boolean sendReport = false;
                                // An empty validType or "all" accepts any media type. Otherwise the
                                // type must match case-insensitively: validType "video/mp4"
                                // rejects an ad whose MediaFile type is "image/png". A rejected ad
                                // fires its error URLs and is not added to the result.
                                if (ad.wrapped) {
                                    // Should we check for a type and error
                                    if (!Strings.isNullOrEmpty(ad.validType) && !ad.validType.equalsIgnoreCase("all") && !ad.mediaType.equalsIgnoreCase(ad.validType)) {
                                        sendReport = true;
                                        fireTrackingUrls(ad.errorUrls, 200);
                                    } else if (!Strings.isNullOrEmpty(ad.validDuration) && !ad.durationText.equalsIgnoreCase(ad.validDuration)) {
                                        sendReport = true;
                                        fireTrackingUrls(ad.errorUrls, 202);
                                    }
                                }

                                if (!sendReport) {
                                    // This one can be used
                                    ad.fileName = "axe_" + Uri.parse(ad.url).getLastPathSegment();
                                    result.add(ad);
                                    hasAds = true;
                                }
                            }
                        } catch (Exception nodeException) {
                            Logger.tag(logTag).error("request: processing node: e = %s", nodeException.getMessage());
                        }
                    }

                    // Thrown inside the try, so it ends in the catch below. This also happens when
                    // every node failed or was rejected.
                    if (!hasAds)
                        throw new Exception("No ads returned this time.");
                }
            } finally {
                // Make sure we close the response body whatever happens
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } catch (Exception e) {
            Logger.tag(logTag).info("request: e = %s", e.getMessage());
            // Only a wrapped ad reports 303. A failed top-level request fires nothing.
            if (wrapperAd != null && wrapperAd.wrapped) {
                // Fire error
                fireTrackingUrls(wrapperAd.errorUrls, 303);
            }
        }

        // Never null. Every failure yields an empty or partial list, and nothing is thrown to the
        // caller.
        return result;
    }

    /**
     * Configure
     */
    public void configure() {
        // With ads queued and a positive share of voice there is nothing to do. Otherwise a forced
        // refresh runs only when the timestamp check passes.
        if (hasAds() && this.shareOfVoice > 0) {
            Logger.tag(logTag).debug("configure: we do not need to configure this time around");
            return;
        }

        // Only request again once the last request is old enough
        if (this.lastRequestTime.isBefore(LocalDateTime.now().minusMinutes(3))) {
            refreshAds(true);
        }
    }

    /**
     * Refresh ads
     */
    public synchronized void refresh() {
        // Not forced, so it returns early when a share of voice is set and ads are queued.
        refreshAds(false);
    }

    /**
     * Refresh ads
     */
    public synchronized void refreshAds(boolean force) {
        // Stamped before the early return, so even a skipped refresh restarts the interval that
        // configure compares against.
        this.lastRequestTime = LocalDateTime.now();

        // Do we need to do a request?
        if (!force && this.shareOfVoice > 0 && countAds() > 0)
            return;

        // Build our initial ad fetch url
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getBaseUrl()).newBuilder()
                .addPathSegment("request")
                .addPathSegment(AppSettings.getDeviceId())
                .addQueryParameter("ownerKey", AppSettings.getCmsUrl());

        // Coordinates are added only when location is enabled and known. Wrapper tag URIs get the
        // same parameters.
        if (AppSettings.isLocationEnabled() && GeoManager.hasLocation()) {
            urlBuilder.addQueryParameter("lat", GeoManager.getLocation().getLatitude() + "")
                    .addQueryParameter("lng", GeoManager.getLocation().getLongitude() + "");
        }

        // Get the currently available ads and merge with this list
        ads.addAll(requestAds(urlBuilder.build()));
    }

    /**
     * Acquire an ad
     * Throws an exception if no ad can be acquired.
     * @param width
     * @param currentHeight
     * @return the ad
     */
    public Ad acquireAd(int width, int currentHeight) throws Exception {

        // Checks run in a fixed order: geofence, media type, aspect ratio, fault state. Every
        // failure except faulting removes the head ad, so the next call moves on.
        if (!hasAds())
            throw new NoAdsAvailableException();

        // Get the next ad from the ads we have available
        Ad ad = nextAd();
        // Reports run on AsyncTask so the tracking requests stay off the caller's thread.
        if (!ad.isGeoActive()) {
            // Is the ad is not in the fence, then we remove it.

            // Fire a "Timeout" error to the AXE
            AsyncTask.execute(() -> reportTimeout(ad));

            // Remove this ad from the list
            removeAd(ad);

            throw new NoAdsAvailableException("Outside geofence");
        } else if (ad.mediaType.startsWith("video")) {
            // Derived from the type prefix: "video/mp4" gives "video".
            ad.widgetType = "video";
        } else if (ad.mediaType.startsWith("image")) {
            ad.widgetType = "image";
        } else {
            // Fire a "Success" to the AXE
            AsyncTask.execute(() -> reportSuccess(ad));

            removeAd(ad);

            // We have an unsupported type
            throw new NoAdsAvailableException("Type not recognised");
        }

        // Is this ad still able to be used?
        if (width / (double)currentHeight != ad.getAspectRatio()) {

            // Fire a "Rejected" error to the AXE
            AsyncTask.execute(() -> reportRejected(ad));

            // The ratio check above compares doubles exactly: 1920x1080 gives 1.777…, which must
            // equal getAspectRatio() bit for bit. A currentHeight of 0 gives an infinite or NaN
            // ratio rather than an exception.
            removeAd(ad);

            // Dimensions invalid
            throw new NoAdsAvailableException("Dimensions invalid");
        } else if (FaultManager.isFaultActive(ad.fileName)) {
            // Are we currently faulting?
            // Download the Ad for next time, but we won't use it this time
            ad.download(context, true);

            // The ad stays at the head of the queue, so the next call tries the same ad again.
            throw new NoAdsAvailableException("Currently faulting");
        } else {
            // If we had an ad, then we want to move onto the next element
            ad.download(context, false);

            // The ad leaves the queue only after its download is started, and the stop event is
            // posted after removal.
            removeAd(ad);

            // Inform the schedule subscribers
            // this may replace the layout with this one.
            EventBus.getDefault().post(new AdspaceStopEvent());
        }

        return ad;
    }

    public int getAvgDuration()
    {
        return this.avgDuration;
    }

    public int getAdCount() {
        return this.ads.size();
    }

    public int getShareOfVoice() {
        return shareOfVoice;
    }

    public boolean hasAds() {
        return countAds() > 0;
    }

    private final Runnable prefetchRunnable = new Runnable() {
        public void run() {
            prefetch();
        }
    };

    /**
     * Prefetch the media
     */
    public void prefetch() {
        Logger.tag(logTag).debug("prefetch");

        // Prefetch
        HttpUrl prefetchUrl = HttpUrl.parse(getBaseUrl()).newBuilder()
                .addPathSegment("prefetch")
                .addPathSegment(AppSettings.getDeviceId())
                .addQueryParameter("cmsUrl", AppSettings.getCmsUrl())
                .build();

        // The base prefetch runs first, then each stored URL. An unparsable one yields null and is
        // skipped.
        batchPrefetch(prefetchUrl);

        for (String url : prefetchUrls) {
            try {
                HttpUrl prefetch = HttpUrl.parse(url);
                if (prefetch != null) {
                    batchPrefetch(prefetch);
                }
            } catch (Exception e) {
                Logger.tag(logTag).info("Invalid prefetch url: " + url);
            }
        }
    }

    /**
     * Resolve the spot from AXE
     * this will trigger the current layout.
     * @return ScheduleItem
     */
    public ScheduleItem resolveSpot() {
        Logger.tag(logTag).debug("resolveSpot: shareOfVoice: %s", shareOfVoice);

        // Without a share of voice there is no layout to play
        if (this.shareOfVoice <= 0) {
            // Callers must handle null when no share of voice has been received.
            return null;
        }

        return ScheduleItem.createAdSpace(this.avgDuration, this.shareOfVoice);
    }

    /**
     * Set AXE active / Paused status
     * @param active
     */
    public void setActive(boolean active) {
        Logger.tag(logTag).debug("setActive: %s", active);
        // Only a change of state acts, so a repeated setActive(true) does not prefetch or schedule
        // twice. Deactivating clears queued ads but keeps shareOfVoice and the stored prefetch
        // URLs.
        if (this.active != active) {
            if (active) {
                // Runs on AsyncTask so the prefetch requests stay off the caller's thread.
                AsyncTask.execute(prefetchRunnable);

                AdspaceExchangeReceiver.schedule(context);
            } else {
                AdspaceExchangeReceiver.cancel(context);
                ads.clear();
            }
        }

        this.active = active;
    }

    /**
     * Stop
     */
    public void stop() {
        Logger.tag(logTag).debug("stop");
    }

    private String getBaseUrl() {
        // The exchange the settings name (a run points it at this machine), else the live endpoint.
        String url = AppSettings.getAdspaceExchangeUrl();
        return url.isEmpty() ? liveUrl : url;
    }
}
