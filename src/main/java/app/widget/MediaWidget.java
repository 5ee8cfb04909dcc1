/*
 * Represents one piece of media shown in a layout region and drives its timed life. `createWidget`
 * maps a render type to a concrete subclass; the factories then set the player and scene and call
 * `init`. `start` schedules `expiryTask` on `handler` and starts the first child audio. `stop`
 * fires impression beacons, posts end stats and cancels the pending expiry. The timing fields
 * (`expireAt`, `durationElapsed`, `expiryDelayed`, `syncFollower`) are shared with
 * `DurationElapsed`, which reads and updates them under `durationLock`. `preDestroy` drops the
 * references, so methods that use `region`, `scene`, `options` or `handler` without checks must
 * not run after it.
 */
package app.widget;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import de.greenrobot.event.EventBus;

import app.display.Bounds;
import app.display.LayoutChildFilter;
import app.display.MediaItem;
import app.display.SyncState;

import reporting.ErrorUtil;
import reporting.LogEvent;

import cms.task.AppSettings;
import cms.task.DeviceInfo;
import cms.task.ErrorReporter;

import events.WidgetStatEvent;

import logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Player;

import ads.BeaconTask;
import ads.WidgetData;

import java.util.ArrayList;
import java.util.Random;

/**
 * Subclasses supply the view and the load and content checks. All state is public because the task
 * classes this widget creates, `DurationElapsed` and `PreloadRunnable`, read and change it
 * directly.
 */
public abstract class MediaWidget {
    public String logTag = "XFA:Media";

    public Handler handler;
    public final Object lock = new Object();
    /**
     * Random value in the range 20 to 10019. It is not checked against other widgets, so two
     * widgets can share it. It feeds `getViewTag` and `getDescription`.
     */
    public final int uniqueId = new Random().nextInt(10000) + 20;
    public int duration = 0;
    public String widgetType;
    public int width = 0;
    public int height = 0;
    public int top = 0;
    public int left = 0;
    public boolean expired = false;
    public boolean hasHandler = false;
    public boolean stopped = false;

    /* >> Timers << */
    public final Object durationLock = new Object();

    /**
     * The timestamps below are `SystemClock.uptimeMillis` milliseconds, so deep sleep pauses them.
     */
    public long startUptime = 0;
    public long endUptime = 0;
    /**
     * `DurationElapsed` returns early while the current uptime is below this value. Left at 0, it
     * never blocks a run.
     */
    public long expireAt = 0;
    public long lastTickTime = 0;
    /**
     * Set by `DurationElapsed` once expiry goes ahead, so later runs of the same task are skipped;
     * `resetState` clears it for the next start.
     */
    public boolean durationElapsed = false;
    public boolean expireWithoutDelay = false;
    /**
     * For a sync follower, the first elapsed run sees this false, sets it, and reposts itself 3000
     * ms later. `expireAt` and `setDuration` set it beforehand, so their scheduled run expires at
     * once.
     */
    public boolean expiryDelayed = false;
    public boolean syncFollower = false;
    public boolean paused = false;

    /* >> when set, a preload is queued once the widget has stopped << */
    public boolean preloadRequested = false;
    /**
     * -1 means no child has been started. `startChild` increments before starting, so the first
     * child runs at index 0.
     */
    public int currentChildIndex = -1;
    public String mediaId;
    public String regionName;
    public int regionId;
    public DateTime startTime;
    public DateTime endTime;
    public Player player;
    public LayoutChildFilter scene;
    public MediaItem region;
    public MediaOptions options;
    /* >> start of stat reporting << */
    public boolean statsEnabled = true;
    public final ArrayList<String> statTags = new ArrayList<>();
    public final ArrayList<String> impressionUrls = new ArrayList<>();
    public final ArrayList<String> errorUrls = new ArrayList<>();
    public LocalDateTime startLocalTime;
    public Location location = null;
    /* >> end of stat reporting << */

    /* >> child audio << */
    public ArrayList<AudioWidget> childWidgets = new ArrayList<>();
    /**
     * When set, `DurationElapsed` hands over to this widget's children through `playNextChild`
     * instead of expiring the region.
     */
    public MediaWidget nextWidget;

    /**
     * Each widget owns one instance of each task. Posting and `removeCallbacks` use the same
     * object, so cancelling matches the earlier post.
     */
    public PreloadRunnable preloadTask = new PreloadRunnable(this);
    public DurationElapsed expiryTask = new DurationElapsed(this);


    /**
     * returns the android.view.View representing this object
     */
    public abstract View getView();

    /**
     * Stops the current child audio of the given widget and starts the next one, if there is one.
     */
    public static void playNextChild(MediaWidget widget) {
        // Stops the current child and moves the index on. Past the last child nothing starts, and
        // the index is left equal to the list size, so `stop`'s range check skips any child stop.
        if (widget.childWidgets == null || widget.childWidgets.size() == 0) return;

        widget.childWidgets.get(widget.currentChildIndex).stop();
        widget.currentChildIndex++;

        if (widget.currentChildIndex < widget.childWidgets.size())
            widget.childWidgets.get(widget.currentChildIndex).start(0);
    }

    /**
     * Checks run in order on `renderType`; `mediaType` only matters once every render type has
     * failed. For "videoin", a device with video input gets `VideoInWidget`, otherwise the legacy
     * flag picks `LegacyVideoInWidget`. If neither holds, the checks fall through to "spacer",
     * "ssp" and the html case, and otherwise throw.
     */
    public static MediaWidget createWidget(String mediaType, String renderType) throws Exception {
        MediaWidget widget;

        if (renderType.equals("image")) {
            widget = new ImageWidget();

        } else if (renderType.equals("video")) {
            if (AppSettings.isHardwareVideoEnabled()) {
                widget = new VideoWidget();
            } else {
                widget = new StreamVideoWidget();
            }
        } else if (renderType.equals("localvideo")) {
            if (AppSettings.isHardwareVideoEnabled()) {
                widget = new LocalStreamVideoWidget();
            } else {
                widget = new LocalVideoWidget();
            }
        } else if (renderType.equals("hls")) {
            widget = new HlsWidget();

        } else if (renderType.equals("text")) {
            widget = new TextWidget();

        } else if (renderType.equals("webpage")) {
            widget = new WebPageWidget();

        } else if (renderType.equals("flash")) {
            widget = new ClientNotification();

        } else if (renderType.equals("ticker")) {
            widget = new TickerWidget();
        } else if (renderType.equals("embedded")) {
            widget = new EmbeddedWidget();
        } else if (renderType.equals("datasetview")) {
            widget = new DatasetViewWidget();
        } else if (renderType.equals("shellcommand")) {
            widget = new ShellCommandWidget();
        } else if (renderType.equals("audio")) {
            widget = new AudioWidget();
        } else if (renderType.equals("htmlpackage")) {
            widget = new HtmlPackageWidget();
        } else if (renderType.equals("videoin") && DeviceInfo.hasVideoIn()) {
            widget = new VideoInWidget();
        } else if (renderType.equals("videoin") && DeviceInfo.legacyVideoIn) {
            widget = new LegacyVideoInWidget();
        } else if (renderType.equals("spacer")) {
            widget = new SpacerWidget();
        } else if (renderType.equals("ssp")) {
            widget = new SspWidget();
        } else if (mediaType.equals("html")) {
            // Reached only for an html media type with an unmatched render type; the flag passed
            // is true only when the render type is "global".
            widget = new TickerWidget(renderType.equals("global"));
        } else {
            throw new Exception("Unknown Type");
        }

        return widget;
    }

    /**
     * Builds a widget that fills the whole region from ad data. Stats are disabled, the media id
     * is the fixed "axe", and the only option is "uri". The duration comes from
     * `WidgetData.parseDuration` on the data's uri.
     */
    public static MediaWidget createNativeWidget(Player player, LayoutChildFilter filter, MediaItem region, WidgetData data) throws Exception {
        final MediaWidget widget = MediaWidget.createWidget("native", data.type);
        widget.player = player;
        widget.scene = filter;
        widget.statTags.add("id: " + data.id + ",adId:" + (String) null + ",creativeId:" + data.creativeId);
        widget.impressionUrls.addAll(data.impressions);
        widget.errorUrls.addAll(data.errors);

        Bounds bounds = region.getBounds();

        final MediaOptions options = new MediaOptions();
        options.setOption("uri", data.getUri());

        widget.init(region, "axe", data.type, bounds.width, bounds.height, bounds.top, bounds.left,
                WidgetData.parseDuration(data.uri), false, options);
        return widget;
    }

    /**
     * Fills the region with an empty widget for 2 seconds with stats disabled.
     */
    public static MediaWidget createSpacer(Player player, LayoutChildFilter filter, MediaItem region, String mediaId) throws Exception {
        final MediaWidget widget = MediaWidget.createWidget("native", "spacer");
        widget.player = player;
        widget.scene = filter;

        Bounds bounds = region.getBounds();

        final MediaOptions options = new MediaOptions();

        widget.init(region, mediaId, "spacer", bounds.width, bounds.height, bounds.top, bounds.left,
                2, false, options);
        return widget;
    }

    /**
     * `widgetOffset` is the number of milliseconds already played. Example: duration 10, offset
     * 4000 gives 6000, so expiry is posted 6000 ms out and `endUptime` is `startUptime` + 6000. An
     * offset of 12000 gives -2000, which falls back to the full 10000.
     */
    public void start(int widgetOffset) {
        Logger.forTag(logTag).debug("start: %s", getDescription());
        resetState();
        ensureHandler();
        reportStart();

        // default to 10 seconds when no duration is set
        if (duration == 0)
            duration = 10;

        startUptime = SystemClock.uptimeMillis();

        int remainingDuration = (duration * 1000) - widgetOffset;
        if (remainingDuration <= 0) {
            remainingDuration = duration * 1000;
        }

        endUptime = startUptime + remainingDuration;
        Logger.forTag(logTag).debug("start: %s, remainingDuration: %s, start: %s, end: %s", getDescription(), remainingDuration, startUptime, endUptime);
        handler.postDelayed(expiryTask, remainingDuration);

        startChild();
    }

    /**
     * On failure the index returns to -1, so `stop` does not try to stop a child that never
     * started.
     */
    public final void startChild() {
        if (childWidgets.size() > 0) {
            try {
                currentChildIndex++;
                childWidgets.get(currentChildIndex).start(0);
            } catch (Exception ex) {
                ErrorReporter.report(new LogEvent(player.getApplicationContext(), "Media - Start", ErrorUtil.describe(ex, new StringBuilder("Unable to start child audio. E = "))), true);
                currentChildIndex = -1;
            }
        }
    }

    /**
     * The start time taken here is what `stop` checks before firing beacons and end stats. The
     * location is captured only when there are impression URLs and both stats and sync are active.
     */
    public final void reportStart() {
        startLocalTime = new LocalDateTime();

        // remember the current location for the impression beacons
        if (impressionUrls.size() > 0 && AppSettings.statsEnabled && SyncState.active) {
            location = SyncState.location;
        }

        // Child audio has no region, so only top-level widgets post `widget_start`.
        if (region != null && region.layout != null) {
            // report widget stats (if its not a child widget)
            WidgetStatEvent event = new WidgetStatEvent("widget_start", statsEnabled);
            String widgetId = "W" + getDescription();
            int sequence = region.layout.layoutInfo.sequence;
            int layoutId = region.layout.layoutId;
            String mediaId = this.mediaId;
            event.widgetId = widgetId;
            event.sequence = sequence;
            event.layoutId = layoutId;
            event.mediaId = mediaId;
            EventBus.getDefault().post(event);
        } else {
            Logger.forTag(logTag).debug("startStat: skipping stats as there is no region. Probably child audio.");
        }
    }

    /**
     * Beacons and the `widget_end` event are sent only if `reportStart` ran with a region and
     * layout. Clearing `startLocalTime` afterwards limits them to once per start.
     */
    public void stop() {
        Logger.forTag(logTag).debug("stop: %s", getDescription());

        if (startLocalTime != null && region != null && region.layout != null) {
            // if we have beacons (impression URLs), fire them
            if (impressionUrls.size() > 0) {
                for (String impressionUrl : impressionUrls) {
                    BeaconTask task;
                    // With stats and sync active, the beacon carries both the current sync
                    // location and the one captured at start.
                    if (AppSettings.statsEnabled && SyncState.active)
                        task = new BeaconTask(player.getApplicationContext(), impressionUrl, startLocalTime, new LocalDateTime(), SyncState.location, this.location);
                    else
                        task = new BeaconTask(player.getApplicationContext(), impressionUrl, startLocalTime, new LocalDateTime());

                    ErrorReporter.taskQueue.executor.execute(task);
                }
            }

            // clear the start local time, so we don't run the impression URL task twice.
            startLocalTime = null;

            // report widget stats (if its not a child widget)
            WidgetStatEvent event = new WidgetStatEvent("widget_end", statsEnabled);
            String widgetId = "W" + getDescription();
            int sequence = region.layout.layoutInfo.sequence;
            int layoutId = region.layout.layoutId;
            String mediaId = this.mediaId;
            event.widgetId = widgetId;
            event.sequence = sequence;
            event.layoutId = layoutId;
            event.mediaId = mediaId;
            if (statTags.size() > 0) {
                for (String statTag : statTags)
                    event.tags.add(statTag);
            }
            EventBus.getDefault().post(event);
        }

        // cancel any pending delayed tasks
        if (hasHandler && handler != null) {
            // Without this removal a stopped widget could still run `DurationElapsed` and expire
            // its region or start a child.
            handler.removeCallbacks(expiryTask);
        }

        // stop any child widgets
        if (currentChildIndex > -1 && currentChildIndex < childWidgets.size()) {
            // The current child is marked unexpired before being stopped.
            childWidgets.get(currentChildIndex).setExpired(false);
            childWidgets.get(currentChildIndex).stop();
        }

        setPaused(false);
        stopped = false;

        // handle any preload requests
        if (preloadRequested) {
            Logger.forTag(logTag).debug("stop: preload is requested, queuing preload.");
            preloadRequested = false;
            try {
                // The new `Handler` binds to the calling thread's looper. On a thread without one
                // it throws, and the failure is only logged.
                new Handler().postDelayed(preloadTask, 500);
            } catch (Exception e) {
                Logger.forTag(logTag).error("stop: queued preload failed.");
            }
        }
    }

    /**
     * Adds this view type to the parent scene.
     */
    public final void addViewToScene() {
        // Requires `region` and `scene` to be set; both are dereferenced here before any check.
        Logger.forTag("Scene").debug("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s"
                , getDescription(), region.zIndex, region.startingViewIndex, region.viewStub == null ? region.startingViewIndex : region.sceneHolder.container.indexOfChild(region.viewStub), scene.getChildCount());

        View view = getView();
        if (view != null) {
            // Example: with 3 children and a starting index of 5, the view is appended at position
            // 3. With 6 children, it is inserted at 5 and later views shift up.
            if (scene.getChildCount() < region.startingViewIndex) {
                // starting index is past the end of the current scene, so just append
                view.setTag(getViewTag());
                scene.layout.addView(view);
            } else {
                // insert at the region's starting index to keep the layering order
                view.setTag(getViewTag());
                scene.layout.addView(view, region.startingViewIndex);
            }
        } else {
            Logger.forTag("Scene").error("addViewToScene: %s, view is null. Widget type is %s.", getDescription(), widgetType);
        }
    }

    public final void sendErrorBeacons() {
        if (errorUrls.size() > 0) {
            for (String errorUrl : errorUrls) {
                // Each error URL has its "[ERRORCODE]" placeholder replaced with "405".
                BeaconTask task = new BeaconTask(player.getApplicationContext(), errorUrl.replace("[ERRORCODE]", "405"), new LocalDateTime());
                ErrorReporter.taskQueue.executor.execute(task);
            }
        }
    }

    /**
     * The handler is created once, on whichever thread first calls this. `hasHandler` lets `stop`
     * tell whether a handler was ever made.
     */
    public final void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
            hasHandler = true;
        }
    }

    /**
     * `tick` is an absolute uptime in milliseconds. Example: at now=1000 with tick=1500 the task
     * is posted for 1500; with tick=900 it runs at once on the UI thread. Storing `expireAt` makes
     * `DurationElapsed` ignore any run that fires before `tick`.
     */
    public final void expireAt(long tick) {
        expireAt = tick;

        long now = SystemClock.uptimeMillis();
        long delay = tick - now;
        Logger.forTag(logTag).debug("expireAt: %s, expire after %s to make tick: %s", getDescription(), delay, tick);

        // cancel any pending expiry before scheduling the new one
        handler.removeCallbacks(expiryTask);

        if (delay <= 0) {
            expiryDelayed = true;
            player.runOnUiThread(expiryTask);
        } else {
            expiryDelayed = true;
            handler.postAtTime(expiryTask, tick);
        }
    }

    /**
     * get parent id from options.
     */
    public final String getParentWidgetId() {
        return options.getOptionOr("parentWidgetId", "");
    }

    public final String getViewTag() {
        // Example: region 3, unique id 57, type "image" gives "3_57_image". The view gets this tag
        // before it is added or removed.
        return regionId + "_" + uniqueId + "_" + widgetType;
    }

    public void markExpired() {
        expired = true;
    }

    public abstract boolean hasContent();

    /**
     * Reads and `setExpired` synchronize on `lock`; `markExpired` writes the field without it.
     */
    public final boolean isExpired() {
        synchronized (lock) {
            return expired;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public abstract boolean isLoaded();

    public final String getDescription() {
        return regionName + ", mediaId: " + mediaId + "(" + uniqueId + ")";
    }

    /**
     * Transform view location to offscreen, off the left edge of the display unless a transIn
     * direction points to another edge.
     *
     * @param parentBounds parent bounds.
     */
    public final void positionOffScreen(Bounds parentBounds) {
        // Width and height come from the parent bounds. Only the offset changes, and it is
        // measured against the display size rather than the parent.
        ViewGroup.LayoutParams params;
        int w = parentBounds.width, h = parentBounds.height;
        int l = parentBounds.left, t = parentBounds.top;

        // or off to some edge
        String direction = options.getOptionOr("transInDirection", "");
        // "N" puts the view below the display, "S" above it, and "W" past the right edge. Any
        // other value, including "E", "" or compound values such as "NE", puts it past the left
        // edge. Example: on a 1920-wide display, `l` is -1920.
        if (options.isTransition("transIn")) {
            switch (direction) {
                case "N":
                    t = region.layout.display.height;
                    break;

                case "S":
                    t = region.layout.display.height * -1;
                    break;

                case "W":
                    l = region.layout.display.width;
                    break;

                default:
                    l = region.layout.display.width * -1;
                    break;
            }

        } else {
            l = region.layout.display.width * -1;
        }

        params = new AbsoluteLayout.LayoutParams(w, h, l, t);
        getView().setLayoutParams(params);

        Logger.forTag(logTag).debug("positionOffScreen: %s, w=%s, h=%s, l=%s, t=%s", getDescription(), w, h, l, t);
    }

    /**
     * Releases the options, child widgets and references held by this widget.
     */
    public void preDestroy() {
        // Child audio widgets are destroyed first, then every reference is dropped so the layout
        // objects can be collected.
        Logger.forTag(logTag).debug("preDestroy: %s - %s", mediaId, widgetType);
        setExpired(false);

        if (options != null) {
            options.values.clear();
            options.values = null;
        }

        if (childWidgets != null) {
            for (AudioWidget widget : childWidgets)
                widget.preDestroy();

            childWidgets.clear();
            childWidgets = null;
        }

        options = null;
        region = null;
        player = null;
        scene = null;
        handler = null;
    }

    public void markStopped() {
        this.stopped = true;
    }

    /**
     * Remove this view type from the parent.
     */
    public final void removeViewFromScene() {
        Logger.forTag("Scene").debug("removeViewFromScene: %s, children: %s", getDescription(), scene.getChildCount());
        View view = getView();
        if (view != null) {
            view.setTag(getViewTag());
            scene.layout.removeView(view);
        }
    }

    /**
     * Without clearing `durationElapsed`, a restarted widget's expiry task would be skipped as a
     * duplicate.
     */
    public final void resetState() {
        stopped = false;
        durationElapsed = false;
        expiryDelayed = false;
    }

    /**
     * The argument is a new total duration in seconds, and elapsed whole seconds are subtracted
     * from it. Example: started 4500 ms ago with a new duration of 10, the runtime is 4, so expiry
     * is reposted 6000 ms out. A new duration of 3 gives -1, so it runs immediately. Only the
     * parameter changes; the `duration` field keeps its value.
     */
    public final void setDuration(int duration) {
        int runtimeSeconds = (int)((SystemClock.uptimeMillis() - startUptime) / 1000);
        Logger.forTag(logTag).debug("setDuration: %s. duration: %s, progress: %s", getDescription(), duration, runtimeSeconds);

        duration = duration - runtimeSeconds; // leave current progress
        long remainingDuration = duration * 1000L;
        handler.removeCallbacks(expiryTask);
        if (duration <= 0) {
            expiryDelayed = true;
            player.runOnUiThread(expiryTask);
        } else {
            handler.postDelayed(expiryTask, remainingDuration);
        }
    }

    public final void setExpired(boolean expired) {
        synchronized (lock) {
            this.expired = expired;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * `region` must be non-null because it is read at once. `player` and `scene` are not set here;
     * the factories assign them separately.
     */
    public final void init(MediaItem region, String mediaId, String widgetType, int width, int height, int top, int left,
                      int duration, boolean statsEnabled, MediaOptions options) {
        this.regionName = region.getRegionName();
        this.regionId = region.regionId;
        this.mediaId = mediaId;
        this.widgetType = widgetType;
        this.region = region;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.duration = duration;
        this.statsEnabled = statsEnabled;
        this.options = options;
    }
}
