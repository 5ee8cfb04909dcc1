/*
 * Runs one widget on a layout from creation to teardown. The static factory picks a concrete class
 * by type, and init2 or copyFrom stores its configuration. start publishes a start event and posts
 * durationRunnable for the remaining time. When that fires it removes the view, optionally waits
 * out a delay, then tells either the parent (advanceChild) or the region (mediaExpired). stop
 * publishes the end event with tags, queues one impression dispatcher per preload URI, stops any
 * child audio and queues a requested preload; durationLock and stateLock guard the shared expiry
 * and pause flags.
 */
package app.player.media;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import ads.geo.ImpressionDispatcher;
import app.database.LogEntry;
import h.a.a.faults.Logger;
import de.greenrobot.event.EventBus;
import signage.player.common.events.MediaEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.GeoManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Region;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Base for every widget placed on a layout. One start/stop cycle runs: start posts
 * durationRunnable, the runnable reports expiry once, and stop removes pending callbacks. Child
 * audio items hand their expiry to the parent instead of the layout.
 */
public abstract class Media {
    public String logTag = "XFA:Media";

    /**
     * Guards only the paused flag, through isPaused and setPaused.
     */
    private final Object stateLock = new Object();
    // Used to track the type of media.
    protected String type;
    // Holds a link to the Region that contains this Media item
    protected Region region;
    // Holds a reference to the player
    protected Player player;
    // Holds a reference to the layout scene
    protected AbsoluteLayout scene;
    // Holds a reference to the handler
    protected Handler handler;
    // Validity
    protected DateTime validFrom;
    protected DateTime validTo;
    protected LocalDateTime startedAt;
    /**
     * Set by requestPreload and consumed by stop, which then posts preloadRunnable 500 ms later.
     */
    private boolean preloadPending = false;
    // Our Options
    protected MediaOptions options;

    // Meta
    private String tag;
    protected String mediaId;

    // Widget specific properties
    private boolean paused = false;
    /**
     * True only when ensureHandler built the handler; stop removes durationRunnable only while
     * this is set.
     */
    private boolean handlerCreated = false;

    /**
     * Set by preload, and cleared by both resetState and stop.
     */
    boolean ready = false;

    /**
     * Held for the whole body of durationRunnable so that concurrent posts are checked one after
     * another.
     */
    private final Object durationLock = new Object();
    /**
     * startTime and endTime are SystemClock.uptimeMillis values written by start or setTimes.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Written by expireAt; durationRunnable ignores any run earlier than this uptime, and
     * resetState leaves it unchanged.
     */
    private long expireTime = 0;
    private boolean durationElapsed = false;
    private boolean expireWithoutDelay = false;
    /**
     * Once true, durationRunnable skips the delay branch; expireNow and expireAt set it so expiry
     * skips the delay.
     */
    private boolean viewRemoved = false;
    protected int duration;
    /**
     * Milliseconds, stored by setDelay from seconds.
     */
    private int delay = 0;
    protected int left = 0;
    protected int top = 0;
    protected int width = 0;
    protected int height = 0;
    protected int viewIndex = 0;
    private boolean preloading = false;
    /**
     * -1 means no child audio is running; startChild moves it to 0 and advanceChild steps it
     * forward.
     */
    private int childIndex = -1;

    /**
     * Carried into every MediaEvent this item posts.
     */
    protected boolean isPrimary = true;

    private final ArrayList<String> mediaTags = new ArrayList<>();
    /**
     * Each entry yields one impression dispatcher each time stop publishes an end event.
     */
    private final ArrayList<String> preloadUris = new ArrayList<String>();
    /**
     * Location captured at start, sent alongside the current location when stop queues
     * impressions.
     */
    private Location lastLocation = null;

    public abstract boolean isTransitionCapable();

    public abstract boolean isLoaded();

    private boolean isPreloadPending() {
        return preloadPending;
    }

    /**
     * Posted by stop on a fresh Handler; it hops to the player's UI thread before calling preload.
     */
    Runnable preloadRunnable = new Runnable() {
        @Override
        public void run() {
            Media.this.preloadOnUiThread();
        }
    };

    /**
     * With no player attached, the pending preload is dropped.
     */
    private void preloadOnUiThread() {
        if (player != null) {
            player.runOnUiThread(this::preload);
        }
    }

    /**
     * Schedules expiry secondsRemaining from now; for example, 18 posts the callback 18000 ms
     * later. The zero check reads the duration field, not the argument.
     */
    private void scheduleDuration(int secondsRemaining) {
        // Clears any earlier post first, so only the new schedule can fire.
        handler.removeCallbacks(durationRunnable);
        if (duration <= 0) {
            expireNow();
        } else {
            // A negative argument gives a time already past, so the handler runs the callback as
            // soon as it can.
            handler.postDelayed(durationRunnable, secondsRemaining * 1000L);
        }
    }

    /**
     * Called by a child's durationRunnable: stops the current child and starts the next. After the
     * last child, childIndex equals the size and nothing restarts.
     */
    private void advanceChild() throws Exception {
        if (children == null || children.size() == 0)
            return;

        children.get(childIndex).stop();
        childIndex++;
        if (childIndex < children.size()) {
            children.get(childIndex).start(0);
        }
    }

    /**
     * The type is tested before renderWith, so renderWith matters only when no type matches. For
     * example, type "clock" with renderWith "html" gives HtmlMedia. Type "videoin" without
     * external-source support falls through to the same check.
     */
    public static Media create(String renderWith, String type) throws Exception {
        // Deal with native first
        Media result;

        if (type.equals("image")) {
            result = new ImageElement();
        } else if (type.equals("video")) {
            // The same setting chooses between the ExoPlayer and the older implementations for
            // both video types.
            if (AppSettings.isExoPlayerEnabled()) {
                result = new ExoVideoMedia();
            } else {
                result = new VideoWidget();
            }
        } else if (type.equals("localvideo")) {
            if (AppSettings.isExoPlayerEnabled()) {
                result = new ExoLocalVideoMedia();
            } else {
                result = new LocalVideoElement();
            }
        } else if (type.equals("hls")) {
            result = new HlsMedia();
        } else if (type.equals("text")) {
            result = new TextWidget();
        } else if (type.equals("webpage")) {
            result = new WebPageMedia();
        } else if (type.equals("flash")) {
            result = new FlashMedia();
        } else if (type.equals("ticker")) {
            result = new TickerWidget();
        } else if (type.equals("embedded")) {
            result = new EmbeddedMedia();
        } else if (type.equals("datasetview")) {
            result = new DataSetMedia();
        } else if (type.equals("shellcommand")) {
            result = new ShellCommandWidget();
        } else if (type.equals("audio")) {
            result = new AudioMedia();
        } else if (type.equals("htmlpackage")) {
            result = new HtmlPackageMedia();
        } else if (type.equals("videoin") && XmdsClient.isExternalSourceSupported()) {
            result = new ExternalSourceWidget();
        } else if (renderWith.equals("html")) {
            result = new HtmlMedia();
        } else {
            throw new Exception("Unknown Type");
        }

        return result;
    }

    protected ArrayList<AudioMedia> children = new ArrayList<>();

    /**
     * Clears paused before stopping the child so it does not stay flagged as paused.
     */
    private void stopChild() {
        if (childIndex > -1 && childIndex < children.size()) {
            children.get(childIndex).setPaused(false);
            children.get(childIndex).stop();
        }
        // The next start begins again with the first child
        childIndex = -1;
    }

    /**
     * Setting viewRemoved first makes durationRunnable skip the delay and expire at once, on the
     * UI thread.
     */
    private void expireNow() {
        viewRemoved = true;
        player.runOnUiThread(durationRunnable);
    }

    /**
     * Negative once endTime has passed; for example, endTime 50000 at uptime 52000 gives -2000.
     */
    public long remainingMillis() {
        return endTime - SystemClock.uptimeMillis();
    }

    public ArrayList<String> getMediaTags() {
        return mediaTags;
    }

    public String getType() {
        return type;
    }

    /**
     * Runs at most once per start (durationElapsed), no matter how many copies were posted by
     * start, setDuration, expireAt or expireNow.
     */
    Runnable durationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (durationLock) {
                    Logger.tag(Media.this.logTag).debug("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", Media.this.describe(), SystemClock.uptimeMillis(), expireWithoutDelay);
                    // A second copy of this runnable, or one firing before an expireAt time, ends
                    // here without effect.
                    if (durationElapsed || SystemClock.uptimeMillis() < expireTime) {
                        Logger.tag(Media.this.logTag).debug("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", Media.this.describe(), durationElapsed);
                        return;
                    }

                    // Handle the delay and remove the widget from the screen
                    if (delay > 0 && !viewRemoved) {
                        // First pass with a delay: take the view off the scene and run again after
                        // the delay. The second pass sees viewRemoved and goes on to expire. For
                        // example, with delay 2000 the view disappears at expiry and the layout is
                        // told 2 s later.
                        Media.this.viewRemoved = true;
                        Media.this.removeViewFromScene();
                        handler.postDelayed(durationRunnable, delay);
                        return;
                    }

                    // Only allow the elapsed flag to be set once per lifecycle
                    durationElapsed = true;
                    expireWithoutDelay = true;

                    // Child items hand over to their parent, others tell the layout
                    if (Media.this.parent != null) {
                        // Makes the parent stop this child and start its next one.
                        parent.advanceChild();
                    } else if (Media.this.region != null) {
                        // tell the layout the duration has now elapsed (also known as expired)
                        region.mediaExpired();
                    }
                }
            } catch (NullPointerException npe) {
                // On a null dereference, reports the error and then tries to take the view off the
                // scene.
                if (player != null) {
                    ErrorReporter.report(new LogEntry(player.getApplicationContext(), "Media - durationElapsed", "NPE. E = " + npe.getMessage()));
                }
                // Attempt to remove the element which caused the crash
                try {
                    if (region != null && scene != null && Media.this.getView() != null) {
                        Logger.tag("Scene").debug("durationElapsed: removing view on NPE.");
                        scene.removeView(Media.this.getView());
                    }
                } catch (Exception e) {
                    if (player != null) {
                        ErrorReporter.report(new LogEntry(player.getApplicationContext(), "Media - durationElapsed", "NPE, then unable to remove view. E = " + npe.getMessage()));
                    }
                }
            } catch (Exception ex) {
                // Other failures are only reported, and the view stays where it is.
                ErrorReporter.report(new LogEntry(player.getApplicationContext(), "Media - durationElapsed", "Unable to durationElapsed - probably an animation exception. E = " + ex.getMessage()));
            }
        }
    };
    /**
     * Non-null only after copyFrom; it routes expiry to the parent instead of the region.
     */
    protected Media parent;

    public boolean hasMediaTags() {
        return mediaTags.size() > 0;
    }

    // Media Interface methods.

    public void initialise() {
        // A freshly initialised item counts as paused until setPaused or dispose clears it.
        paused = true;
    }

    public MediaOptions getOptions() {
        return options;
    }

    public boolean isExpireWithoutDelay() {
        return expireWithoutDelay;
    }

    public boolean isActiveNow() {
        return isActiveAt(DateTime.now());
    }

    /**
     * A missing bound becomes ten years from now in that direction. Both ends are exclusive, so a
     * testTime equal to validFrom returns false.
     */
    public boolean isActiveAt(DateTime testTime) {
        DateTime proposedFrom = validFrom;
        if (proposedFrom == null) {
            proposedFrom = DateTime.now().minusYears(10);
        }
        DateTime proposedTo = validTo;
        if (proposedTo == null) {
            proposedTo = DateTime.now().plusYears(10);
        }
        return (testTime.isAfter(proposedFrom) && testTime.isBefore(proposedTo));
    }

    public boolean isPaused() {
        synchronized (stateLock) {
            return paused;
        }
    }

    // Bits we need to know.
    public boolean isPreloading() {
        return preloading;
    }

    // Internal tools
    String describe() {
        // Used in logs and, prefixed with "W", in the details of start and end events.
        return tag + ", mediaId: " + mediaId;
    }

    // Methods used to get things set up.
    protected void setTimes(long start, long end) {
        // Only records the times; nothing is scheduled.
        startTime = start;
        endTime = end;
    }

    public boolean hasTransIn() {
        return options.isAnimated("transIn");
    }

    void positionOffScreenDefault() {
        Bounds targetBounds = region.getBounds();
        positionOffScreen(targetBounds);
    }

    void positionOffScreen(Bounds myBounds) {
        // Copies the bounds, then pushes one edge a full layout size outside so the transIn can
        // start off screen. N puts top at the layout height (below), S at minus the height
        // (above), and W puts left at the layout width. Any other direction, or no animation, puts
        // left at minus the width; for example, with a 1920-wide layout, left becomes -1920.
        Bounds newBounds = new Bounds(myBounds);
        String nudge = options.getString("transInDirection", "");
        if (options.isAnimated("transIn")) {
            switch (nudge) {
                case "N":
                    newBounds.top = region.layout.getBounds().height;
                    break;
                case "S":
                    newBounds.top = region.layout.getBounds().height * -1;
                    break;
                case "W":
                    newBounds.left = region.layout.getBounds().width;
                    break;
                default:
                    newBounds.left = region.layout.getBounds().width * -1;
                    break;
            }
        } else {
            newBounds.left = region.layout.getBounds().width * -1;
        }
        AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(
                newBounds.width,
                newBounds.height,
                newBounds.left,
                newBounds.top
        );
        this.getView().setLayoutParams(newParams);
        Logger.tag(logTag).debug("positionOffScreen: w=%s, h=%s, l=%s, t=%s", newBounds.width, newBounds.height, newBounds.left, newBounds.top);
    }

    public boolean hasTransOut()
    {
        // Needs both a capable subclass and a recognised transOut mode.
        return isTransitionCapable() && options.isAnimated("transOut");
    }

    public abstract View getView();

    public boolean hasView() {
        return true;
    }

    /**
     * Clearing options also sets its internal map to null. Children are disposed and their list
     * dropped, and player, region, scene and handler references are released.
     */
    public void dispose() {
        setPaused(false);
        // This is where we clean up after ourselves.
        if (options != null)
            options.clear();

        if (children != null) {
            for (AudioMedia m : children) {
                m.dispose();
            }
            children.clear();
            children = null;
        }

        options = null;
        region = null;
        player = null;
        scene = null;
        handler = null;
    }

    // Methods we can override.
    public void preload() {
        // Subclasses override this to load content; the base only marks the item ready.
        ready = true;
    }

    void removeViewFromScene() {
        Logger.tag("Scene").debug("removeViewFromScene: %s, children: %s", this.describe(), scene.getChildCount());
        scene.removeView(this.getView());
    }

    void resetState() {
        // Lets a new start expire again; expireWithoutDelay and expireTime are left as they were.
        ready = false;
        durationElapsed = false;
        viewRemoved = false;
    }
    // Lifecycle methods. ---------------------------------------------------------

    public void applyLayoutParams() {
        // Applies the stored left, top, width and height to the view.
        AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(width, height, left, top);
        this.getView().setLayoutParams(newParams);
    }

    public void attach(Player player, AbsoluteLayout scene) {
        this.player = player;
        this.scene = scene;
    }

    public void setPosition(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setPositionFrom(Bounds b) {
        left = b.left;
        top = b.top;
        width = b.width;
        height = b.height;
    }

    public void setDuration(int durationSeconds) {
        long now = SystemClock.uptimeMillis();
        // Whole seconds since startTime, truncated. For example, started 7.9 s ago with 25
        // requested gives elapsed 7, and expiry is scheduled 18 s from now. The duration field
        // itself is not updated.
        int elapsed = (int) ((now - startTime) / 1000);
        Logger.tag(logTag).debug("setDuration: %s. duration: %s, progress: %s", describe(), durationSeconds, elapsed);
        scheduleDuration(durationSeconds - elapsed);
    }

    public void setExpireWithoutDelay(boolean expireWithoutDelay) {
        this.expireWithoutDelay = expireWithoutDelay;
    }

    public void setDelay(int seconds) {
        // For example, 3 seconds is stored as 3000 ms.
        delay = seconds * 1000;
    }

    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public void setPaused(boolean paused) {
        synchronized (stateLock) {
            this.paused = paused;
        }
    }

    void requestPreload() {
        // Only flags the request; the preload is posted at the next stop.
        preloadPending = true;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void addPreloadUris(ArrayList<String> uris) {
        // Appended as given, so duplicate URIs produce duplicate impressions.
        preloadUris.addAll(uris);
    }

    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    public void addChild(AudioMedia m) {
        children.add(m);
    }

    public void setValidTo(DateTime validTo) {
        this.validTo = validTo;
    }

    public void addMediaTag(String tag) {
        mediaTags.add(tag);
    }

    /**
     * Turns this item into a child of parent. A null region stops it reporting expiry to the
     * layout. Duration 0 makes start use 10 s, and isPrimary false is carried into its stat
     * events.
     */
    public void copyFrom(Media parent, MediaOptions options) {

        this.parent = parent;

        // Basics
        tag = parent.describe();
        type = "audio";

        // Position properties
        region = null;
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        viewIndex = 0;

        // Some options
        duration = 0;
        isPrimary = false;
        this.options = options;
    }

    /**
     * Inserts at the region's starting index so views keep their stacking order. When the scene
     * holds fewer children than that index, it appends instead, because addView with an index past
     * the end throws.
     */
    void addViewToScene() {
        Logger.tag("Scene").debug("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s", describe(), region.getZIndex(), region.getStartingViewIndex(), region.getViewStubIndex(), scene.getChildCount());
        View addView = getView();
        if (addView != null) {
            if (scene.getChildCount() < region.getStartingViewIndex())
                scene.addView(addView);
            else
                scene.addView(addView, region.getStartingViewIndex());
        } else {
            Logger.tag("Scene").error("addViewToScene: view is null. Widget type is %s.", type);
        }
    }

    /**
     * Stores configuration only; nothing is scheduled or drawn until attach and start.
     */
    public void init2(Region region, String mediaId, String type, int width, int height, int top, int left, int viewIndex, int duration, boolean isPrimary, MediaOptions options) {
        // Basics
        tag = region.getTag();
        this.mediaId = mediaId;
        this.type = type;

        // Position properties
        this.region = region;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.viewIndex = viewIndex;

        // Some options
        this.duration = duration;
        this.isPrimary = isPrimary;
        this.options = options;
    }

    /**
     * elapsed is in milliseconds. The order matters: resetState clears the expiry flag, the
     * handler must exist before posting, and publishStart needs region and region.layout.
     */
    public void start(int elapsed) throws Exception {

        Logger.tag(logTag).debug("start: %s", describe());

        resetState();

        ensureHandler();

        publishStart();

        int durationSeconds = duration;

        if (durationSeconds == 0) {
            // A zero duration falls back to 10 seconds
            durationSeconds = 10;
            duration = durationSeconds;
        }

        // Record time info
        startTime = SystemClock.uptimeMillis();
        // For example, duration 30 with elapsed 12000 leaves 18000 ms. If elapsed is 40000 the
        // result is negative, so the full 30000 ms is used.
        int remainingDuration = (durationSeconds * 1000) - elapsed;
        if (remainingDuration <= 0)
            remainingDuration = durationSeconds * 1000;
        endTime = startTime + remainingDuration;

        Logger.tag(logTag).debug("start: %s, remainingDuration: %s, start: %s, end: %s", describe(), remainingDuration, startTime, endTime);
        // Posted directly rather than through scheduleDuration, so no earlier post is removed
        // here.
        handler.postDelayed(durationRunnable, remainingDuration);

        startChild();

        // Location is captured only when there are impressions to send and tracking is enabled.
        if (preloadUris.size() > 0 && AppSettings.isLocationTrackingEnabled()) {
            if (GeoManager.isLocationAvailable()) {
                lastLocation = GeoManager.getLocation();
            }
        }
    }

    /**
     * After stop, childIndex is -1, so this starts child 0. On failure, the index returns to -1 so
     * the next stop does nothing to the children.
     */
    void startChild() {
        if (children.size() > 0) {
            try {
                childIndex++;
                children.get(childIndex).start(0);
            } catch (Exception ex) {
                ErrorReporter.report(new LogEntry(player.getApplicationContext(), "Media - Start", "Unable to start child audio. E = " + ex.getMessage()));
                childIndex = -1;
            }
        }
    }

    /**
     * A non-null startedAt is what later allows stop to publish the matching end event.
     */
    void publishStart() {
        startedAt = LocalDateTime.now();
        MediaEvent event = new MediaEvent(MediaEvent.TYPE_START, this.isPrimary);
        event.setDetails("W" + this.describe(), region.layout.getLayoutId(), region.layout.getScheduleId(), this.getMediaId());
        EventBus.getDefault().post(event);
    }

    /**
     * If starting throws anything other than a null dereference, durationRunnable is posted so the
     * region still hears of expiry.
     */
    public void startWithDelay(long delayMillis) {
        // Ensure we have a handler
        ensureHandler();

        // Create a handler to fire after the provided number of milliseconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Media.this.start(0);
                } catch (NullPointerException npe) {
                    Log.e(logTag, "startWithDelay: NPE");
                } catch (Exception ex) {
                    if (player != null) {
                        ErrorReporter.report(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "startWithDelay: Exception starting media: " + ex.getMessage()));
                    } else {
                        Log.e(logTag, "startWithDelay: Player unavailable: " + ex.getMessage());
                    }
                    // Expire this item shortly so playback can continue.
                    if (durationRunnable != null && Media.this.handler != null)
                        Media.this.handler.postDelayed(durationRunnable, 500);
                }
            }
        }, delayMillis);
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so this must run on a thread that
     * has one.
     */
    void ensureHandler() {
        if (this.handler == null) {
            this.handler = new Handler();
            handlerCreated = true;
        }
    }

    public void stop() {
        Logger.tag(logTag).debug("stop: %s", describe());
        // startedAt is cleared here, so the end event and impressions are sent once per start.
        // Items without a region, such as child audio, skip this block.
        if (startedAt != null && region != null && region.layout != null) {
            startedAt = null;
            MediaEvent event = new MediaEvent(MediaEvent.TYPE_END, this.isPrimary);
            event.setDetails("W" + this.describe(), region.layout.getLayoutId(), region.layout.getScheduleId(), this.getMediaId());
            if (this.hasMediaTags()) {
                for (String tag : this.getMediaTags())
                    event.addTag(tag);
            }
            EventBus.getDefault().post(event);

            if (preloadUris.size() > 0) {
                for (String uri : preloadUris) {
                    if (AppSettings.isLocationTrackingEnabled() && GeoManager.isLocationAvailable()) {
                        // Sends both the current location and the one captured at start.
                        ErrorReporter.queue(new ImpressionDispatcher(player.getApplicationContext(), uri, LocalDateTime.now(), GeoManager.getLocation(), lastLocation));
                    } else {
                        ErrorReporter.queue(new ImpressionDispatcher(player.getApplicationContext(), uri, LocalDateTime.now()));
                    }
                }
            }
        }
        // Clear any outstanding callbacks in our handler
        if (this.handlerCreated && this.handler != null)
            this.handler.removeCallbacks(durationRunnable);
        // Stop child audio nodes to keep them in sync
        stopChild();

        // Mark us as no longer preloading
        this.setPreloading(false);

        // After stopping we should definitely not
        // be in a ready state for this widget.
        ready = false;
        // Look for preload pending.
        if (isPreloadPending()) {
            Logger.tag(logTag).debug("stop: preload is requested, queuing preload.");
            // Cleared before posting so that one request gives exactly one preload.
            preloadPending = false;
            // Queue the Preload, but add a short delay.
            try {
                Handler h = new Handler();
                // Delay 500 ms.
                h.postDelayed(preloadRunnable, 500);
            } catch (Exception e) {
                Logger.tag(logTag).error("stop: queued preload failed.");
            }
        }
    }

    /**
     * time is in SystemClock.uptimeMillis. A time already past expires immediately. A future time
     * replaces any pending post, and setting viewRemoved means the delay is skipped. expireTime
     * also makes earlier posted copies do nothing.
     */
    public void expireAt(long time) {
        /*
            Setting the expireAt time overrides any duration that may
            have been set for this element
         */
        expireTime = time;
        long elapseTime = time - SystemClock.uptimeMillis();
        Logger.tag(logTag).debug("expireAt: expired after %s to make tick: %s", elapseTime, time);
        if (elapseTime <= 0) {
            expireNow();
        } else {
            handler.removeCallbacks(durationRunnable);
            viewRemoved = true;
            handler.postAtTime(durationRunnable, time);
        }
    }

    public void extendDuration(int secondsToAdd) {
        // Adds to the stored duration and reschedules from startTime. For example, duration 30
        // plus 15 gives setDuration(45), measured from the start.
        int totalDuration = duration + secondsToAdd;
        setDuration(totalDuration);
    }

    protected int getDelay() {
        return delay;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Non-numeric or null ids give 0, because Integer.parseInt throws NumberFormatException for
     * both.
     */
    public int getMediaIdInt() {
        try {
            return Integer.parseInt(mediaId);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
}
