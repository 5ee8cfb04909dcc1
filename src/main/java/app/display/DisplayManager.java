/*
 * Coordinates the player's display. It owns the layout manager, the override and overlay layout
 * lists, and the stat, sync, location and adspace helpers. It also holds the local web server and
 * the binding to the XMR subscriber service. start() builds these helpers, registers this object
 * on the greenrobot EventBus and queues the first layout; stop() tears them down and unregisters.
 * Nearly all other work arrives as EventBus events: updateSchedule turns the stored schedule into
 * normal, overlay and sync lists and posts ScheduleChangeNotifyEvent, whose handler hands them to
 * LayoutManager and triggers OverlayManageEvent to reconcile running overlays. XMR messages are
 * decrypted in xmrListener and re-posted as events for the handlers below.
 */
package app.display;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import actions.Action;

import adspace.Ad;
import adspace.AdspaceExchange;

import commands.Command;
import commands.ScheduledCommand;

import common.LicenceAction;
import common.LicenceManager;
import common.Logger;

import crypto.MessageDecoder;

import de.greenrobot.event.EventBus;

import events.ActionListEvent;
import events.ClearStatsAndLogsEvent;
import events.CommandActionEvent;
import events.ConnectionStatusEvent;
import events.DisplayScaleEvent;
import events.ExecuteActionEvent;
import events.ExternalScreenCaptureEvent;
import events.HeartBeatEvent;
import events.HeartBeatInterlockEvent;
import events.InstallEvent;
import events.LayoutExpiredEvent;
import events.LayoutInfo;
import events.LayoutStartNextEvent;
import events.LicenceCheckEvent;
import events.LocationLookupEvent;
import events.OverlayEndEvent;
import events.OverlayManageEvent;
import events.OverlayStartEvent;
import events.PlaybackStateChangedEvent;
import events.PrepareNextLayoutEvent;
import events.PurgeAllEvent;
import events.RegionMediaSwitchedEvent;
import events.ResetAdspaceEvent;
import events.ReturnPendingAdspaceEvent;
import events.RevertToScheduleEvent;
import events.ScheduleAssessEvent;
import events.ScheduleChangeNotifyEvent;
import events.ScheduleDefaultChangeNotifyEvent;
import events.ScheduleMetadataEvent;
import events.ScreenShotRequestEvent;
import events.ScreenShotScheduleEvent;
import events.StateUpdateEvent;
import events.StatsRequestEvent;
import events.StatusDialogEvent;
import events.SyncSubLayoutNextEvent;
import events.SyncSubLayoutStartEvent;
import events.SyncSubScheduleNormalEvent;
import events.SyncWidgetStartEvent;
import events.UnwrapAdEvent;
import events.WebHookDurationActionEvent;
import events.WebHookTriggerActionEvent;
import events.WidgetDataUpdateEvent;
import events.XmdsProvisionedEvent;
import events.XmdsReceiverEvent;
import events.XmdsStartEvent;
import events.XmrReconfigureEvent;

import exceptions.InvalidScheduleException;
import exceptions.StaleDataException;

import format.TimeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import network.NetworkMonitor;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stats.CachedLayout;
import stats.ClearLogsTask;
import stats.ClearStatsTask;
import stats.LogEvent;
import stats.StatItem;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.client.R;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.IXmrActivity;
import uk.org.galrivio.xmr.IXmrSubscriberService;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrSubscriberService;

import cms.task.AppSettings;
import cms.task.DeviceInfo;
import cms.task.ErrorReporter;
import util.LicenceChecker;
import cms.task.RequiredFile;
import util.ScreenshotTask;
import util.StatusNotifyTask;
import util.WidgetDataUpdateTask;

import webserver.WebServer;

import xmds.XmdsClient;

public final class DisplayManager {
    /**
     * Monitor held by the LayoutInfo handler while it edits overrideLayouts, and by
     * ExecuteActionEvent around the actionRunning check; it is separate from LayoutManager.lock,
     * which guards the current and next layouts.
     */
    public final Object lock;
    /**
     * Set by the first start() and cleared by stop(). It guards the one-time setup in start(), so
     * a second call only re-posts the assessment and XMR reconfigure. Handlers such as
     * ConnectionStatusEvent and ScheduleChangeNotifyEvent return early while it is false.
     */
    public boolean started;
    /**
     * Re-entrancy flag for updateSchedule: raised at the top and lowered at the very end, so a
     * non-forced call arriving meanwhile returns at once, while forced calls ignore it.
     */
    public boolean scheduleUpdating;
    /**
     * Debounce for ExecuteActionEvent: raised when an action starts and lowered by a Handler
     * callback 1500 ms later, so any action arriving in that window is dropped rather than queued.
     */
    public boolean actionRunning;
    /**
     * Receives ScheduleMetadataEvent.pending, which updateSchedule fills with the negation of
     * filesComplete, so it is true while some required file is still absent from the cache.
     */
    public boolean synced;
    /**
     * True only between onServiceConnected and an unbind or disconnect; stopXmr reads it to decide
     * whether unbindService may be called.
     */
    public boolean xmrBound;
    /**
     * Hosting Activity, used for view lookups, the window manager, broadcasts and, through
     * getContext, the application context.
     */
    public Player player;
    /**
     * Starts at construction time and is replaced by each ScheduleMetadataEvent with the next
     * alarm time, so HeartBeatEvent forces a reassessment only once it is more than 15 minutes
     * overdue.
     */
    public LocalDateTime nextScheduleCheck;    // Used to keep track of whether we've missed a schedule check
    /**
     * Cached screen bounds: getDisplaySize(false) builds its result from this value,
     * getDisplaySize(true) ignores it. Only start() and the DisplayScaleEvent handler write it.
     */
    public Bounds lastScreenSize;
    /**
     * Default region last announced through ScheduleDefaultChangeNotifyEvent; it is passed into
     * each new ScheduleManager and used by getDefaultLayoutRunner, which falls back to
     * LayoutRegion.getDefault() while it is null.
     */
    public LayoutRegion defaultLayout;

    // Layouts
    public LayoutManager layoutManager;
    /**
     * Wraps the main AbsoluteLayout. Its excludedIds set is rebuilt from overlay view ids on each
     * OverlayManageEvent, and heart beats purge it and log its children.
     */
    public final LayoutChildFilter layoutView;  // Layout View
    /**
     * Filled by LayoutInfo events, which the XMR changeLayout and overlayLayout messages produce;
     * entries leave when fulfilled, expired, reverted or stopped.
     */
    public ArrayList<LayoutInfo> overrideLayouts;  // Override Layouts added on top of the schedule
    /**
     * Replaced as a whole by each ScheduleChangeNotifyEvent; OverlayManageEvent reconciles
     * overlayLayouts against it.
     */
    public ArrayList<LayoutRegion> scheduleLayouts;    // Scheduled Overlay Layouts
    /**
     * Layout objects built from scheduleLayouts that passed canRun; their view ids are excluded
     * from the layout view and their actions feed getActiveActions.
     */
    public ArrayList<Layout> overlayLayouts;  // Running Overlay Layouts
    /**
     * Replaced, not merged, by each ActionListEvent from updateSchedule; getActiveActions searches
     * it last.
     */
    public ArrayList<Action> actions;  // Schedule Actions
    /**
     * Stored from ScheduleMetadataEvent; it holds the ScheduleManager's full layout list, not only
     * the layouts current at assessment time.
     */
    public ArrayList<LayoutRegion> nextScheduleLayouts; // Next Schedule Layouts (to be used in the event of a schedule change)

    // Checker
    public DailyCounterCache statManager;
    /**
     * Registered on the EventBus in start(), then unregistered and disconnected in stop();
     * getSyncStatus reports on it.
     */
    public SyncManager syncManager;
    /**
     * Created once in start() and nulled in stop(); getAdspaceManager throws while it is null and
     * the adspace handlers skip their work.
     */
    public AdspaceExchange adspaceManager;
    /**
     * Location listener created in start(); stop() removes it from its LocationManager before
     * dropping the reference.
     */
    public SyncState locationListener;

    // Web Server
    public WebServer webServer;

    // XMR Subscriber
    public IXmrSubscriberService xmrSubscriber;

    // Time
    public LocalDateTime lastHeartBeat;

    /**
     * Only builds in-memory state and views; no helper, EventBus registration or alarm exists
     * until start(). The player must already hold R.id.main_layout, since layoutView wraps that
     * view and LayoutManager is given it.
     */
    public DisplayManager(Player player) {
        // The lock is created first so nothing can synchronize on a null monitor.
        this.lock = new Object();

        // Initialise state
        this.started = false;
        this.scheduleUpdating = false;
        this.actionRunning = false;

        this.xmrBound = false;
        this.lastScreenSize = null;

        this.overrideLayouts = new ArrayList<>();
        this.scheduleLayouts = new ArrayList<>();
        this.overlayLayouts = new ArrayList<>();
        this.actions = new ArrayList<>();
        this.nextScheduleLayouts = new ArrayList<>();

        this.lastHeartBeat = null;

        this.player = player;

        // Get the layout view
        this.layoutView = new LayoutChildFilter((AbsoluteLayout) player.findViewById(R.id.main_layout));

        // Seeded with the construction time, so a heart beat in the first 15 minutes does not
        // report a missed schedule check.
        this.nextScheduleCheck = new LocalDateTime();

        // Create a layout manager
        this.layoutManager = new LayoutManager(this.player, this, this.layoutView);

        // Pre install all needed files.
        final FileCache fileCache = FileCache.getInstance(this.player);
        // Bundled assets are copied into the file cache once, before start() builds any layout.
        fileCache.installAsset(this.player, "0.xlf");
        fileCache.installAsset(this.player, "logo.png");
        fileCache.installAsset(this.player, "splash.png");
        fileCache.installAsset(this.player, "legacy_jquery-cycle.min.js");
        fileCache.installAsset(this.player, "legacy_jquery.fittext.js");
        fileCache.installAsset(this.player, "legacy_jquery.marquee.js");
        fileCache.installAsset(this.player, "legacy_jquery.min.js");
        fileCache.installAsset(this.player, "legacy_xibo-text-render.js");
    }

    public Context getContext() {
        // Returns the application context rather than the Activity, so helpers and tasks built
        // with it do not keep the Activity alive.
        return this.player.getApplicationContext();
    }

    // Retrieve a default layout if there is one.
    public Layout getDefaultLayoutRunner() {
        // Builds and loads a Layout for defaultLayout at the cached display size. Any exception
        // from load, or a false canRun, falls back to LayoutRegion.getDefault(), and that region
        // is used directly when defaultLayout is null. The fallback load is outside any try, so an
        // exception there reaches the caller.
        Layout defaultLayoutRunner;

        // Prepare the default layout to be the only one we ever show - generate one if necessary.
        if (defaultLayout != null) {
            try {
                defaultLayoutRunner = new Layout(this.player, getDisplaySize(false), defaultLayout, layoutView);
                defaultLayoutRunner.load();

                // Turning a false canRun into an exception routes it through the same catch and
                // fallback as a load failure.
                if (!defaultLayoutRunner.canRun())
                    throw new Exception("canRun Test");

            } catch (Exception e) {
                // Log and create a full screen layout
                Logger.tag("XFA:DisplayManager").debug("Default Layout Failed: %s", e.getMessage());
                defaultLayoutRunner = new Layout(this.player, getDisplaySize(false), LayoutRegion.getDefault(), layoutView);
                defaultLayoutRunner.load();
            }
        } else {
            // Set the current layout to be full screen
            defaultLayoutRunner = new Layout(this.player, getDisplaySize(false), LayoutRegion.getDefault(), layoutView);
            defaultLayoutRunner.load();
        }

        return defaultLayoutRunner;
    }

    public ArrayList<Action> getActiveActions() {
        // Collects actions in a fixed order: current layout, then each running overlay, then the
        // scheduled actions. WebHookTriggerActionEvent fires only the first match, so a layout's
        // own action wins over an overlay or schedule action with the same trigger code.
        ArrayList<Action> allActions = new ArrayList<>();

        LayoutManager manager = layoutManager;
        if (manager != null) {
            ArrayList<Action> currentActions;
            // currentLayout is read and its action list taken under LayoutManager.lock, so a
            // layout switch cannot swap currentLayout between the null check and the read; the
            // list is added to allActions after the lock is released.
            synchronized (manager.lock) {
                Layout current = manager.currentLayout;
                currentActions = current != null ? current.layoutActions : new ArrayList<>();
            }
            allActions.addAll(currentActions);
        }

        for (Layout layout : overlayLayouts)
            allActions.addAll(layout.layoutActions);

        allActions.addAll(this.actions);

        return allActions;
    }

    /**
     * Return the Adspace Exchange Manager
     * @return the adspace exchange manager
     */
    @SneakyThrows
    public AdspaceExchange getAdspaceManager() {
        // @SneakyThrows lets the checked Exception escape without a throws clause. adspaceManager
        // is set only by start(), so calls before start() or after stop() throw.
        AdspaceExchange adspace = this.adspaceManager;
        if (adspace == null)
            throw new Exception("Adspace Exchange Manager not initialised");

        return adspace;
    }

    // ----------------------------- Helpers -----------------------------

    public String getSyncStatus() {
        // Returns "" when sync is not set up or this display is neither lead nor follower. A
        // subscribed follower reports the lead address and port, the time since the last sync
        // heartbeat and Xibo.syncOffset; an unsubscribed one reports "Lost follower".
        SyncManager sync = this.syncManager;
        if (sync != null) {
            if (AppSettings.isSyncLead())
                return "Sync: Lead, Video Delay: " + (long) AppSettings.syncVideoDelay;

            if (AppSettings.isSyncFollower()) {
                if (sync.isSubscribed) {
                    // Last heartbeat
                    Period p = new Period(Xibo.getSyncHeartbeat(), new DateTime());
                    return "Sync: Follower\nSubscribed to: " + AppSettings.syncLeadAddress + ":" + AppSettings.syncPort + " (heartbeat: " + TimeFormatter.getInstance().format(p) + " ago)\nOffset: " + Xibo.syncOffset;
                }
                return "Sync: Lost follower";
            }
        }

        return "";
    }

    /**
     * Shortcut that accepts the cached bounds when present.
     */
    @SuppressLint("NewApi")
    public Bounds getDisplaySize() {
        return getDisplaySize(false);
    }

    @SuppressLint("NewApi")
    public Bounds getDisplaySize(boolean flush) {
        // With flush false and a cached value, a new Bounds built from the cache is returned;
        // otherwise the size is measured again. This method never stores its result, so only
        // callers such as start() and DisplayScaleEvent refresh lastScreenSize.
        Bounds cached = lastScreenSize;
        if (cached != null && !flush)
            return new Bounds(cached);

        Bounds newScreen;
        try {
            // Try to get the overall display dimensions
            if (!Strings.isNullOrEmpty(AppSettings.displayDimensions)) {
                String[] xy = AppSettings.displayDimensions.split(",");

                if (xy.length < 4)
                    throw new Exception("Incorrect Dimensions string");

                newScreen = new Bounds(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), Integer.parseInt(xy[2]), Integer.parseInt(xy[3]));
            } else {
                // Is this a Sony Device?
                if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                    newScreen = new Bounds(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
                } else {
                    Point size = new Point();
                    this.player.getWindowManager().getDefaultDisplay().getRealSize(size);

                    newScreen = new Bounds(0, 0, size.x, size.y);
                }
            }

        } catch (Exception e) {
            // Use standard size call
            final Point size = new Point();
            // Used on any failure above, including a malformed displayDimensions string; getSize
            // gives the application area, which can be smaller than the real size.
            this.player.getWindowManager().getDefaultDisplay().getSize(size);

            newScreen = new Bounds(0, 0, size.x, size.y);
        }

        return newScreen;
    }

    /*
     * Is this layout action fulfilled
     */
    public boolean isLayoutActionFulfilled(LayoutRegion layout) {
        // Only overrides created by an action (actionId other than "0") are tracked. For them, the
        // matching override's playCount goes up on every call, so this should be called once per
        // play. A layout with no matching entry counts as fulfilled.
        Logger.tag("XFA:DisplayManager").info("isLayoutActionFulfilled: %s", layout.getDescription());

        // We only care about layouts created by an action
        if (this.overrideLayouts.size() > 0 && !layout.actionId.equals("0")) {
            // Retrieve the action out of our list.
            for (LayoutInfo action : this.overrideLayouts) {
                // A match needs both layoutId and actionId, so the same layout queued by two
                // actions is counted separately.
                if (action.layoutId == layout.layoutId && action.actionId.equals(layout.actionId)) {
                    action.playCount++;

                    return action.isFulfilled();
                }
            }
        }

        return true;
    }
    // ----------------------------- Start / Stop -----------------------------

    public void start() {
        // Must run on a thread with a Looper, since it creates Handlers with the no-argument
        // constructor. The setup block runs once until stop(). The default layout is queued at
        // once, a ScheduleAssessEvent follows after 2.5 s, and a direct updateSchedule runs after
        // 15 s; the assessment and XMR reconfigure at the end run on every call.
        Logger.tag("XFA:DisplayManager").info("start");

        // Dimensions
        this.lastScreenSize = null;

        // lastScreenSize was cleared above, so a repeat call, which skips this block, leaves it
        // null and each later getDisplaySize(false) measures the screen again until
        // DisplayScaleEvent stores a size.
        if (!this.started) {
            this.started = true;

            // Setup dependencies for memory report (need to do it here as set height and width won't work before onCreate)
            final Bounds currentSize = getDisplaySize(true);
            MemoryReport.width = currentSize.width;
            MemoryReport.height = currentSize.height;

            // We have screen size.
            this.lastScreenSize = currentSize;

            // Create and start the Stat Manager
            if (this.statManager == null)
                this.statManager = new DailyCounterCache(getContext());

            // Both caches are cleared even on a freshly made manager, so no playback record
            // survives into this run.
            DailyCounterCache stats = this.statManager;
            stats.namedCache.clear();
            stats.entries.clear();

            // Create and start the Sync Manager
            if (this.syncManager == null)
                this.syncManager = new SyncManager(this.getContext());

            SyncManager sync = this.syncManager;
            Logger.tag("XFA:SyncManager").info("start");
            // SyncManager is its own EventBus subscriber; stop() unregisters it before
            // disconnecting it.
            EventBus.getDefault().register(sync);

            // Post an initialise event
            EventBus.getDefault().post(new StateUpdateEvent());

            // Create location manager
            if (this.locationListener == null) {
                // Created only when absent; stop() clears it after removing its location updates.
                this.locationListener = new SyncState(getContext());
            }

            // Create adspace exchange manager
            if (this.adspaceManager == null) {
                this.adspaceManager = new AdspaceExchange(getContext());
            }

            // Assess the schedule after 15 seconds
            new Handler().postDelayed(() -> updateSchedule(false), 15000L);

            // Start webserver
            startWebServer();

            // Register with the EventBus
            EventBus.getDefault().register(this);

            // Start the layout manager
            LayoutManager manager = this.layoutManager;
            // running is set before the first layoutCallback is posted below, so the callback
            // finds the manager active.
            manager.running = true;

            // Add the default layout to the schedule if we have no schedule.
            LayoutRegion defaultLayoutRegion = LayoutRegion.getDefault();

            // The default region is added under LayoutManager.lock only when the schedule is
            // empty, so a schedule delivered earlier is kept and the first layoutCallback always
            // has an entry to show.
            synchronized (manager.lock) {
                if (manager.schedule.size() <= 0)
                    manager.schedule.add(defaultLayoutRegion);
            }

            // Schedule Screen Shot.
            if (AppSettings.screenShotInterval > 0)
                ScreenShotReceiver.schedule(getContext());

            // Initialise with the default layout
            (new Handler()).post(this.layoutManager.layoutCallback);
        }

        // Request a schedule assessment once all initialisation has taken place.
        (new Handler()).postDelayed(() -> EventBus.getDefault().post(new ScheduleAssessEvent()), 2500L);

        // Tell subscribers to (re)configure XMR
        EventBus.getDefault().post(new XmrReconfigureEvent());

        Logger.tag("XFA:DisplayManager").info("started");
    }

    public void startWebServer() {
        // The server binds to "localhost" unless remote access is on, in which case a null host is
        // passed, and serves the library path. If the constructor throws, webServer keeps its
        // earlier value; if startServer throws, it holds the new unstarted server. Either way the
        // next heart beat finds null or a failing status call and calls this again.
        try {
            (this.webServer = new WebServer(AppSettings.webServerRemoteAccess ? null : "localhost", AppSettings.webServerPort, new File(FileCache.getLibraryPath(this.player.getApplicationContext())))).startServer();
        } catch (Exception e) {
            ErrorReporter.log(new LogEvent(this.getContext(), "XFA:DisplayManager", "startWebServer - cannot start webserver: " + e.getMessage()), true);
        }
    }

    public void stop() {
        // Teardown runs only while started; the override and scheduled overlay lists are cleared
        // either way. An exception ends the remaining steps and is only logged, so started can
        // stay true when an earlier step throws.
        Logger.tag("XFA:DisplayManager").info("stop: running is %s", this.started);

        try {
            // XMR unbinding goes to a background thread so this caller does not wait on it, and
            // EventBus unregistration follows at once so no new events reach this object during
            // teardown.
            if (this.started) {
                // Unbind from XMR in the background
                AsyncTask.execute(() -> stopXmr());

                // Stop listening for events
                EventBus.getDefault().unregister(this);

                // Stop stat manager
                DailyCounterCache stats = this.statManager;
                // Nulling the manager makes PlaybackStateChangedEvent and StatsRequestEvent return
                // early until the next start().
                if (stats != null) {
                    stats.namedCache.clear();
                    stats.entries.clear();
                    this.statManager = null;
                }

                // Stop Sync Manager
                SyncManager sync = this.syncManager;
                if (sync != null) {
                    Logger.tag("XFA:SyncManager").info("stop");
                    EventBus.getDefault().unregister(sync);
                    sync.disconnect();
                    Logger.tag("XFA:SyncManager").info("stop: finished");
                    this.syncManager = null;
                }

                // Stop Location Manager
                SyncState location = this.locationListener;
                if (location != null) {
                    // SyncState is the listener registered with its LocationManager; removeUpdates
                    // stops further location callbacks.
                    LocationManager locationManager = location.locationManager;
                    if (locationManager != null) {
                        locationManager.removeUpdates(location);
                    }
                    this.locationListener = null;
                }

                if (this.adspaceManager != null) {
                    Logger.tag("AdspaceExchangeManager").info("stop");
                    this.adspaceManager = null;
                }

                // started is cleared before the layout manager shuts down, so
                // ConnectionStatusEvent and ScheduleChangeNotifyEvent arriving during shutdown
                // return early.
                this.started = false;

                this.layoutManager.shutdown();

                // Stop all overlays, and clear the events from the queue
                if (this.overlayLayouts != null) {
                    // Each overlay gets stop(true) before destroy; the list is then emptied, so a
                    // later start() builds overlays again from the next schedule change.
                    for (Layout layout : this.overlayLayouts) {
                        // Ensure we remove all callbacks from the old layout.
                        layout.stop(true);
                        layout.destroy();
                    }

                    this.overlayLayouts.clear();
                }

                // Clear the view
                this.layoutView.layout.removeAllViews();
            }

            // Cleared even when not started, so overrides received earlier do not carry into the
            // next start().
            if (this.scheduleLayouts != null)
                this.scheduleLayouts.clear();

            if (this.overrideLayouts != null)
                this.overrideLayouts.clear();

        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").info("stop: " + e.getMessage());
        }

        Logger.tag("XFA:DisplayManager").info("stopped");
    }

    /**
     * Stop XMR
     */
    public void stopXmr() {
        // Called from stop() on a background thread and from XmrReconfigureEvent before each
        // rebind. xmrBound is reset after the unbind, so a repeat call does nothing; if
        // unbindService throws, the flag keeps its value and the exception is logged.
        try {
            // Unbind from the CMS service
            if (this.xmrBound)
                this.player.getApplicationContext().unbindService(this.xmrConnection);

            // Finished with the reference to the service
            this.xmrBound = false;

        } catch (Exception e) {
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "DisplayManager - stopXMR", "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()), true);
        }
    }

    // ----------------------------- Schedule Assessment -----------------------------

    public void updateSchedule(boolean mediaOnly) {
        // Loads the stored schedule into a fresh ScheduleManager and picks the normal, overlay and
        // sync layouts for now. It posts ScheduleChangeNotifyEvent when any list differs from what
        // is running and runs scheduled commands that are due. It then arms the
        // ScheduleChangeReceiver alarm for the next assessment and posts ScheduleMetadataEvent.
        // mediaOnly, the force flag of ScheduleAssessEvent, only bypasses the re-entrancy guard.
        Logger.tag("XFA:DisplayManager").info("updateSchedule: force: %s", mediaOnly);

        // Only allow 1 schedule update to run at a time - a flag to prevent nested updates
        if (this.scheduleUpdating && !mediaOnly) {
            Logger.tag("XFA:DisplayManager").debug("updateSchedule: Schedule Update already running.");
            return;
        }

        // Flag it while we are assessing
        this.scheduleUpdating = true;

        // Set up the manager
        ScheduleManager sm = new ScheduleManager(getContext(), this.adspaceManager, this.statManager, this.defaultLayout);

        // Snapshots of what is running now, compared below with the new lists to decide whether to
        // post a change; only syncSchedule is read under LayoutManager.lock.
        LayoutManager manager = this.layoutManager;
        ArrayList<LayoutRegion> currentSchedule = manager.schedule;
        ArrayList<LayoutRegion> currentOverlays = this.scheduleLayouts;
        ArrayList<LayoutRegion> currentSyncSchedule;
        synchronized (manager.lock) {
            currentSyncSchedule = manager.syncSchedule;
        }
        ArrayList<LayoutInfo> overrides = this.overrideLayouts;
        Layout currentLayout = this.layoutManager.currentLayout;
        LocalDateTime now = new LocalDateTime();
        // A null current layout is passed to the manager as id 0.
        sm.currentLayoutId = (currentLayout == null) ? 0 : currentLayout.id;

        // filesComplete turns false at the first required file absent from the cache; checkSoon
        // pulls the next run to ten seconds; nextRun stays null unless the schedule yields a
        // change time.
        boolean filesComplete = true;
        boolean checkSoon = false;
        LocalDateTime nextRun = null;

        try {
            ArrayList<LayoutRegion> layouts = new ArrayList<>();
            ArrayList<LayoutRegion> overlays = new ArrayList<>();
            ArrayList<LayoutRegion> syncLayouts = new ArrayList<>();
            // changed starts true, so the licence-state-3 branch, which never compares lists,
            // always posts a change event.
            boolean changed = true;

            // Licence state 3 only ever shows the default layout
            if (DeviceInfo.getLicenceState(sm.getAppContext()) != 3) {
                try {
                    // An invalid schedule keeps the current normal and overlay lists as the
                    // manager's layouts, so playback carries on. Other exceptions reach the outer
                    // catch and a retry in ten seconds.
                    sm.load();
                } catch (InvalidScheduleException e) {
                    sm.layouts.addAll(currentSchedule);
                    sm.layouts.addAll(currentOverlays);
                    Logger.tag("XFA:ScheduleManager").debug("Reused the existing schedule of %s items after invalid schedule exception", sm.layouts.size());
                }

                // Scheduled actions are published before overrides are applied; the
                // ActionListEvent handler stores them as actions.
                EventBus.getDefault().post(new ActionListEvent(sm.scheduledActions));

                // Drop fulfilled override actions and apply the rest
                if (overrides.size() > 0) {
                    // Iterator.remove drops fulfilled overrides while iterating without a
                    // ConcurrentModificationException; this edits the shared overrideLayouts list
                    // itself.
                    Iterator<LayoutInfo> iterator = overrides.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().isFulfilled())
                            iterator.remove();
                    }
                    sm.applyOverrides(overrides);
                }

                // Are all required files present?
                for (String file : sm.requiredFiles) {
                    // One absent file stops the scan. The result only feeds the pending flag in
                    // ScheduleMetadataEvent and does not hold back the change event.
                    if (!FileCache.getInstance(sm.getAppContext()).hasFile(sm.getAppContext(), file)) {
                        filesComplete = false;
                        break;
                    }
                }

                // A default layout in the running schedule always counts as a change
                changed = false;
                // changed is reset here and raised again if the running schedule still holds a
                // layout with layoutId 0, so a running default layout always triggers a fresh
                // change event.
                for (LayoutRegion layout : currentSchedule) {
                    if (layout.layoutId == 0) {
                        changed = true;
                        break;
                    }
                }

                // An empty schedule falls back to the default region and always counts as a
                // change.
                if (sm.layouts.size() == 0) {
                    layouts.add(LayoutRegion.getDefault());
                    checkSoon = false;
                    changed = true;
                } else {
                    ArrayList<LayoutRegion> current = sm.getCurrentLayouts();
                    // The next change time is taken from every schedule entry, not only the
                    // current ones.
                    nextRun = ScheduleManager.getNextChangeTime(sm.layouts);

                    // Find the scheduled default layout
                    LayoutRegion newDefault = null;
                    // The first current layout flagged isDefault becomes the default; without one,
                    // LayoutRegion.getDefault() is used.
                    for (LayoutRegion layout : current) {
                        if (layout.isDefault) {
                            newDefault = layout;
                            break;
                        }
                    }
                    if (newDefault == null)
                        newDefault = LayoutRegion.getDefault();

                    LayoutRegion oldDefault = sm.defaultRegion;
                    // A new default is announced only when it differs from sm.defaultRegion; the
                    // handler below stores it in defaultLayout for the next ScheduleManager and
                    // for getDefaultLayoutRunner.
                    if (oldDefault == null || !oldDefault.equals(newDefault)) {
                        sm.defaultRegion = newDefault;
                        EventBus.getDefault().post(new ScheduleDefaultChangeNotifyEvent(sm.defaultRegion));
                    }

                    // Adspace
                    LayoutRegion adspaceLayout = null;
                    // Adspace is switched on or off on every assessment to follow the setting;
                    // adspaceLayout stays null when disabled and is passed to buildSchedule as
                    // such.
                    if (AppSettings.adspaceEnabled && sm.adspace != null) {
                        sm.adspace.setEnabled(true);
                        adspaceLayout = sm.getAdspaceLayout();
                    } else if (sm.adspace != null) {
                        sm.adspace.setEnabled(false);
                    }

                    overlays = ScheduleManager.getOverlayLayouts(current);
                    checkSoon = false;
                    // Any interrupt overlay sets checkSoon, so the next assessment comes ten
                    // seconds later.
                    for (LayoutRegion overlay : overlays) {
                        if (overlay.isInterrupt) {
                            checkSoon = true;
                            break;
                        }
                    }

                    layouts = new ArrayList<>();
                    // Unfulfilled interrupt layouts replace the normal schedule entirely. For
                    // example, current [A, B(interrupt, unfulfilled)] yields [B] and a ten-second
                    // recheck, while [A, B(interrupt, fulfilled)] goes to buildSchedule.
                    for (LayoutRegion layout : current) {
                        if (layout.isInterrupt && !layout.interruptFulfilled)
                            layouts.add(layout);
                    }

                    if (layouts.size() <= 0)
                        layouts = sm.buildSchedule(ScheduleManager.getNormalLayouts(current), adspaceLayout);
                    else
                        checkSoon = true;

                    // Sync layouts are gathered only on a follower; other displays compare an
                    // empty list.
                    if (AppSettings.isSyncFollower())
                        syncLayouts = ScheduleManager.getSyncLayouts(current);
                }

                // The three comparisons use list equals, so order and each LayoutRegion's equals
                // decide whether anything changed; any difference posts one event carrying all
                // three lists.
                if (!changed && !layouts.equals(currentSchedule))
                    changed = true;

                if (!changed && !overlays.equals(currentOverlays))
                    changed = true;

                if (!changed && !syncLayouts.equals(currentSyncSchedule))
                    changed = true;
            } else {
                // Licence state 3 uses only the default layout, treats files as complete and asks
                // for no quick recheck; changed stays true, so the event is always posted.
                layouts.add(LayoutRegion.getDefault());
                filesComplete = true;
                checkSoon = false;
            }

            if (changed) {
                Logger.tag("XFA:ScheduleManager").info("assessSchedule: Schedules are different - will post ScheduleChangeNotifyEvent");
                EventBus.getDefault().post(new ScheduleChangeNotifyEvent(layouts, overlays, syncLayouts));
            }

            // A null change time, or one more than 15 minutes away, becomes five minutes from now;
            // e.g. at 12:00 a change at 13:00 gives 12:05, while one at 12:10 is kept.
            if (nextRun == null || nextRun.isAfter(now.plusMinutes(15)))
                nextRun = now.plusMinutes(5);

            // Run any scheduled commands which are due
            for (ScheduledCommand command : sm.commands) {
                if (command.executed)
                    continue;

                // A command is due from one minute in the past to ten seconds ahead. At 12:00:00 a
                // command for 11:59:30 runs now and one for 11:58:50 is skipped as stale. One for
                // 12:03 runs later and pulls nextRun to 12:03 when nextRun was later.
                if (command.time.isBefore(now.minusMinutes(1)))
                    continue;

                if (command.time.isBefore(now.plusSeconds(10))) {
                    try {
                        // An unknown code makes AppSettings.getCommand throw
                        // NoSuchElementException, which is logged; the command then stays
                        // unmarked.
                        ErrorReporter.runCommand(new Command(sm.getAppContext(), AppSettings.getCommand(command.code)));
                        command.executed = true;
                    } catch (NoSuchElementException e) {
                        ErrorReporter.log(new LogEvent(sm.getAppContext(), 1, "ScheduleManager - assessSchedule", "Unable to run command with code: " + command.code + ". " + e.getMessage()), true);
                    }
                } else if (command.time.isBefore(nextRun)) {
                    nextRun = command.time;
                }
            }
        } catch (Exception e) {
            // Any other failure retries after ten seconds; checkSoon is cleared because nextRun is
            // already set here.
            checkSoon = false;
            Logger.tag("XFA:ScheduleManager").debug("assessSchedule: unexpected error, will try again, e = %s", e.getMessage());
            nextRun = new LocalDateTime().plusSeconds(10);
        }

        // checkSoon overrides everything computed above; otherwise a nextRun already before now is
        // moved five minutes ahead.
        if (checkSoon)
            nextRun = new LocalDateTime().plusSeconds(10);
        else if (nextRun.isBefore(now))
            nextRun = now.plusMinutes(5);

        Logger.tag("XFA:ScheduleManager").info("assessSchedule: next run date is %s", nextRun.toString(sm.dateFormat));

        // Schedule the next assessment
        Context context = sm.getAppContext();
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time, so
        // each assessment replaces the previously armed alarm instead of adding another.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31, setting an exact alarm without the exact-alarm permission throws
        // SecurityException, so the inexact variant is used then; both wake the device and may
        // fire while idle.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun.toDateTime().getMillis(), broadcast);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun.toDateTime().getMillis(), broadcast);
        }

        // pending carries !filesComplete and nextRun becomes nextScheduleCheck, which the heart
        // beat uses to spot a lapsed alarm.
        EventBus.getDefault().post(new ScheduleMetadataEvent(sm.layouts, !filesComplete, nextRun));

        // Flag it back again after we've run assessing the schedule.
        this.scheduleUpdating = false;
    }

    // ----------------------------- Event Handlers -----------------------------

    // Receive Actions from the Schedule Manager
    public void onEventAsync(ActionListEvent event) {
        // EventBus runs onEventAsync methods on a pool thread, onEventBackgroundThread on its
        // single background thread when posted from the UI thread, and onEventMainThread on the UI
        // thread.
        actions = event.actionList;
    }

    /**
     * [EVENT] Sync Sub Layout Start
     * @param event
     */
    public void onEventBackgroundThread(SyncSubLayoutStartEvent event) {
        // tick plus Xibo.syncOffset is the local SystemClock.uptimeMillis moment to start. For
        // example, tick 100000 and offset 250 give 100250, which at a local uptime of 99000 is
        // 1250 ms away.
        long startTime = event.tick + Xibo.syncOffset;
        long timeUntilStart = startTime - SystemClock.uptimeMillis();

        Logger.tag("XFA:DisplayManager").debug("SyncSubLayoutStart: scheduleId: %s, tick: %s, delay: %s", event.scheduleId, startTime, timeUntilStart);

        // Confirm the layout we have prepared, and the layout we are attempting to switch to are the same
        Layout next = layoutManager.nextLayout;
        // The prepared layout is identified by scheduleId; with no next layout the value is 0, so
        // an event for scheduleId 0 counts as already matched.
        int nextSequence = (next == null) ? 0 : next.layoutRegion.scheduleId;

        // The delayed start is posted whether or not the next layout had to be re-selected.
        if (nextSequence == event.scheduleId) {
            Logger.tag("XFA:DisplayManager").debug("SyncSubLayoutStart: Next Layout set correctly");
        } else {
            Logger.tag("XFA:DisplayManager").debug("SyncSubLayoutStart: Next Layout incorrect, find sequence of next Layout and call prepare");

            // Search the LayoutList for the sequence that we should be showing as our next layout.
            layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);
        }

        // Fire LayoutStartNextEvent
        EventBus.getDefault().post(new LayoutStartNextEvent(startTime, true));
    }

    /**
     * [EVENT] Layout Start Next
     * @param event
     */
    public void onEventMainThread(LayoutStartNextEvent event) {
        try {
            // postAtTime compares against SystemClock.uptimeMillis, the same base as the time
            // computed in SyncSubLayoutStartEvent; a time already passed runs as soon as possible.
            if (event.delayed) {
                Logger.tag("XFA:DisplayManager").debug("LayoutStartNextEvent: Yielding until %s", event.uptime);
                new Handler().postAtTime(this.layoutManager.layoutCallback, event.uptime);
            } else {
                Logger.tag("XFA:DisplayManager").debug("LayoutStartNextEvent: call normal layout startNextLayout");
                (new Handler()).post(this.layoutManager.layoutCallback);
            }
        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("LayoutStartNextEvent: " + e.getMessage());
        }

        // Every start request also triggers HeartBeatInterlockEvent, which checks the heart beat
        // and logs the layout view state.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    /**
     * [EVENT] ScreenShot
     * if we're using a direct ExternalScreenCaptureEvent, then we want to create the bitmap task from our given
     * path, save it and then send it
     * @param event
     */
    public void onEventAsync(ExternalScreenCaptureEvent event) {
        // The path is required; ScreenShotRequestEvent posts it ten seconds after asking another
        // component to write screen.jpg.
        if (Strings.isNullOrEmpty(event.path)) {
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "External ScreenShot Event without Path"), true);
            return;
        }

        try {
            Context context = getContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            File file = new File(event.path);
            // The file is decoded into memory and the stream closed before the task is built; an
            // absent file throws FileNotFoundException, caught below.
            InputStream stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            // Launch a screen shot task to store/report the bitmap
            ScreenshotTask task = new ScreenshotTask(context, bitmap);
            // The bitmap is handed to ErrorReporter's executor only when XMDS is reachable;
            // otherwise it is discarded.
            if (Xibo.isXmdsAvailable()) {
                (task.runner = ErrorReporter.instance).executor.execute(task);
            }
        } catch (Exception e) {
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "Failed to capture external screenshot: " + e.getMessage()), true);
        }
    }

    /**
     * [EVENT] ScreenShot
     */
    @SuppressLint("WrongConstant")
    public void onEventMainThread(ScreenShotRequestEvent event) {
        // Override the screenshot lock here, the web call has been made so we can reset the flag
        Context context = getContext();
        // The request flag is cleared both in memory and in the default SharedPreferences, where
        // it is stored as the string "false"; apply writes asynchronously.
        AppSettings.screenShotRequested = false;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("screenShotRequested", "false");
        editor.apply();

        // Does this device take screen shots via a specific intent?
        if (DeviceInfo.hasScreenshotIntent()) {
            // The device's own screenshot intent is asked to write screen.jpg in external storage.
            // The file is read back ten seconds later through ExternalScreenCaptureEvent, so a
            // writer slower than that leaves an old or absent file.
            final String screenShotLocation = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

            // Trigger an intent to take a screen shot
            Intent i = new Intent();
            i.setAction("php.intent.action.TAKE_SCREENSHOT");
            i.putExtra("filePath", screenShotLocation);

            // Also deliver to receivers in the background
            if (Build.VERSION.SDK_INT >= 26)
                i.addFlags(16777216);

            this.player.sendBroadcast(i);

            // Pick it up from the sdcard later
            new Handler().postDelayed(() -> EventBus.getDefault().post(new ExternalScreenCaptureEvent(screenShotLocation)), 10000L);
        }
        // Is there an alternative command for generating the screen shot?
        else if (!Strings.isNullOrEmpty(AppSettings.screenShotIntent) && AppSettings.screenShotIntent.equalsIgnoreCase("screencap")) {
            // The "screencap" setting runs the system screencap binary through
            // ErrorReporter.runCommand, with -p for PNG output to the same path, then uses the
            // same ten-second pickup.
            final String screenShotLocation = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            ErrorReporter.runCommand(new Command(getContext(), "/system/bin/screencap -p " + screenShotLocation));

            // Pick it up from the sdcard later
            new Handler().postDelayed(() -> EventBus.getDefault().post(new ExternalScreenCaptureEvent(screenShotLocation)), 10000L);
        }
        // Are we using an intent to take a screenshot?
        else if (!Strings.isNullOrEmpty(AppSettings.screenShotIntent)) {
            // Any other screenShotIntent value is broadcast as a bare action; no file pickup is
            // scheduled for it.
            Intent i = new Intent();
            i.setAction(AppSettings.screenShotIntent);

            if (Build.VERSION.SDK_INT >= 26)
                i.addFlags(16777216);

            this.player.sendBroadcast(i);
        } else {
            // Create the screenshot bitmap
            View v = this.player.findViewById(android.R.id.content).getRootView();
            // The fallback draws the root view into a full-size ARGB_8888 bitmap at four bytes per
            // pixel, so 1920x1080 takes about 8.3 MB.
            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bitmap));

            // Launch a screen shot task
            ScreenshotTask task = new ScreenshotTask(getContext(), bitmap);
            if (Xibo.isXmdsAvailable()) {
                (task.runner = ErrorReporter.instance).executor.execute(task);
            }
        }
    }

    /**
     * [EVENT] Screen shot schedule
     * cancel or (re)schedule the screen shot alarm
     * @param event
     */
    public void onEventBackgroundThread(ScreenShotScheduleEvent event) {
        // An interval of 0 builds a PendingIntent for ScreenShotReceiver with request code 0 and
        // cancels alarms matching it; any other value schedules again through
        // ScreenShotReceiver.schedule.
        if (AppSettings.screenShotInterval == 0) {
            Context context = getContext();
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
        } else {
            ScreenShotReceiver.schedule(getContext());
        }
    }

    /**
     * [EVENT] Widget Data Update Event
     * Trigger a download of widget data ready for this widget data to be used next time
     * @param event
     */
    public void onEventAsync(WidgetDataUpdateEvent event) {
        try {
            // A non-forced update is skipped while the cached widget file is still valid; a
            // StaleDataException from the lookup or check is ignored without logging.
            RequiredFile rf = FileCache.getWidgetFile(event.widgetId);

            // Do we need to download?
            // only if the file isn't valid, or we are forced to
            if (!event.force && rf.isValid())
                return;

            // The download is handed to ErrorReporter.submitWidgetTask and not awaited, so this
            // handler returns before the data arrives.
            ErrorReporter.submitWidgetTask(new WidgetDataUpdateTask(getContext(), rf));

        } catch (StaleDataException e) {
            // Ignore
        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("onEventAsync: WidgetDataUpdateEvent: e = %s", e.getMessage());
        }
    }

    /**
     * [EVENT] Schedule Changed Notify
     * This event will notify us of a change in the schedule
     * and allow us to reconcile our layout list with the new layout list
     * @param event
     */
    public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
        Logger.tag("XFA:DisplayManager").debug("ScheduleChangeNotifyEvent: processing a change in the schedule");

        // setSchedule gives LayoutManager the new normal list and reports whether the running
        // layout is still in it; the overlays and sync list follow. All three are stored even when
        // not started, so a later start() begins from this schedule.
        try {
            // Is the currently running layout still in the schedule?
            boolean currentLayoutStillScheduled = layoutManager.setSchedule(event.layouts);

            // Attach the new list.
            scheduleLayouts.clear();
            // The event's list is cloned, a shallow copy, so later changes to the event's list
            // object do not reach scheduleLayouts.
            scheduleLayouts = (ArrayList<LayoutRegion>) event.overlays.clone();

            // Store the sync events
            layoutManager.setSyncSchedule(event.syncLayouts);

            if (!started) {
                Logger.tag("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: display manager not running.");
                return;
            }

            // Notify subscribers that the overlays may have changed
            EventBus.getDefault().post(new OverlayManageEvent());

            if (currentLayoutStillScheduled) {
                Logger.tag("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                return;
            }

            Logger.tag("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");

            // Reset the layout flipper
            LayoutManager manager = this.layoutManager;
            synchronized (manager.lock) {
                // settingNextLayout is raised under LayoutManager.lock before the
                // LayoutStartNextEvent below requests the switch.
                manager.settingNextLayout = true;
            }

            // With delayed false the uptime value is only carried along; layoutCallback is posted
            // at once.
            EventBus.getDefault().post(new LayoutStartNextEvent(SystemClock.uptimeMillis(), false));

        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("ScheduleChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * [EVENT] Schedule Assessment Event
     * @param event
     */
    public void onEventAsync(ScheduleAssessEvent event) {
        // event.force is passed as mediaOnly, so a forced assessment runs even while another is in
        // progress.
        updateSchedule(event.force);
    }

    /**
     * [EVENT] ScheduleMetadata
     * we then set our NextScheduleLayouts so that we will use them upon reconciliation.
     * @param event
     */
    public void onEventAsync(ScheduleMetadataEvent event) {
        // nextCheck feeds the heart beat's missed-check test; pending becomes synced.
        nextScheduleLayouts = event.layouts;
        synced = event.pending;
        nextScheduleCheck = event.nextCheck;
    }

    /**
     * [EVENT] Status Dialog Event
     * @param event
     */
    public void onEventAsync(StatusDialogEvent event) {
        try {
            // Nothing is sent while the player has no status dialog; its data is submitted as a
            // "statusDialog" StatusNotifyTask.
            if (player.statusDialog != null)
                // Post Back
                ErrorReporter.submit(new StatusNotifyTask(getContext(), "statusDialog", player.statusDialog.getData()));

        } catch (Exception e) {
            ErrorReporter.log(new LogEvent(getContext(), 2, "XFA:DisplayManager", "Unable to scrape info screen. " + e.getMessage()), true);
        }
    }

    /**
     * [EVENT] Schedule Default Change Notify
     * @param event
     */
    public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
        // Handle and set the new default layout.
        try {
            // The next updateSchedule passes this to its ScheduleManager, and
            // getDefaultLayoutRunner builds from it.
            defaultLayout = event.layout;
        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * [EVENT] LayoutExpiredEvent
     * if the current layout has expired we will be notified by this event
     * @param event
     */
    public void onEventBackgroundThread(LayoutExpiredEvent event) {
        Logger.tag("XFA:DisplayManager").info("Layout expired: " + event.description);

        // A layout from an override action (actionId not "0") is dropped from overrideLayouts on
        // expiry and the schedule reassessed; a normal layout is expired in LayoutManager unless
        // it is a fulfilled interrupt.
        if (!event.layout.actionId.equals("0")) {

            for (final LayoutInfo action : overrideLayouts) {
                // Matches on layoutId and actionId, as isLayoutActionFulfilled does.
                if (action.layoutId == event.layoutId && action.actionId.equals(event.layout.actionId)) {
                    // The remove below is followed directly by return, so the for-each iterator
                    // never advances after the list changes and no ConcurrentModificationException
                    // occurs.
                    Logger.tag("XFA:DisplayManager").info("LayoutExpiredEvent: Removing action and calling for assessing schedule.");

                    // Remove it from the list.
                    overrideLayouts.remove(action);

                    // Reassess the schedule
                    updateSchedule(false);

                    // Done
                    return;
                }
            }

            // It wasn't in the list, something has gone wrong, reset the entire list
            Logger.tag("XFA:DisplayManager").error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");
            // With no matching override the whole list is cleared, and updateSchedule then
            // rebuilds from the schedule alone.
            overrideLayouts.clear();
            updateSchedule(false);
        } else {
            if (!event.layout.interruptFulfilled)
                layoutManager.expireLayout();
        }
    }

    /**
     * [EVENT] Prepare the next layout
     * @param e
     */
    public void onEventAsync(PrepareNextLayoutEvent e) {
        try {
            // A NullPointerException during preparation is logged and dropped; other exceptions
            // are not caught here.
            layoutManager.prepareNextLayout();
        } catch (NullPointerException npe) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    /**
     * [EVENT] Start XMDS Service
     * @param event
     */
    public void onEventAsync(XmdsStartEvent event) {
        // Started on the application context; PurgeAllEvent, the LayoutInfo handler and the XMR
        // collectNow message post this event.
        final Intent service = new Intent(this.player.getApplicationContext(), XmdsService.class);
        this.player.getApplicationContext().startService(service);
    }

    /**
     * [EVENT] Install an APK
     * @param provisionEvent
     */
    public void onEventAsync(InstallEvent provisionEvent) {
        final Intent service = new Intent(this.player.getApplicationContext(), InstallService.class);
        // apkLocation is passed to InstallService as an intent extra.
        service.putExtra("apkLocation", provisionEvent.apkLocation);

        this.player.getApplicationContext().startService(service);
    }

    /**
     * [EVENT] XmrReconfigure Event
     * firstly, unbind from existing service
     * then bind again with the new settings
     * @param event
     */
    public void onEventAsync(XmrReconfigureEvent event) {
        Logger.tag("XFA:DisplayManager").debug("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s", this.xmrBound ? "bound" : "not bound", event.heartbeatTimeout);

        // Both branches unbind first; only when XMR is enabled is the subscriber service bound
        // again with the current address and channel. BIND_AUTO_CREATE creates the service if
        // needed, and xmrBound becomes true later, in onServiceConnected.
        if (AppSettings.isXmrEnabled()) {
            this.stopXmr();

            // Start XMR again
            final Intent serviceStartup = new Intent(this.player.getApplicationContext(), XmrSubscriberService.class);
            serviceStartup.putExtra("XMR_ADDRESS", AppSettings.xmrAddress);
            serviceStartup.putExtra("XMR_CHANNEL", AppSettings.getXmrChannel());

            this.player.getApplicationContext().bindService(serviceStartup, this.xmrConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.stopXmr();
        }
    }

    /**
     * [EVENT] ConnectionStatusEvent
     * @param event
     */
    public void onEventBackgroundThread(ConnectionStatusEvent event) {
        try {
            // Ignored before start() and after stop(); overlays are asked to reconsider only when
            // any are running.
            if (!this.started)
                return;

            // Notify the layout manager
            layoutManager.setConnectionStatus(event.status);

            // Notify the current overlay layouts (if there are any)
            if (overlayLayouts.size() > 0)
                EventBus.getDefault().post(new OverlayManageEvent());
        } catch (Exception ignored) {
        }
    }

    /**
     * [EVENT] ScaleEvent
     * @param event
     */
    public void onEventMainThread(DisplayScaleEvent event) {
        // Override the current bounds and move the top and left accordingly.
        Bounds b = this.getDisplaySize(true);

        // Are we scaling down?
        if (event.scale < 100) {
            // Modify the screen bounds to match the desired positioning.
            int maxWidth = b.width;
            // Only a scale under 100 changes the bounds, using integer arithmetic with the
            // division first. Width 1920 at scale 50 gives (1920 / 100) * 50 = 950, and a "-right"
            // position then sets left to 970. Positions without "-right" or "bottom-" keep the
            // measured left and top.
            int maxHeight = b.height;

            b.width = (maxWidth / 100) * event.scale;
            b.height = (maxHeight / 100) * event.scale;

            // Force right positioning
            if (event.position.endsWith("-right"))
                b.left = maxWidth - b.width;

            // Force bottom positioning
            if (event.position.startsWith("bottom-"))
                b.top = maxHeight - b.height;
        }

        // The scaled bounds become the cache, so layouts built later through getDisplaySize(false)
        // use them; the current and next layouts each get a new Bounds now.
        this.lastScreenSize = b;

        LayoutManager manager = this.layoutManager;

        // Update the current layout
        if (manager.currentLayout != null)
            manager.currentLayout.setBounds(new Bounds(b));

        // Update the next layout
        if (manager.nextLayout != null)
            manager.nextLayout.setBounds(new Bounds(b));
    }

    /**
     * [EVENT] Purge All Event
     */
    public void onEventAsync(PurgeAllEvent purgeAllEvent) {
        Logger.tag("XFA:DisplayManager").debug("PurgeAllEvent: we will delete the entire library and download fresh files.");

        // Called with two empty lists and true, then XmdsStartEvent starts collection again so the
        // library is downloaded afresh.
        FileCache.cleanLibrary(getContext(), new ArrayList<>(), new ArrayList<>(), true);

        EventBus.getDefault().post(new XmdsStartEvent());
    }

    /**
     * [EVENT] Licence Check Event
     * @param licenceCheckEvent
     */
    public void onEventAsync(LicenceCheckEvent licenceCheckEvent) {
        // The remote check runs first; a false answer or an exception falls back to the local
        // check. The result is stored through DeviceInfo.setLicenced, the splash is shown or
        // hidden, and a report is submitted with install dates and the result.
        boolean isFullyLicensed;

        Logger.tag("XFA:DisplayManager").error("LicenceCheckEvent: starting a manual licence check with email address %s", AppSettings.licenceEmail);
        JSONObject dataObject = new JSONObject();

        try {
            // The install and last-check times go in as epoch milliseconds; a JSONException here
            // is logged and the report continues without them.
            dataObject.put("installDate", DeviceInfo.getInstallDate(this.getContext()).getTime());
            dataObject.put("lastLicenceCheckDate", DeviceInfo.getLastLicenceCheck(getContext()).getTime());
        } catch (JSONException e) {
            Logger.tag("XFA:DisplayManager").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }

        // First of all check with the Remote if we can
        try {
            isFullyLicensed = LicenceChecker.checkRemote(this.getContext());
        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("LicenceCheckEvent: Error from Remote: %s", e.getMessage());
            // A remote failure counts as unlicensed, so the local check still runs; if that also
            // throws, the result stays false.
            isFullyLicensed = false;
        }

        // If we didnt get a response then check locally.
        if (!isFullyLicensed) {
            try {
                isFullyLicensed = LicenceChecker.checkLocal(this.getContext());
            } catch (Exception e) {
                Logger.tag("XFA:DisplayManager").error("LicenceCheckEvent: Error from Local: %s", e.getMessage());
            }
        }

        Logger.tag("XFA:DisplayManager").debug("LicenceCheckEvent: complete. Display is %s", isFullyLicensed ? "licenced" : "not licenced");

        // Update and store the time of the check and the result
        DeviceInfo.setLicenced(this.getContext(), isFullyLicensed, true);

        // canPlay is set only after every put succeeds. Full or trial licence hides the splash.
        // Unlicensed without trial, or a JSONException, leaves it false and shows the splash.
        boolean canPlay = false;
        try {
            boolean playable = true;

            // Work out why we are unlicensed (if we are)
            if (isFullyLicensed) {
                dataObject.put("licenceResult", "Licensed fully");
            } else if (DeviceInfo.licenceType.equals("trial")) {
                dataObject.put("licenceResult", "Trial");
                dataObject.put("trialDaysRemaining", DeviceInfo.getTrialDaysRemaining(getContext()));
            } else {
                dataObject.put("licenceResult", "Not licenced");
                playable = false;
            }
            canPlay = playable;
        } catch (JSONException e) {
            Logger.tag("XFA:DisplayManager").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }

        // Configure Splash
        if (canPlay) {
            LicenceManager.hideSplash();
        } else {
            LicenceManager.showSplash(new LicenceAction());
        }

        // Notify of the check result via XMDS
        ErrorReporter.submit(new StatusNotifyTask(getContext(), dataObject));
    }

    /**
     * [EVENT] Receive Layout information
     * @param event
     */
    public void onEventBackgroundThread(LayoutInfo event) {
        // Holding lock keeps concurrent LayoutInfo events from interleaving clear and add;
        // "replace" empties the queue first, any other mode appends. updateSchedule runs while the
        // lock is still held.
        synchronized (lock) {
            if (event.changeMode.equals("replace"))
                this.overrideLayouts.clear();

            // When files must be downloaded, collection starts first and XmdsProvisionedEvent
            // reassesses later; otherwise the schedule is reassessed now.
            this.overrideLayouts.add(event);

            // If a download is required, collect first
            if (event.downloadRequired)
                EventBus.getDefault().post(new XmdsStartEvent());
            else
                this.updateSchedule(false);
        }
    }

    /**
     * [EVENT] Xmds Data has been fully provisioned
     * @param xmdsProvisionedEvent
     */
    public void onEventBackgroundThread(XmdsProvisionedEvent xmdsProvisionedEvent) {
        // Acts only while overrides are waiting; every override's downloadRequired is cleared, not
        // just the newest, before reassessing.
        if (this.overrideLayouts.size() > 0) {
            Logger.tag("XFA:DisplayManager").info("XmdsFullyProvisionedEvent: fully provisioned");

            // Mark all override layouts as downloaded
            for (LayoutInfo action : this.overrideLayouts) {
                action.downloadRequired = false;
            }

            this.updateSchedule(false);
        }
    }

    /**
     * [EVENT] Revert to Schedule - remove all overrides and update schedule
     * @param event
     */
    public void onEventBackgroundThread(RevertToScheduleEvent event) {
        // Without overrides there is nothing to revert, so no reassessment runs.
        if (this.overrideLayouts.size() > 0) {
            this.overrideLayouts.clear();
            this.updateSchedule(false);
        }
    }

    /**
     * [EVENT] LocationLookupEvent
     * @param event
     */
    public void onEventMainThread(LocationLookupEvent event) {
        // Pushes the listener's current location through updateLocation; locationListener is set
        // only between start() and stop().
        SyncState location = this.locationListener;
        location.updateLocation(location.getLocation());
    }

    /**
     * [EVENT] Start Overlay
     * @param event
     */
    public void onEventMainThread(final OverlayStartEvent event) {
        Logger.tag("XFA:DisplayManager").info("OverlayStartEvent: layoutId is %s", event.layout.id);

        // An overlay not yet running is prepared first. When the current layout is flagged on top,
        // the overlay is not started and arrangeLayers orders the views instead; otherwise it is
        // started. requestLayout then asks the container to lay out again.
        try {
            // If the overlay layout isn't running yet, prepare it
            if (!event.layout.isRunning())
                event.layout.prepare();

            Layout current = this.layoutManager.currentLayout;
            boolean onTop = current != null && current.layoutRegion.isOnTop();

            if (!onTop) {
                // Start it
                event.layout.start();
            } else {
                this.layoutManager.arrangeLayers();
            }

            this.layoutView.layout.requestLayout();
        } catch (Exception e) {
            // Something went wrong with processing the overlay
            Logger.tag("XFA:DisplayManager").error("OverlayStartEvent: e=%s", e.getMessage());
        }
    }

    /**
     * [EVENT] Handle the ordering of overlays
     * @param event
     */
    public void onEventBackgroundThread(OverlayManageEvent event) {
        // Reconciles overlayLayouts with scheduleLayouts in two passes. First, running overlays no
        // longer scheduled, or whose layout file changed, are ended and removed, and the rest are
        // re-sent to OverlayStartEvent so ordering is rechecked. Then scheduled regions without an
        // overlay are loaded and started. Finally the exclusion ids are rebuilt.
        try {
            // Iterate through the existing overlays
            for (int i = 0; i < overlayLayouts.size(); i++) {
                // The i-- after a removal keeps the loop on the element that shifted into slot i.
                // With [A, B] and A removed at i = 0, i drops to -1, the loop raises it back to 0
                // and B is checked next.
                Layout overlayLayout = overlayLayouts.get(i);

                // Does this exist in the schedule?
                boolean exists = false;
                for (LayoutRegion scheduledLayout : scheduleLayouts) {
                    // Get the last modified date from the layout file
                    long modifiedDate = FileCache.getFile(player, scheduledLayout.fileName).lastModified();

                    if (scheduledLayout.equals(overlayLayout.layoutRegion) && modifiedDate == overlayLayout.lastModified) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Post an event to stop and remove the overlay
                    EventBus.getDefault().post(new OverlayEndEvent(overlayLayout));

                    // Remove it from our set of layouts
                    overlayLayouts.remove(overlayLayout);
                    i--;
                }
                else {
                    // Post an event to handle the ordering
                    EventBus.getDefault().post(new OverlayStartEvent(overlayLayout));
                }
            }

            // Find any newly scheduled layouts
            for (LayoutRegion scheduledLayout : scheduleLayouts) {
                // Does it already exist?
                boolean exists = false;
                // Here equality alone decides existence, without the file date; an overlay that
                // exists but is stopped is started again.
                for (Layout overlayLayout : overlayLayouts) {
                    if (scheduledLayout.equals(overlayLayout.layoutRegion)) {
                        if (!overlayLayout.isRunning())
                            EventBus.getDefault().post(new OverlayStartEvent(overlayLayout));

                        exists = true;
                        break;
                    }
                }

                // Add them (in order)
                if (!exists) {
                    // A new overlay is sized to the cached display and loaded. Only if canRun is
                    // it added in schedule order and started; otherwise its region is unmarked and
                    // the Layout destroyed at once.
                    final Layout layout = new Layout(this.player, this.getDisplaySize(false), scheduledLayout, this.layoutView);
                    layout.load();

                    if (layout.canRun()) {
                        // Mark this layout as an overlay so that we can exclude it if we need to re-build this layout.
                        scheduledLayout.isOverlay = true;

                        overlayLayouts.add(layout);

                        // Send off an event to start the new overlay
                        EventBus.getDefault().post(new OverlayStartEvent(layout));
                    } else {
                        scheduledLayout.isOverlay = false;
                        layout.destroy();
                    }
                }
            }

            // Flush the exclusion list
            layoutView.excludedIds.clear();

            // Store the overlay views in the exclusion list
            for (Layout overlay : overlayLayouts) {
                // excludedIds is rebuilt from scratch from every running overlay's view id, so
                // ended overlays drop out.
                layoutView.excludedIds.add(Integer.valueOf(overlay.viewId));
            }
        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("OverlayManageEvent: e=%s", e.getMessage());
        }
    }

    /**
     * [EVENT] XmdsReceiverEvent
     * @param event
     */
    public void onEventAsync(XmdsReceiverEvent event) {
        // XmdsServiceReceiver.schedule arms that receiver's own alarm.
        XmdsServiceReceiver.schedule(this.getContext());
    }

    /**
     * [EVENT] Clear Stats and Logs
     * @param event
     */
    public void onEventAsync(ClearStatsAndLogsEvent event) {
        // Both clear tasks run on ErrorReporter's backgroundExecutor; each task's runner is set
        // before it is executed.
        ClearLogsTask logsTask = new ClearLogsTask(this.getContext());
        (logsTask.runner = ErrorReporter.instance).backgroundExecutor.execute(logsTask);
        ClearStatsTask statsTask = new ClearStatsTask(this.getContext());
        (statsTask.runner = ErrorReporter.instance).backgroundExecutor.execute(statsTask);
    }

    /**
     * [EVENT] Overlay Request End
     *
     * @param event
     */
    public void onEventMainThread(final OverlayEndEvent event) {
        // Stops the overlay if it is running, then reads its stopping flag under stateLock. While
        // that flag is set, the same event is posted again every 500 ms; once it clears, the
        // layout is destroyed.
        Logger.tag("XFA:DisplayManager").info("OverlayStartEvent: layoutId is ", event.layout.id);

        try {
            // Stop the overlay processing any end timeouts
            if (event.layout.isRunning())
                event.layout.stop(false);

            // Check to see if this layout has finished stopping
            Layout layout = event.layout;
            boolean processing;
            synchronized (layout.stateLock) {
                processing = layout.stopping;
            }

            if (processing) {
                Logger.tag("XFA:DisplayManager").info("OverlayStartEvent: layout still stopping");

                // Layout is still stopping - feed the event back into the queue and try again shortly
                new Handler().postDelayed(() -> EventBus.getDefault().post(event), 500L);
            } else {
                event.layout.destroy();
            }
        } catch (Exception e) {
            Logger.tag("XFA:DisplayManager").error("OverlayEndEvent: e=", e.getMessage());
        }
    }

    /**
     * [EVENT] Command Action Event
     *
     * @param event
     */
    public void onEventAsync(CommandActionEvent event) {
        try {
            // An unknown code makes getCommand throw NoSuchElementException, which is logged as an
            // unknown command; other exceptions are not caught here.
            ErrorReporter.runCommand(new Command(this.getContext(), AppSettings.getCommand(event.commandCode)));
        } catch (NoSuchElementException ex) {
            // Unknown command
            ErrorReporter.log(new LogEvent(this.getContext(), 1, "XFA:DisplayManager", "CommandActionEvent: Unknown Command"), true);
        }
    }

    /**
     * [EVENT] HeartBeat Event
     * @param event
     */
    public void onEventAsync(HeartBeatEvent event) {
        // Write a log message
        ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 2, "XFA:DisplayManager", "HeartBeatEvent: Received at " + new DateTime().toString()), true);

        // Store this heart beat
        lastHeartBeat = new LocalDateTime();

        // Check XMDS and the network are available.
        boolean isNetworkAvailable = NetworkMonitor.isConnected(getContext());
        // The CMS address with "?what" counts as reachable when checkUrl returns non-zero; this
        // updates Xibo.xmdsReachable before isXmdsAvailable is read.
        Xibo.xmdsReachable = XmdsClient.checkUrl(this.getContext(), AppSettings.cmsAddress + "?what", false) != 0;

        boolean isXmdsAvailable = Xibo.isXmdsAvailable();

        // Check XMR last heart beat (expired after 15 minutes)
        DateTime xmrTime = Xibo.getXmrHeartbeat();
        BaseDateTime xmrExpiry = xmrTime.n(xmrTime.getChronology().D().c(15, xmrTime.b()));
        long nowMillis = o4.c_2.c(new DateTime());
        boolean isXmrExpired = xmrExpiry.b() < nowMillis;

        // Reconfigure if XMR is dead but the network is available
        if (AppSettings.isXmrEnabled() && isXmrExpired && isNetworkAvailable && isXmdsAvailable) {
            // A reconfigure is posted only when XMR is enabled, its heartbeat has expired, and
            // both network and XMDS are up. Otherwise a down network is logged with the time since
            // NetworkMonitor.lastDisconnected, or an unavailable XMDS is logged.
            Period p = new Period(Xibo.getXmrHeartbeat(), new DateTime());
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + TimeFormatter.getInstance().format(p)), true);
            EventBus.getDefault().post(new XmrReconfigureEvent(0));
        } else if (!isNetworkAvailable) {
            Period down = (NetworkMonitor.lastDisconnected == null) ? null : new Period(NetworkMonitor.lastDisconnected, new DateTime());
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "HeartBeatEvent: Network currently down " + ((down != null) ? TimeFormatter.getInstance().format(down) : "")), true);
        } else if (!isXmdsAvailable) {
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "HeartBeatEvent: XMDS not available."), true);
        }

        // Check local web server is running
        if (this.webServer == null) {
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 2, "XFA:DisplayManager", "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."), true);
            startWebServer();
        } else {
            // Try to ping it
            Request request = new Request.Builder().url(AppSettings.getWebServerUrl() + "status").build();
            // The web server's status path must answer with a success code. A failed call, a
            // non-success code (after closing the response) or any exception restarts the server
            // through startWebServer; a successful body is closed to release the connection.
            try {
                Response response = DeviceInfo.httpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Web Server status return unsuccessful");
                }
                if (response.body() != null)
                    response.body().close();
            } catch (Exception e) {
                // Restart
                ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "HeartBeatEvent: Local Web Server isnt running. e = " + e.getMessage()), true);
                startWebServer();
            }
        }

        // Purge the layout view
        final LayoutChildFilter view = this.layoutView;
        // purge touches views, so it is sent to the UI thread while this handler runs off it.
        this.player.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.purge();
            }
        });

        EventBus.getDefault().post(new StateUpdateEvent());

        // Check to see if we missed a scheduled check
        if (nextScheduleCheck != null && new LocalDateTime().minusMinutes(15).isAfter(nextScheduleCheck)) {
            // Reached when nextScheduleCheck is over 15 minutes in the past. A check due at 10:00
            // seen by a heart beat at 10:16 qualifies, since 10:01 is after 10:00.
            ErrorReporter.log(new LogEvent(this.player.getApplicationContext(), 1, "XFA:DisplayManager", "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: " + nextScheduleCheck.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))), true);
            EventBus.getDefault().post(new ScheduleAssessEvent(0));
        }
    }

    /**
     * [EVENT] Media region changed
     * @param event
     */
    public void onEventMainThread(RegionMediaSwitchedEvent event) {
        // we might need to bring the overlays on top of the main UI after a region next method
        try {
            // arrangeLayers runs on every media switch; overlays are started again only when the
            // current layout is not flagged on top. The list is copied first, so changes to
            // overlayLayouts during the loop cannot break the iteration.
            this.layoutManager.arrangeLayers();

            Layout current = this.layoutManager.currentLayout;
            boolean onTop = current != null && current.layoutRegion.isOnTop();

            if (!onTop) {
                for (Layout overlay : new ArrayList<>(overlayLayouts)) {
                    overlay.start();
                }
            }

            this.layoutView.layout.requestLayout();
        } catch (Exception e) {
            ErrorReporter.log(new LogEvent(this.getContext(), "XFA:DisplayManager", "RegionMediaSwitchedEvent: Cannot bring overlays on top: " + e.getMessage()), true);
        }
    }

    /**
     * [EVENT] Synchronised events
     * @param event
     */
    public void onEventBackgroundThread(SyncSubLayoutNextEvent event) {
        // Unlike SyncSubLayoutStartEvent, this only corrects which layout is prepared next and
        // starts nothing.
        Logger.tag("XFA:DisplayManager").debug("SyncSubLayoutNext: scheduleId: %s", event.scheduleId);

        // Confirm the layout we have prepared, and the layout we are attempting to switch to are the same
        Layout next = this.layoutManager.nextLayout;
        int nextSequence = (next == null) ? 0 : next.layoutRegion.scheduleId;

        if (nextSequence == event.scheduleId) {
            Logger.tag("XFA:DisplayManager").info("SyncSubLayoutNext: Next Layout set correctly");
        } else {
            Logger.tag("XFA:DisplayManager").info("SyncSubLayoutNext: Next Layout incorrect, find sequence of next Layout and call prepare");

            // Search the LayoutList for the sequence that we should be showing as our next layout.
            layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);
        }
    }

    /**
     * [EVENT] Sync Normal
     * @param event
     */
    public void onEventBackgroundThread(SyncSubScheduleNormalEvent event) {
        Logger.tag("XFA:DisplayManager").debug("SyncSubScheduleNormal");

        // Are we currently synced?
        if (AppSettings.isSyncFollower()) {
            // Only a follower currently showing a synced layout moves on, through a
            // LayoutStartNextEvent.
            Layout current = this.layoutManager.currentLayout;
            boolean currentlySynced = current != null && current.layoutRegion.isSynced;

            if (currentlySynced) {
                Logger.tag("XFA:DisplayManager").info("SyncSubScheduleNormal: currently synced, return to normal.");
                EventBus.getDefault().post(new LayoutStartNextEvent());
            }
        }
    }

    /**
     * [EVENT] Sync Widget Start
     */
    public void onEventMainThread(SyncWidgetStartEvent event) {
        // Acts only when LayoutManager has a running layout. Under its lock, a region changes only
        // if the running layout has the event's scheduleId; otherwise the message is logged and
        // ignored.
        if (this.layoutManager.hasRunningLayout()) {
            LayoutManager manager = this.layoutManager;
            synchronized (manager.lock) {
                Layout current = manager.currentLayout;

                // Is this the same layout? switch the regions
                if (current.layoutRegion.scheduleId == event.scheduleId)
                    current.changeRegionToSequence(event.regionId, event.widgetId, event.startTime, event.sequence);
                else
                    Logger.tag("XFA:LayoutManager").debug("changeRegionToSequence: %s SyncSubWidgetStart. Message for Layout not currently running", manager.currentLayout.getName());
            }
        }
    }

    /**
     * [EVENT] WebHookTriggerActionEvent
     * @param event
     */
    public void onEventMainThread(WebHookTriggerActionEvent event) {
        // With no scheduled actions, no overlays and no running layout, nothing could hold the
        // trigger, so the event is dropped.
        if (this.actions.size() <= 0 && this.overlayLayouts.size() <= 0) {
            if (this.layoutManager == null || !this.layoutManager.hasRunningLayout()) {
                Logger.tag("XFA:DisplayManager").debug("WebHookTriggerActionEvent: Ignored as no running Layout");
                return;
            }
        }

        // Look at all the actions we have and see if any of them have our trigger defined
        for (Action action : getActiveActions()) {
            // An action matches on type "webhook" and trigger code; a non-zero event.widgetId must
            // also equal the action's sourceId.
            if (!action.triggerType.equals("webhook") || !event.triggerCode.equals(action.triggerCode))
                continue;

            // If we have a targeted trigger - match it
            if (event.widgetId != 0 && action.sourceId != event.widgetId)
                continue;

            // Are we targeting the screen, or a widget?
            if (action.source.equals("widget")) {
                // A widget-sourced action fires only while that widget is in the current layout or
                // in any overlay; screen-sourced actions skip this check.
                boolean widgetFound = false;

                if (this.layoutManager != null && this.layoutManager.currentLayout != null && this.layoutManager.currentLayout.hasWidget(action.sourceId + "")) {
                    widgetFound = true;
                } else {
                    // Is this widget in an overlay?
                    for (Layout l : this.overlayLayouts) {
                        if (l.hasWidget(action.sourceId + "")) {
                            widgetFound = true;
                            break;
                        }
                    }
                }

                // Do nothing if no widget by this ID found
                if (!widgetFound)
                    continue;
            }

            // Trigger this action after a short respite.
            final Action finalAction = action;
            // Only the first match fires. It is posted as ExecuteActionEvent after 20 ms rather
            // than run inline, so that handler's lock and 1500 ms debounce apply.
            new Handler().postDelayed(() -> EventBus.getDefault().post(new ExecuteActionEvent(finalAction)), 20L);

            break;
        }
    }

    /**
     * Change the duration of a widget
     * @param event
     */
    public void onEventMainThread(WebHookDurationActionEvent event) {
        LayoutManager manager = this.layoutManager;
        // Requires a layout manager with a non-empty schedule and a running layout.
        if (manager == null || !(manager.schedule.size() > 0) || !this.layoutManager.hasRunningLayout()) {
            Logger.tag("XFA:DisplayManager").debug("WebHookDurationActionEvent: Ignored as no running Layout");
            return;
        }

        // Find the region running the targeted widget
        Layout current = this.layoutManager.currentLayout;
        // regionId is the region whose current widget has the event's id; with no match or a parse
        // failure it stays -1, and that value is passed on to the region calls.
        int regionId = -1;
        if (current != null) {
            try {
                for (Region region : current.regions) {
                    if (region.getCurrentWidget().id.equals("" + event.widgetId)) {
                        regionId = Integer.parseInt(region.regionId);
                        break;
                    }
                }
            } catch (Exception ignored) {
                regionId = -1;
            }
        }

        int duration = event.duration;

        // Each trigger re-reads currentLayout under LayoutManager.lock and checks it is still
        // running, because the layout may have changed since regionId was found; duration is used
        // only by "extend" and "set".
        switch (event.trigger) {
            case "expire":
                synchronized (this.layoutManager.lock) {
                    Layout running = this.layoutManager.currentLayout;
                    if (running != null && running.isRunning())
                        this.layoutManager.currentLayout.expireRegion(regionId);
                }
                break;

            case "extend":
                synchronized (this.layoutManager.lock) {
                    Layout running = this.layoutManager.currentLayout;
                    if (running != null && running.isRunning())
                        this.layoutManager.currentLayout.extendRegion(regionId, duration);
                }
                break;

            case "set":
                synchronized (this.layoutManager.lock) {
                    Layout running = this.layoutManager.currentLayout;
                    if (running != null && running.isRunning())
                        this.layoutManager.currentLayout.setRegionDuration(regionId, duration);
                }
                break;

            default:
                Logger.tag("XFA:DisplayManager").info("WebHookDurationActionEvent: unmatched trigger: %s", event.trigger);
                break;
        }
    }

    /**
     * [EVENT] Heart Beat Interlock
     * @param event
     */
    public void onEventAsync(HeartBeatInterlockEvent event) {
        // Reschedule the heart beat alarm if heart beats have not been received for a while.
        if (lastHeartBeat != null && new LocalDateTime().q(HeartBeatReceiver.interval).minusMinutes(5).isAfter(lastHeartBeat)) {
            // A heart beat recorded before the cutoff, computed from the current time,
            // HeartBeatReceiver.interval and a further five minutes, means the alarm has lapsed. A
            // HeartBeatEvent is then posted now and the alarm scheduled again with 300000. No
            // check happens before the first heart beat, while lastHeartBeat is null.
            Logger.tag("XFA:DisplayManager").error("HeartBeatInterlockEvent: We have missed our heart beat, try to restart that.");

            EventBus.getDefault().post(new HeartBeatEvent(HeartBeatReceiver.interval));

            HeartBeatReceiver.schedule(getContext(), 300000);
        }

        // Log the state of the layout view
        LayoutChildFilter view = this.layoutView;
        // Builds a JSON snapshot: each child's tag, its index and whether LayoutChildFilter calls
        // it orphaned, plus the prior, current and next markers and the counts. The fields are put
        // only after the loop, so an exception such as a child without a tag leaves the logged
        // state as an empty object.
        JSONObject state = new JSONObject();
        JSONArray views = new JSONArray();
        int orphans = 0;
        try {
            for (int index = 0; index < view.layout.getChildCount(); index++) {
                View child = view.layout.getChildAt(index);
                JSONObject childState = new JSONObject();
                childState.put("id", child.getTag());
                childState.put("view", view.layout.indexOfChild(child));
                if (view.isOrphan(child.getTag().toString())) {
                    orphans++;
                    childState.put("orphaned", true);
                }
                views.put(childState);
            }
            state.put("prior", view.prior);
            state.put("current", view.current);
            state.put("next", view.next);
            state.put("countOverlays", view.excludedIds.size());
            state.put("count", view.layout.getChildCount());
            state.put("orphans", orphans);
            state.put("views", views);
        } catch (Exception e) {
            Logger.tag("XFA:Scene").info("logState: %s", e.getMessage());
        }
        Logger.tag("XFA:Scene").info("logState: %s", state.toString());
    }

    /**
     * Execute Action event
     * @param event
     */
    public void onEventMainThread(ExecuteActionEvent event) {
        Logger.tag("XFA:DisplayManager").info("ExecuteActionEvent: received %s event to action.", event.action.actionType);

        // Runs on the UI thread under lock. It is ignored with no running layout, or while the
        // previous action's 1500 ms window is open. The flag is lowered by a delayed Handler
        // callback, not at the end of the switch, so of two triggers 1 s apart only the first
        // runs.
        synchronized (lock) {
            // Do we currently have a running layout
            if (this.layoutManager == null || !this.layoutManager.hasRunningLayout()) {
                Logger.tag("XFA:DisplayManager").debug("ExecuteActionEvent: layout not running");
                return;
            }

            // Is an action currently running
            if (this.actionRunning) {
                Logger.tag("XFA:DisplayManager").debug("ExecuteActionEvent: prior action still being handled.");
                return;
            }

            this.actionRunning = true;

            // Handle the action.
            try {
                Action action = event.action;
                switch (action.actionType) {
                    case "next":
                        // A screen target posts layoutCallback to move to the next layout; a
                        // region target expires the region with id targetId, under
                        // LayoutManager.lock and only while the layout runs.
                        if (action.target.equals("screen"))
                            (new Handler()).post(this.layoutManager.layoutCallback);
                        else {
                            LayoutManager manager = this.layoutManager;
                            int regionId = action.targetId;
                            synchronized (manager.lock) {
                                Layout current = manager.currentLayout;
                                if (current != null && current.isRunning())
                                    manager.currentLayout.expireRegion(regionId);
                            }
                        }
                        break;
                    case "previous":
                        if (action.target.equals("screen"))
                            this.layoutManager.previousLayout();
                        else
                            this.layoutManager.previousWidget(action.targetId);
                        break;
                    case "navLayout":
                    case "navToLayout":
                        // Look up the layout by its code
                        FileCache fileCache = FileCache.getInstance(getContext());
                        // Layout codes resolve to ids through FileCache.layoutCodes; an unknown
                        // code or a null value gives 0, which is logged instead of changing
                        // layout.
                        String layoutCode = action.layoutCode;
                        int layoutId;
                        try {
                            if (fileCache.layoutCodes.containsKey(layoutCode))
                                layoutId = fileCache.layoutCodes.get(layoutCode).intValue();
                            else
                                layoutId = 0;
                        } catch (NullPointerException e) {
                            layoutId = 0;
                        }

                        if (layoutId != 0)
                            this.layoutManager.changeLayout(layoutId);
                        else
                            Logger.tag("XFA:DisplayManager").debug("ExecuteActionEvent: layout code %s not found", action.layoutCode);
                        break;
                    case "navWidget":
                        // Swipe the widget
                        if (!this.layoutManager.containsWidget(action.widgetId)) {
                            // Try the overlay layouts
                            for (Layout overlay : overlayLayouts) {
                                // When the main layout lacks the widget, the first overlay whose
                                // drawer region holds it shows it, on the whole screen or in the
                                // targeted region; nothing happens when no overlay has it.
                                Region drawer = overlay.drawer;
                                if (drawer != null && drawer.findWidget(action.widgetId) != null) {
                                    if (action.target.equals("screen"))
                                        overlay.showWidget(action.widgetId);
                                    else
                                        overlay.showRegionWidget(action.targetId, action.widgetId);

                                    break;
                                }
                            }
                        }
                        else {
                            if (action.target.equals("screen"))
                                this.layoutManager.navigateToWidget(action.widgetId);
                            else
                                this.layoutManager.navigateToRegionWidget(action.targetId, action.widgetId);
                        }
                        break;
                    // Only screen-targeted commands run; an unknown code throws
                    // NoSuchElementException, which the catch below logs.
                    case "command":
                        // Screen commands
                        if (action.target.equals("screen"))
                            ErrorReporter.runCommand(new Command(this.player.getApplicationContext(), AppSettings.getCommand(action.commandCode)));
                        else
                            Logger.tag("XFA:DisplayManager").debug("ExecuteActionEvent: command actions must be targeted to the screen");

                        break;
                    default:
                        Logger.tag("XFA:DisplayManager").debug("ExecuteActionEvent: unknown action type %s", action.actionType);
                        break;
                }
            }
            catch (Exception e) {
                // A failing action is logged, and the flag is still lowered 1500 ms later because
                // the reset is scheduled after the try.
                Logger.tag("XFA:DisplayManager").error("ExecuteActionEvent: exception = %s", e.getMessage());
            }

            // Action handled, reset the flag
            new Handler().postDelayed(() -> actionRunning = false, 1500L);
        }
    }

    /**
     * [EVENT] PlaybackStateChangedEvent
     * @param event
     */
    public void onEventAsync(PlaybackStateChangedEvent event) {
        // Builds playback statistics under DailyCounterCache.LOCK. A start event opens a
        // CachedLayout under the event key; an end event closes, tags and optionally flushes it.
        // layout_end also counts plays per schedule. Events arriving while the stat manager is
        // stopped are dropped.
        DailyCounterCache stats = this.statManager;

        // Is the stat manager running?
        if (stats == null)
            return;

        try {
            synchronized (DailyCounterCache.LOCK) {
                String key = event.key;
                Logger.tag("XFA:StatManager").info("playbackStateChangedEvent: %s. key: %s", event.type, key);

                // Every type other than the two end types goes to the start branch, where unknown
                // types are only logged.
                if (!event.type.equals("layout_end") && !event.type.equals("widget_end")) {
                    // Start layout / widget
                    if (event.type.equals("layout_start")) {
                        // A layout record carries the schedule and layout ids, and a widget record
                        // adds the widget id. With location stats on and a location available, a
                        // location start tag is added now. A second start with the same key
                        // replaces the first record.
                        CachedLayout item = new CachedLayout(stats.context, event.scheduleId, event.layoutId);
                        item.start = event.time;

                        if (AppSettings.locationStatsEnabled && SyncState.locationAvailable) {
                            item.tags.add(StatItem.locationStart(SyncState.lastLocation));
                        }

                        stats.namedCache.put(key, item);
                    } else if (event.type.equals("widget_start")) {
                        CachedLayout item = new CachedLayout(stats.context, event.scheduleId, event.layoutId, event.widgetId);
                        item.start = event.time;

                        if (AppSettings.locationStatsEnabled && SyncState.locationAvailable) {
                            item.tags.add(StatItem.locationStart(SyncState.lastLocation));
                        }

                        stats.namedCache.put(key, item);
                    } else {
                        Logger.tag("XFA:StatManager").debug("Unknown record type: %s", event.type);
                    }
                } else {
                    // An end with no matching start is logged and skipped, but a layout_end still
                    // counts a play below.
                    if (stats.namedCache.containsKey(key)) {
                        // Find, complete (with end time) and remove from the cache.
                        CachedLayout item = stats.namedCache.get(key);
                        item.end = event.time;
                        // The record leaves namedCache before tagging, so a repeated end event for
                        // the same key finds nothing.
                        stats.namedCache.remove(key);

                        // Add the overlap with each active entry as a tag
                        entries:
                        for (CachedLayout existingItem : stats.entries) {
                            for (StatItem statItem : item.tags) {
                                if (statItem.name.equals(existingItem.name)) {
                                    // Modify the existing
                                    statItem.count++;
                                    statItem.duration = existingItem.getOverlap(item.start, item.end) + statItem.duration;
                                    continue entries;
                                }
                            }

                            StatItem statItem = new StatItem();
                            statItem.name = existingItem.name;
                            statItem.count = 1;
                            statItem.duration = existingItem.getOverlap(item.start, item.end);
                            item.tags.add(statItem);
                        }

                        // Location stats
                        if (AppSettings.locationStatsEnabled && SyncState.locationAvailable) {
                            item.addTag(StatItem.locationEnd(SyncState.lastLocation));
                            // Location tags get the whole record duration in seconds: start
                            // 10:00:00 and end 10:00:45 give 45, and an absent start or end gives
                            // 0. Every tag whose name starts with LOCATION is overwritten,
                            // including any added above.
                            int duration = item.start != null && item.end != null ? Seconds.secondsBetween(item.start, item.end).getSeconds() : 0;

                            for (StatItem i : item.tags)
                                if (i.name.startsWith("LOCATION"))
                                    i.duration = duration;
                        }

                        // Audit stats
                        for (String audit : event.tags) {
                            // Each audit name from the event becomes a tag with count 1 and the
                            // same whole-record duration.
                            int duration = item.start != null && item.end != null ? Seconds.secondsBetween(item.start, item.end).getSeconds() : 0;
                            StatItem statItem = new StatItem();
                            statItem.name = audit;
                            statItem.duration = duration;
                            statItem.count = 1;
                            item.tags.add(statItem);
                        }

                        // Flush this complete item if requested
                        if (event.flush) {
                            // Only flushed records are submitted, as a new CachedLayout built from
                            // the item, and only when stats are enabled; it runs on
                            // ErrorReporter's backgroundExecutor. The closed record is not added
                            // to stats.entries here.
                            CachedLayout copy = new CachedLayout(item);
                            if (AppSettings.statsEnabled) {
                                (copy.runner = ErrorReporter.instance).backgroundExecutor.execute(copy);
                            }
                        }
                    } else {
                        Logger.tag("XFA:StatManager").debug("Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s", event.type, event.layoutId, event.widgetId);
                    }

                    // If this was a layout that ended, count the play
                    if (event.type.equals("layout_end")) {
                        if (stats.resetTime.isBefore(new LocalDateTime().F()))
                            stats.counts.clear();

                        // Counts are keyed by scheduleId; an absent or null count starts at 0, and
                        // resetTime moves to now after each play. With maxPlays 3, the play that
                        // brings getCount to 3 posts a ScheduleAssessEvent.
                        int scheduleId = event.scheduleId;
                        int count;
                        if (stats.counts.containsKey(scheduleId)) {
                            try {
                                count = stats.counts.get(scheduleId).intValue();
                            } catch (NullPointerException e) {
                                count = 0;
                            }
                        } else {
                            count = 0;
                        }

                        stats.counts.put(scheduleId, count + 1);
                        stats.resetTime = new LocalDateTime();

                        // Have we reached the maximum number of plays?
                        if (event.maxPlays > 0 && stats.getCount(event.scheduleId) >= event.maxPlays) {
                            EventBus.getDefault().post(new ScheduleAssessEvent());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.tag("XFA:StatManager").error("Error processing playback state change: e = %s", e.getMessage());
        }
    }

    /**
     * [EVENT] Stats request
     * @param event
     */
    public void onEventAsync(StatsRequestEvent event) {
        DailyCounterCache stats = this.statManager;

        if (stats != null) {
            synchronized (DailyCounterCache.LOCK) {
                ListIterator<CachedLayout> iterator = stats.entries.listIterator();
                if (!iterator.hasNext()) {
                    throw null;
                }
                String name = iterator.next().name;
                throw null;
            }
        }
    }

    /**
     * [EVENT] ReturnPendingAdspaceEvent
     * @param returnPendingAdspaceEvent
     */
    public void onEventAsync(ReturnPendingAdspaceEvent returnPendingAdspaceEvent) {
        // returnPending runs only while the adspace manager exists.
        AdspaceExchange adspace = this.adspaceManager;

        if (adspace != null) {
            adspace.returnPending();
        }
    }

    /**
     * [EVENT] ResetAdspaceEvent
     * @param resetAdspaceEvent
     */
    public void onEventAsync(ResetAdspaceEvent resetAdspaceEvent) {
        AdspaceExchange adspace = this.adspaceManager;

        if (adspace != null) {
            // reset(false) runs under the AdspaceExchange's own monitor.
            synchronized (adspace) {
                adspace.reset(false);
            }
        }
    }

    /**
     * [EVENT] UnwrapAdEvent
     * @param unwrapAdEvent
     */
    public void onEventAsync(UnwrapAdEvent unwrapAdEvent) {
        AdspaceExchange adspace = this.adspaceManager;

        if (adspace != null) {
            Logger.tag("AdspaceExchangeManager").info("unwrapAds: unwrapping ads");
            // Under adLock, each wrapped, unresolved ad that is not already resolving and whose
            // partner is not rate limited is processed. It is flagged resolving, removed through
            // the iterator and resolved from its wrapper URL. Results collect in a separate list
            // and are appended after the loop, since adding to ads mid-iteration would break the
            // iterator. An ad whose resolution throws has already been removed and is not put
            // back.
            synchronized (adspace.adLock) {
                if (adspace.ads.size() > 0) {
                    ArrayList<Ad> unwrapped = new ArrayList<>();
                    Iterator<Ad> iterator = adspace.ads.iterator();
                    while (iterator.hasNext()) {
                        Ad ad = iterator.next();
                        if (ad.isWrapped && !ad.isResolved) {
                            if (ad.isResolving) {
                                Logger.tag("AdspaceExchangeManager").info("unwrapAds: ad %s already resolving", ad.id);
                                continue;
                            }
                            if (adspace.isRateLimited(ad.partner)) {
                                Logger.tag("AdspaceExchangeManager").info("unwrapAds: ad partner %s is rate limited", ad.partner);
                                continue;
                            }
                            Logger.tag("AdspaceExchangeManager").info("unwrapAds: resolving %s", ad.id);
                            ad.isResolving = true;
                            iterator.remove();
                            try {
                                unwrapped.addAll(adspace.resolveWrapper(ad.wrapperUrl, ad));
                                Logger.tag("AdspaceExchangeManager").info("unwrapAds: resolved %s", ad.id);
                            } catch (Exception e) {
                                Logger.tag("AdspaceExchangeManager").debug("unwrapAds: wrapped ad did not resolve. %s", e.getMessage());
                            }
                        }
                    }
                    Logger.tag("AdspaceExchangeManager").info("unwrapAds: adding %s unwrapped ads.", unwrapped.size());
                    adspace.ads.addAll(unwrapped);
                    unwrapped.clear();
                }
            }
        }
    }

    // region XMR Receiver

    /**
     * Connection to the XMR Subscriber Service
     */
    public final ServiceConnection xmrConnection = new ServiceConnection() {
        // Marks XMR bound, wraps the binder as IXmrSubscriberService and registers xmrListener. A
        // RemoteException or NullPointerException during registration lowers xmrBound, so stopXmr
        // will not try to unbind.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            xmrBound = true;
            xmrSubscriber = IXmrSubscriberService.Stub.asInterface(service);

            // Register our interface with the service
            try {
                xmrSubscriber.registerActivity(xmrListener);
            } catch (RemoteException rex) {
                ErrorReporter.log(new LogEvent(getContext(), 1, "XFA:DisplayManager", "mXmrConnection: Remote exception registering XmrActivity Interface"), true);
                xmrBound = false;
            } catch (NullPointerException npe) {
                ErrorReporter.log(new LogEvent(getContext(), 1, "XFA:DisplayManager", "mXmrConnection: NPE registering XmrActivity Interface"), true);
                xmrBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- its process crashed.
            ErrorReporter.log(new LogEvent(getContext(), 1, "XFA:DisplayManager", "mXmrConnection: ServiceConnection has disconnected"), true);
            // The reference is dropped and the connection unbound, so the service is reached again
            // only after another XmrReconfigureEvent binds it.
            xmrBound = false;
            xmrSubscriber = null;

            getContext().unbindService(xmrConnection);
        }
    };

    /**
     * Listener to receive messages from the service.
     */
    public final IXmrActivity.Stub xmrListener = new IXmrActivity.Stub() {

        /**
         * This is called by the service when it receives a message
         * @param xmrMessage
         */
        @Override
        public void onMessage(XmrMessage xmrMessage) {
            // Error messages are logged. Type "H" only records the XMR heartbeat time that
            // HeartBeatEvent checks. Any other message is decrypted, checked for expiry and mapped
            // to an event.
            if (xmrMessage.isError) {
                // Error
                ErrorReporter.log(new LogEvent(getContext(), 1, "mXmrActivity", xmrMessage.message), true);
            } else if (xmrMessage.type.equalsIgnoreCase("H")) {
                // Heartbeat received back from subscriber
                Xibo.lastXmrHeartbeat = new DateTime();
            } else {
                Context context = getContext();

                // MessageDecoder combines the message, its key and this display's private key. Any
                // decoding, JSON or absent-field failure ends in the catch below, which logs the
                // exception class and message and runs no action.
                try {
                    // Attempt to decode
                    String message = MessageDecoder.decode(xmrMessage.message, xmrMessage.key, DeviceInfo.getPrivateKey(context));

                    // Read the message to determine the type and if it has expired.
                    JSONObject o = new JSONObject(message);

                    BaseDateTime created = org.joda.time.format.a_2.a("yyyy-MM-dd'T'HH:mm:ssZ").b(o.getString("createdDt"));
                    LocalDateTime expiry = new LocalDateTime(created.b(), created.getChronology()).y(o.getInt("ttl"));
                    // An expired message throws here, so the catch below logs it and nothing is
                    // acted on.
                    if (expiry.h(new LocalDateTime())) {
                        throw new Exception("Message Expired at " + expiry.toString());
                    }

                    String action = o.getString("action");

                    // Each action maps to one posted event; the handlers above do the work on
                    // their own threads, so this method returns without waiting.
                    if (action.equals("collectNow")) {
                        EventBus.getDefault().post(new XmdsStartEvent());
                    } else if (action.equals("dataUpdate")) {
                        EventBus.getDefault().post(new WidgetDataUpdateEvent(o.getInt("widgetId")));
                    } else if (action.equals("screenShot")) {
                        EventBus.getDefault().post(new ScreenShotRequestEvent());
                        EventBus.getDefault().post(new StatusDialogEvent());
                    } else if (action.equals("changeLayout")) {
                        // changeMode comes from the message, so "replace" clears earlier overrides
                        // in the LayoutInfo handler while other modes append.
                        int layoutId = o.getInt("layoutId");
                        int duration = o.getInt("duration");
                        boolean downloadRequired = o.getBoolean("downloadRequired");
                        String changeMode = o.getString("changeMode");
                        EventBus.getDefault().post(new LayoutInfo(changeMode, layoutId, duration, downloadRequired));
                    } else if (action.equals("overlayLayout")) {
                        // Overlay requests always use "queue" and are flagged isOverlay, so they
                        // add to earlier overrides.
                        LayoutInfo eo = new LayoutInfo("queue", o.getInt("layoutId"), o.getInt("duration"), o.getBoolean("downloadRequired"));
                        eo.isOverlay = true;
                        EventBus.getDefault().post(eo);
                    } else if (action.equals("revertToSchedule")) {
                        EventBus.getDefault().post(new RevertToScheduleEvent());
                    } else if (action.equals("commandAction")) {
                        EventBus.getDefault().post(new CommandActionEvent(o.getString("commandCode")));
                    } else if (action.equals("clearStatsAndLogs")) {
                        EventBus.getDefault().post(new ClearStatsAndLogsEvent());
                    } else if (action.equals("licenceCheck")) {
                        a3.c_2.b().e(new LicenceCheckEvent());
                    } else if (action.equals("triggerWebhook")) {
                        // widgetId 0 leaves the trigger unrestricted to any one widget in
                        // WebHookTriggerActionEvent.
                        EventBus.getDefault().post(new WebHookTriggerActionEvent(o.getString("triggerCode"), 0));
                    } else if (action.equals("purgeAll")) {
                        EventBus.getDefault().post(new PurgeAllEvent());
                    } else {
                        // Unknown actions are logged at level 2 and otherwise ignored.
                        ErrorReporter.log(new LogEvent(context, 2, "Subscriber", "Unknown Action Received: " + action), true);
                    }
                } catch (Exception e) {
                    ErrorReporter.log(new LogEvent(context, 1, "Subscriber", "Unable to open message: " + e.getClass().getCanonicalName() + "/" + e.getMessage()), true);
                }
            }
        }
    };

    // endregion
}
