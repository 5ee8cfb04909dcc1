package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import h.a.a.actions.Action;
import ads.geo.AdspaceExchangeManager;
import app.database.LogEntry;
import app.database.LogPurger;
import app.database.StatPurger;
import signage.player.common.events.AdspaceResumeEvent;
import signage.player.common.events.AdspaceStopEvent;
import signage.player.common.events.CommandActionEvent;
import signage.player.common.events.DeviceInfoEvent;
import signage.player.common.events.ExecuteActionEvent;
import signage.player.common.events.HeartBeatEvent;
import signage.player.common.events.InfoScreenScrapeEvent;
import signage.player.common.events.InstallApkEvent;
import signage.player.common.events.LayoutExpiredEvent;
import signage.player.common.events.LayoutStartNextEvent;
import signage.player.common.events.LayoutStopEvent;
import signage.player.common.events.LayoutUpdateEvent;
import signage.player.common.events.LicenceCheckEvent;
import signage.player.common.events.MediaEvent;
import signage.player.common.events.MediaUpdateEvent;
import signage.player.common.events.NextLayoutCompleteEvent;
import signage.player.common.events.NextScheduleCheckEvent;
import signage.player.common.events.OverlayEndEvent;
import signage.player.common.events.OverlayManageEvent;
import signage.player.common.events.OverlayRefreshEvent;
import signage.player.common.events.OverlayStartEvent;
import signage.player.common.events.OverrideAction;
import signage.player.common.events.OverrideClearEvent;
import signage.player.common.events.OverrideReleaseEvent;
import signage.player.common.events.PrepareNextLayoutEvent;
import signage.player.common.events.PurgeAllEvent;
import signage.player.common.events.RegionMediaSwitchedEvent;
import signage.player.common.events.RegionScaleEvent;
import signage.player.common.events.ScheduleChangeNotifyEvent;
import signage.player.common.events.ScheduleCheckEvent;
import signage.player.common.events.ScheduleDefaultChangeNotifyEvent;
import signage.player.common.events.ScheduleDurationEvent;
import signage.player.common.events.ScreenShotRequestEvent;
import signage.player.common.events.ScreenShotSavedEvent;
import signage.player.common.events.ScreenShotToggleEvent;
import signage.player.common.events.WebHookDurationActionEvent;
import signage.player.common.events.WebHookTriggerActionEvent;
import signage.player.common.events.WebStatusEvent;
import signage.player.common.events.XmdsReceiverEvent;
import signage.player.common.events.XmdsRestartEvent;
import signage.player.common.events.XmrReconfigureEvent;
import h.a.a.faults.Logger;
import signage.player.common.network.ServerConnectivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.command.ShellCommand;
import uk.org.galrivio.device.NetworkMonitor;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.LocationRequest;
import uk.org.galrivio.xmds.ScreenshotUpload;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrMessageHandler;
import uk.org.galrivio.xmr.XmrService;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * Manages the schedule and starts / expires layouts.
 */
public class DisplayManager {
    protected MediaManager mediaManager;
    private SyncManager syncManager;
    protected GeoManager statusMonitor;
    private AdspaceExchangeManager adspaceManager;
    private uk.org.galrivio.workaround.LocalWebServer webServer;
    protected LayoutController layoutManager;
    protected Player player;
    private final String logTag = "XFA:DisplayManager";

    /**
     * scheduleLock guards the schedule-change block in the ScheduleChangeNotifyEvent handler.
     */
    private final Object scheduleLock = new Object();
    /**
     * actionLock guards adding override actions and the pending-action check in
     * ExecuteActionEvent.
     */
    private final Object actionLock = new Object();
    private boolean running = false;
    private boolean scheduleUpdating = false;
    /**
     * Set when an action starts, and cleared 1.5 s later through clearActionPending.
     */
    private boolean actionPending = false;
    private boolean xmrBound = false;
    private XmrService xmrService;
    private Bounds screenBounds = null;
    protected ScheduleItem defaultLayout;
    protected ArrayList<OverrideAction> overrideActions = new ArrayList<>();
    protected ArrayList<ScheduleItem> currentOverlays = new ArrayList<>();
    protected ArrayList<Layout> overlayViews = new ArrayList<>();
    public ArrayList<ScheduleItem> scheduledLayouts = new ArrayList<>();
    public boolean scheduleInterrupted;

    private final AbsoluteLayout layoutContainer;

    public LocalDateTime nextScheduleCheck;
    public LocalDateTime lastHeartBeat = null;

    // Bind to the Xmr Service (listen for changes in state of connection and handle messages)
    private final ServiceConnection xmrConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The flag is set before registering and cleared again if registration fails, so
            // stopXmr will still unbind a connection that is bound but not registered.
            xmrBound = true;

            // Obtain the service interface from the raw IBinder object and register our listener.
            xmrService = XmrService.XmrServiceStub.asInterface(service);
            try {
                xmrService.register(xmrListener);
            } catch (RemoteException e) {
                ErrorReporter.log(new LogEntry(getContext(), LogEntry.TYPE_ERROR, logTag, "mXmrConnection: Remote exception registering XmrActivity Interface"));
                xmrBound = false;
            } catch (NullPointerException e) {
                ErrorReporter.log(new LogEntry(getContext(), LogEntry.TYPE_ERROR, logTag, "mXmrConnection: NPE registering XmrActivity Interface"));
                xmrBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ErrorReporter.log(new LogEntry(getContext(), LogEntry.TYPE_ERROR, logTag, "mXmrConnection: ServiceConnection has disconnected"));
            xmrBound = false;
            xmrService = null;

            // The connection is unbound on disconnect. Since xmrBound is already false, stopXmr
            // will not unbind it a second time.
            getContext().unbindService(this);
        }
    };

    private final XmrMessageHandler.XmrListener xmrListener = new XmrMessageHandler.XmrListener() {
        @Override
        public void onMessage(XmrMessage msg) {
            // Error messages are logged and never handled.
            if (msg.isError()) {
                ErrorReporter.log(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "mXmrActivity", msg.body));
            } else if (msg.type.equalsIgnoreCase("H")) {
                // Heart Beat
                Xibo.recordXmrHeartBeat();
            } else {
                msg.handle(getContext());
            }
        }
    };

    /**
     * Display Manager Constructor
     * @param player the player activity
     */
    public DisplayManager(Player player) {
        // Keep a reference to the player activity.
        this.player = player;
        // The container is looked up before the LayoutController is built, because the controller
        // is given it in its constructor.
        layoutContainer = player.findViewById(R.id.activity_layout_container);

        // Start the next schedule check date from now
        nextScheduleCheck = LocalDateTime.now();

        // Create the layout manager
        layoutManager = new LayoutController(player, this, layoutContainer);

        // Bundled assets are copied at construction, before start, so the blank layout and splash
        // files exist when the first layout is created.
        copyBundledFiles();
    }

    // Release Resources in the background
    private void releaseResources()
    {
        // Stop Xmr if running
        stopXmr();

        // Stop the webserver if required
        stopWebServer();
    }

    private void setScreenSize(Bounds size) {
        screenBounds = size;
    }

    private void startWebServer() {
        // Start the web server - use the main download folder.
        try {
            // The server serves the main storage folder on the configured port and prefix. A
            // failure is only logged, and the next heartbeat tries to start it again.
            webServer = new uk.org.galrivio.workaround.LocalWebServer(AppSettings.getWebPort(), AppSettings.getWebPrefix(), new File(FileManager.getStorageDir(player.getApplicationContext())));
            webServer.start();
        } catch (Exception e) {
            ErrorReporter.log(new LogEntry(getContext(), logTag, "startWebServer - cannot start webserver: " + e.getMessage()));
        }
    }

    // Start Xmr
    private void startXmr()
    {
        Intent intent = new Intent(player.getApplicationContext(), XmrSubscriberService.class);
        intent.putExtra("XMR_ADDRESS", AppSettings.getXmrAddress());
        intent.putExtra("XMR_CHANNEL", AppSettings.getXmrChannel());
        player.getApplicationContext().bindService(intent, xmrConnection, Context.BIND_AUTO_CREATE);
    }

    // Stop the webserver
    private void stopWebServer()
    {
        if (webServer != null) {
            if (webServer.isAlive()) {
                webServer.stop();
                webServer = null;
            }
        }
    }

    // Stop Xmr if connected
    private void stopXmr()
    {
        try {
            // Android throws IllegalArgumentException when unbinding a connection that is not
            // bound, so unbind is only called while xmrBound is set.
            if (xmrBound) {
                player.getApplicationContext().unbindService(xmrConnection);
            }
            // The flag is cleared whether or not a binding existed, so a later start always binds
            // afresh.
            xmrBound = false;
        } catch (Exception e) {
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, "DisplayManager - stopXMR", "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()));
        }
    }

    /**
     * Flag ourselves as requesting an Schedule Update
     */
    private void requestScheduleUpdate() {
        this.updateSchedule(false);
    }

    /**
     * Update the Schedule, allocate new arrays, new layouts
     */
    private void updateSchedule(boolean force)
    {
        Logger.forTag(logTag).debug("updateSchedule: force: %s", force);
        // A forced update runs even while another update is flagged as running. This is how the
        // missed-schedule-check path in HeartBeatEvent gets through.
        if (this.scheduleUpdating && !force) {
            Logger.forTag(logTag).info("updateSchedule: Schedule Update already running.");
            return;
        }

        // The flag is a plain field, set here and cleared after assessSchedule returns. Non-forced
        // requests that arrive in between are dropped, not deferred.
        this.scheduleUpdating = true;

        ScheduleManager manager = new ScheduleManager(getContext(), this.adspaceManager);

        // Assess our current schedule and override modes.
        manager.assessSchedule(this.layoutManager.getScheduleItems(), this.currentOverlays, this.overrideActions, layoutManager.getCurrentLayoutId());

        // We don't do anything with the resulting overrideActions / Layouts here, as we leave their implementation for the various
        // methods that check them.
        this.scheduleUpdating = false;
    }

    /**
     * Return the application context.
     * @return Application context
     */
    private Context getContext()
    {
        return player.getApplicationContext();
    }

    /**
     * Ensure bundled files are in their proper place.
     */
    private void copyBundledFiles() {
        FileManager fileManager = FileManager.getInstance(player);
        fileManager.copyAsset(player, "0.xlf");
        fileManager.copyAsset(player, "logo.png");
        fileManager.copyAsset(player, "splash.png");
        fileManager.copyAsset(player, "legacy_jquery-cycle.min.js");
        fileManager.copyAsset(player, "legacy_jquery.fittext.js");
        fileManager.copyAsset(player, "legacy_jquery.marquee.js");
        fileManager.copyAsset(player, "legacy_jquery.min.js");
        fileManager.copyAsset(player, "legacy_xibo-text-render.js");
    }

    /**
     * Clear the Action Pending Flag
     */
    private void clearActionPending() {
        actionPending = false;
    }

    /**
     * Refresh the Status
     */
    private void refreshStatus()
    {
        if (this.isRunning())
            this.statusMonitor.start();
    }

    private void postStartupEvents() {
        if (this.isRunning()) {
            EventBus.getDefault().post(new ScheduleCheckEvent());
            EventBus.getDefault().post(new XmdsRestartEvent());
        }
    }

    /**
     * Start the Display Manager
     */
    public void start() {
        Logger.forTag(logTag).debug("start");

        // Invalidate the screen size - use default
        screenBounds = null;

        // Everything inside only runs on the first start after construction or stop. A repeat call
        // just re-posts the startup events and the XMR reconfigure below.
        if (!this.running) {
            this.running = true;

            // Work out the dimensions of our screen
            Bounds screenSize = computeScreenSize(true);

            // Record the display dimensions for MemoryInfo
            MemoryInfo.displayHeight = screenSize.getHeight();
            MemoryInfo.displayLeft = screenSize.getLeft();

            setScreenSize(screenSize);

            // Start the media manager
            if (this.mediaManager == null) {
                this.mediaManager = new MediaManager(this.getContext());
            }
            this.mediaManager.start();

            // Getting the sync manager going
            if (this.syncManager == null) {
                this.syncManager = new SyncManager(this.getContext());
            }
            this.syncManager.start();

            // Monitoring
            if (this.statusMonitor == null) {
                this.statusMonitor = new GeoManager(this.getContext());
            }

            // Adspace
            if (this.adspaceManager == null) {
                this.adspaceManager = new AdspaceExchangeManager(this.getContext());
            }

            // Refresh the status 15 seconds from now
            new Handler().postDelayed(() -> this.refreshStatus(), 15000);

            startWebServer();

            // Register to the event bus
            EventBus.getDefault().register(this);

            // Initialise the layout manager.
            layoutManager.initialise();

            // Add a splash screen to start with, this gets cleaned up and moved in to the queue when the schedule comes in.
            layoutManager.addItem(ScheduleItem.createSplash());

            // Kick off the screenshot service (if this hasn't been disabled by the user)
            if (AppSettings.getScreenShotInterval() > 0) {
                ScreenShotReceiver.schedule(this.getContext());
            }

            // Start the layout cycle off
            new Handler().post(layoutManager.startNextLayout);
        }

        // After 2.5 seconds have elapsed
        new Handler().postDelayed(() -> this.postStartupEvents(), 2500);

        // Start XMR and get things going.
        EventBus.getDefault().post(new XmrReconfigureEvent());

        Logger.forTag(logTag).debug("started");
    }

    /**
     * Stop the DisplayManager
     */
    public void stop() {
        Logger.forTag(logTag).debug("stop: running is %s", running);

        try {
            if (this.running) {
                // Make sure we release our resources
                AsyncTask.execute(this::releaseResources);

                EventBus.getDefault().unregister(this);

                // Get rid of our media manager
                if (mediaManager != null) {
                    mediaManager.stop();
                    mediaManager = null;
                }

                // Get rid of our sync manager
                if (syncManager != null) {
                    syncManager.stop();
                    syncManager = null;
                }

                // Get rid of our Status Monitor
                if (statusMonitor != null) {
                    statusMonitor.stop();
                    statusMonitor = null;
                }

                // Remove the adspaceManager
                if (this.adspaceManager != null) {
                    this.adspaceManager.stop();
                    this.adspaceManager = null;
                }

                // Shutdown
                running = false;

                layoutManager.release();

                // Cancel and clear any overlays
                if (this.overlayViews != null) {
                    for (Layout layout : this.overlayViews) {
                        layout.stop(true);
                        layout.destroy();
                    }
                    this.overlayViews.clear();
                }

                this.layoutContainer.removeAllViews();
            }

            // Clear any schedule info
            if (currentOverlays != null) {
                currentOverlays.clear();
            }
            if (overrideActions != null) {
                overrideActions.clear();
            }
        } catch (Exception e) {
            Logger.forTag(logTag).debug("stop: " + e.getMessage());
        }

        Logger.forTag(logTag).debug("stopped");
    }

    /**
     * Create and return a new Layout - used by the LayoutController
     * @return the new Layout
     */
    Layout createLayout() throws Exception {
        Layout resultLayout;
        // See if we have a default
        if (this.defaultLayout != null) {
            try {
                resultLayout = new Layout(player, getScreenSize(), this.defaultLayout, this.layoutContainer);
                resultLayout.constructFromFile();
                // A default layout that builds without error but is not ready is treated as a
                // failure and replaced by the system default below.
                if(!resultLayout.isReady()) {
                    throw new Exception("canRun Test");
                }
            }catch(Exception e){
                // There is a default layout set but it has failed for some reason
                // Fall back to the system default.
                Logger.forTag(logTag).info("Default Layout Failed: %s", e.getMessage());

                // Try to create the default layout
                resultLayout = Layout.create(player, getScreenSize(), this.layoutContainer);
            }
        } else {
            // No default set
            // Create from the blank layout file.
            resultLayout = Layout.create(player, getScreenSize(), this.layoutContainer);
        }

        return resultLayout;
    }

    /**
     * Get the AdSpace Exchange Manager
     * @return adspace Manager
     */
    public AdspaceExchangeManager getAdspaceManager() throws Exception {
        // The manager is only present between start and stop, so calls outside that window throw.
        if (this.adspaceManager == null)
            throw new Exception("Adspace Exchange Manager not initialised");

        return this.adspaceManager;
    }

    /**
     * Return the sync status as a string
     * @return the sync status, or an empty string without a sync manager
     */
    public String getSyncStatus() {
        // No sync manager exists before start or after stop, so this returns an empty string then.
        return this.syncManager == null ? "" : this.syncManager.getStatus();
    }

    /**
     * Current screen bounds
     * @return the screen bounds
     */
    @SuppressLint("NewApi")
    public Bounds getScreenSize() {
        return computeScreenSize(false);
    }

    /**
     * Get the Screen Bounds
     * @return the screen bounds
     */
    @SuppressLint("NewApi")
    public Bounds computeScreenSize(boolean invalidateCache) {
        // Use the cached screen bounds unless asked to recompute them.
        if (this.screenBounds != null && !invalidateCache) {
            // A copy is returned so callers such as the RegionScaleEvent handler can change the
            // bounds without changing the cached screenBounds.
            return new Bounds(this.screenBounds);
        }

        Bounds result;

        try {
            // Check to see if our settings include Screen dimensions
            if (!Strings.isNullOrEmpty(AppSettings.getDimensions())) {
                // The setting is comma separated with at least four integers, passed to Bounds in
                // the same order as the (0, 0, width, height) calls below. Anything past the
                // fourth entry is ignored. A short or non-numeric string throws and lands in the
                // catch below, so a bad setting falls back to the display size without being
                // reported.
                String[] dimensions = AppSettings.getDimensions().split(",");
                if (dimensions.length < 4)
                    throw new Exception("Incorrect Dimensions string");

                result = new Bounds(Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]), Integer.parseInt(dimensions[2]), Integer.parseInt(dimensions[3]));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Real size of the default display
                Point size = new Point();
                player.getWindowManager().getDefaultDisplay().getRealSize(size);
                result = new Bounds(0, 0, size.x, size.y);
            } else {
                // Older APIs: raw size through reflection
                Display display = player.getWindowManager().getDefaultDisplay();
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                int width = (Integer) getRawWidth.invoke(display);
                int height = (Integer) getRawHeight.invoke(display);

                result = new Bounds(0, 0, width, height);
            }
        } catch (Exception e) {
            // This fallback covers every failure above: bad dimension settings, a failed
            // reflective call on older APIs, or a getRealSize error. Display.getSize reports the
            // app area, which can be smaller than the real screen.
            Point size = new Point();
            player.getWindowManager().getDefaultDisplay().getSize(size);

            result = new Bounds(0, 0, size.x, size.y);
        }

        return result;
    }

    /**
     * Handle a Touch event
     * @param event the motion event
     * @return a boolean if there is success or not
     */
    public boolean handleTouch(MotionEvent event) {
        // Pass the touch event to the active Layout
        boolean success = false;

        // Touches are only routed to a layout that is initialised, active and visible. Otherwise
        // false is returned and nothing runs.
        if (this.layoutManager != null && this.layoutManager.isInitialised() && this.layoutManager.isActive() && this.layoutManager.isVisible()) {
            for (Action action : layoutManager.getActions()) {
                // Only interested in touch triggers that hit
                if (action.triggerType.equals("touch")
                        && action.hitTest(event.getX(), event.getY())) {

                    // it is a hit - might also be an overlay hit
                    if (action.source.equalsIgnoreCase("widget")) {
                        // A widget-sourced touch hit is only honoured when the widget is really at
                        // the touch point. Otherwise something drawn above it, such as an overlay,
                        // took the touch.
                        if (!layoutManager.isWidgetAt(action.sourceId + "", event.getX(), event.getY())) {
                            // Overlay hit - don't process this trigger
                            continue;
                        }
                    }

                    // The action is posted 20 ms later rather than run inline, so
                    // ExecuteActionEvent handling, with its lock and pending flag, happens outside
                    // this touch dispatch.
                    new Handler().postDelayed(() -> EventBus.getDefault().post(new ExecuteActionEvent(action)), 20);
                    success = true;
                    // A hit whose action is not yet processed ends the search, so one touch fires
                    // at most one such action. Actions already marked processed let the loop go on
                    // to later matches as well.
                    if (!action.processed) {
                        break;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Is this Layout Group/Layout combination fulfilled?
     * @param item Schedule Item
     * @return true if fulfilled, false otherwise
     */
    public boolean isLayoutActionFulfilled(ScheduleItem item) {
        Logger.forTag(logTag).debug("isLayoutActionFulfilled: %s", item.getCacheKey());
        if (this.overrideActions.size() > 0 && item.hasGroupId()) {
            // Find this group in our Override Actions and see if it is fulfilled
            for (OverrideAction action : this.overrideActions) {
                if (action.layoutId == item.layoutId && action.groupId.equals(item.groupId)) {
                    // Each call for a matching override counts as one play, so calling this has a
                    // side effect on the action's count.
                    action.count++;
                    return action.isFulfilled();
                }
            }
        }

        // Items without a group id, or with no matching override, are always treated as fulfilled.
        return true;
    }

    /**
     * Check the schedule and update our arrays
     */
    public void onEventAsync(ScheduleCheckEvent scheduleCheckEvent) {
        updateSchedule(scheduleCheckEvent.isForce());
    }

    /**
     * Update the screenshot Job
     */
    public void onEventBackgroundThread(ScreenShotToggleEvent screenShotToggleEvent) {
        // Only an interval of exactly 0 cancels the job. Any other value reschedules it.
        if (AppSettings.getScreenShotInterval() == 0)
            ScreenShotReceiver.cancel(this.getContext());
        else
            ScreenShotReceiver.schedule(this.getContext());
    }

    /**
     * Screen Shot Requested
     */
    @SuppressLint("WrongConstant")
    public void onEventMainThread(ScreenShotRequestEvent screenShotRequestEvent) {
        // Record the request, then capture a screen shot using the configured mechanism.
        AppSettings.recordScreenShot(this.getContext());

        String screenFile;

        // The first matching mechanism wins, in this order: the requested external intent, the
        // "screencap" shell command, a custom broadcast action taken from the setting, and finally
        // drawing our own view.
        if (XmdsClient.isScreenshotBroadcastSupported()) {
            screenFile = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

            Intent intent = new Intent();
            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", screenFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                intent.addFlags(0x01000000);

            player.sendBroadcast(intent);

            // Schedule a check for the file to exist in 10 seconds time.
            new Handler().postDelayed(() -> EventBus.getDefault().post(new ScreenShotSavedEvent(screenFile)), 10000);
        }
        else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotCommand()) && AppSettings.getScreenShotCommand().equalsIgnoreCase("screencap")) {
            // Execute the screencap command to take a screenshot
            screenFile = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

            ErrorReporter.execute(new ShellCommand(this.getContext(), "/system/bin/screencap -p " + screenFile));

            // Schedule a check for the file to exist in 10 seconds time.
            new Handler().postDelayed(() -> EventBus.getDefault().post(new ScreenShotSavedEvent(screenFile)), 10000);
        }
        else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotCommand())) {

            // Send the intent included - we dont need to reschedule a fake event for processing later
            Intent intent = new Intent();
            // The setting value itself is the broadcast action. No follow-up event is posted, so
            // any upload is left to the receiver.
            intent.setAction(AppSettings.getScreenShotCommand());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                intent.addFlags(0x01000000);
            player.sendBroadcast(intent);

        } else {
            // Capture the screen ourselves.

            final View rootView = player.findViewById(android.R.id.content).getRootView();

            // The root view is drawn into an ARGB_8888 bitmap the size of the view, so overlays in
            // the window are captured as well.
            Bitmap screenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(screenshot);
            rootView.draw(canvas);

            // Submit to the error reporter to upload
            ErrorReporter.upload(new ScreenshotUpload(this.getContext(), screenshot));
        }
    }

    /**
     *  Is the display manager running?
     *  @return whether the DisplayManager is running
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Screen Shot Saved Event
     * @param event screen shot saved event
     */
    public void onEventAsync(ScreenShotSavedEvent event) {
        // Events without a path are logged and dropped before any upload is tried.
        if (Strings.isNullOrEmpty(event.getPath())) {
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "External ScreenShot Event without Path"));
            return;
        }

        try {
            ErrorReporter.upload(new ScreenshotUpload(this.getContext(), event.getPath()));
        } catch (Exception e) {
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "Failed to capture external screenshot: " + e.getMessage()));
        }
    }

    /**
     * Schedule Change Notify Event
     * @param event the schedule change notify event
     */
    public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
        Logger.forTag(logTag).debug("ScheduleChangeNotifyEvent");
        this.scheduledLayouts = event.scheduledLayouts;
        this.scheduleInterrupted = event.interrupted;

        // Check to see if our installed item list is still valid.
        try {
            synchronized (scheduleLock) {
                boolean areStillScheduled = layoutManager.retainScheduled(event.items);

                if (AppSettings.isAdspaceEnabled()) {
                    // Track and update our sync events
                    ArrayList<String> syncEvents = new ArrayList<>();
                    for (ScheduleItem item : layoutManager.getScheduleItems()) {
                        // Sync event names are collected without duplicates, and empty or null
                        // names are skipped.
                        if (!Strings.isNullOrEmpty(item.syncEvent) && !syncEvents.contains(item.syncEvent)) {
                            syncEvents.add(item.syncEvent);
                        }
                    }

                    this.syncManager.setSyncEvents(syncEvents);
                }

                // Clear our tracking variables and get ready to re-populate them
                this.currentOverlays.clear();
                // The list is cloned so later changes to event.overlays do not reach
                // currentOverlays. ArrayList.clone is shallow, so the ScheduleItem objects
                // themselves are shared.
                this.currentOverlays = (ArrayList<ScheduleItem>) event.overlays.clone();

                // If we aren't running we don't have much to worry about
                if (!this.running) {
                    Logger.forTag(logTag).debug("ScheduleChangeNotifyEvent: display manager not running.");
                    return;
                }

                // Manage the overlays
                EventBus.getDefault().post(new OverlayManageEvent());

                // We have a valid main Layout that is available to play.
                if (areStillScheduled) {
                    Logger.forTag(logTag).debug("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                } else {
                    Logger.forTag(logTag).debug("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");

                    // Not scheduled
                    // Start the next layout
                    EventBus.getDefault().post(new LayoutStartNextEvent());
                }
            }
        } catch (Exception e) {
            Logger.forTag(logTag).error("ScheduleChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * Info Screen Scrape
     * @param scrapeEvent the scrape event
     */
    public void onEventAsync(InfoScreenScrapeEvent scrapeEvent) {
        try {
            if (this.player.layoutController != null) {
                ErrorReporter.submit(new LocationRequest(this.getContext(), "statusDialog", this.player.layoutController.getStatusText()));
            }
        } catch (Exception e) {
            ErrorReporter.log(new LogEntry(this.getContext(), LogEntry.TYPE_AUDIT, logTag, "Unable to scrape info screen. " + e.getMessage()));
        }
    }

    /**
     * Prepare Next Layout Event
     * @param prepareNextLayoutEvent the layout event
     */
    public void onEventAsync(PrepareNextLayoutEvent prepareNextLayoutEvent) {
        // Prepare our next layout.
        try {
            layoutManager.prepareNextLayout();
        } catch (NullPointerException e) {
            // Only a NullPointerException is caught here. Other exceptions from prepareNextLayout
            // are not caught by this handler.
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    /**
     * Next Schedule Check Event
     * @param event the event
     */
    public void onEventAsync(NextScheduleCheckEvent event) {
        nextScheduleCheck = event.getTime();
    }

    /**
     * XMDS Restart
     * @param event the xmds restart event
     */
    public void onEventAsync(XmdsRestartEvent event) {
        // Start the XMDS service.
        Intent intent = new Intent(this.player.getApplicationContext(), XmdsService.class);
        this.player.getApplicationContext().startService(intent);
    }

    /**
     * Install APK
     * @param event the install event
     */
    public void onEventAsync(InstallApkEvent event) {
        // Start the install service to attempt an install
        Intent intent = new Intent(this.player.getApplicationContext(), InstallService.class);
        intent.putExtra("apkLocation", event.getLocation());
        this.player.getApplicationContext().startService(intent);
    }

    /**
     * XMR Reconfigure Event
     * @param event xmr reconfigure event
     */
    public void onEventAsync(XmrReconfigureEvent event) {
        Logger.forTag(this.logTag).info("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s", (xmrBound ? "bound" : "not bound"), event.isHeartBeatTimeout());

        if (AppSettings.isXmrEnabled()) {
            // Shutdown XMR
            stopXmr();

            // Start it again
            startXmr();
        } else {
            // Shutdown XMR
            stopXmr();
        }
    }

    /**
     * Purge All Event
     * @param event the purge all event
     */
    public void onEventAsync(PurgeAllEvent event) {
        Logger.forTag(this.logTag).info("PurgeAllEvent: we will delete the entire library and download fresh files.");

        // Delete everything in the media folder that isn't in the required files list.
        // In this case, leave the required files empty so that everything gets deleted and downloaded fresh
        FileManager.tidyLibrary(getContext(), new ArrayList<>(), new ArrayList<>(), true);

        // XMDS Restart
        EventBus.getDefault().post(new XmdsRestartEvent());
    }

    /**
     * Default Layout is Changing
     * @param event the default layout change event
     */
    public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
        try {
            // Default layout has changed, so replace whatever we have at the moment (there is only ever 1 default)
            this.defaultLayout = event.item;
        } catch (Exception e) {
            Logger.forTag(this.logTag).error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    /**
     * Region Scale Event
     * @param scaleEvent the scale event
     */
    public void onEventMainThread(RegionScaleEvent scaleEvent) {
        // Resize our container to be smaller (put it in the correct position first)
        Bounds screenSize = computeScreenSize(true);

        // Only scales below 100 shrink the container. At 100 or more the freshly computed full
        // screen bounds are used as they are.
        if (scaleEvent.getScale() < 100) {

            int sw = screenSize.width;
            int sh = screenSize.height;

            // Resize
            screenSize.width = sw * scaleEvent.getScale() / 100;
            screenSize.height = screenSize.height * scaleEvent.getScale() / 100;

            // Align
            if (scaleEvent.getAlignment().endsWith("-right")) {
                screenSize.left = sw - screenSize.width;
            }

            if (scaleEvent.getAlignment().startsWith("bottom-")) {
                screenSize.top = sh - screenSize.height;
            }
        }

        this.setScreenSize(screenSize);

        layoutManager.setScreenBounds(screenSize);
    }

    /**
     * Licence Check Event
     * @param event licence check event
     */
    public void onEventAsync(LicenceCheckEvent event) {
        // The remote check comes first. The local check runs only when the remote check returns
        // false or throws. Both failures are logged, and isLicensed then stays false. The result
        // is recorded globally.
        boolean isLicensed = LicenceChecker.check(getContext(), (where, e) ->
                ErrorReporter.log(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "LicenceCheck - " + where, e.getMessage())));

        // Post the licence result
        String message;
        if (isLicensed) {
            message = "Licensed fully";
        } else if (XmdsClient.getLicenceStatus().equals("trial")) {
            message = "Trial";
        } else {
            message = "Not licenced";
        }

        ErrorReporter.submit(new LocationRequest(getContext(), "licenceResult", message));
    }

    /**
     * Layout Expired Event
     * @param event layout expired event
     */
    public void onEventBackgroundThread(LayoutExpiredEvent event) {
        Logger.forTag(this.logTag).debug("Layout expired: " + event.getLayout().isExpiryRequested());

        if (event.isIgnored()) {
            return;
        }

        // Override layouts are removed from the action queue.
        if (event.isOverride()) {
            // Clear anything in the action Queue
            for (OverrideAction action : overrideActions) {
                if (action.layoutId == event.getLayoutId() && action.groupId.equals(event.getGroupId())) {
                    Logger.forTag(this.logTag).info("LayoutExpiredEvent: Removing action and calling for assessing schedule.");
                    // Removing from the list being iterated is only valid because the method
                    // returns right after; continuing the loop would throw a
                    // ConcurrentModificationException.
                    overrideActions.remove(action);

                    // Update the schedule after removing this item
                    this.requestScheduleUpdate();

                    return;
                }
            }

            // If no queued override matches the expired one, the whole queue is dropped so the
            // schedule can rebuild from a known state.
            Logger.forTag(this.logTag).error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");

            // Clear overrides and request update
            this.overrideActions.clear();
            this.requestScheduleUpdate();
        } else {
            // Start a normal layout
            layoutManager.onLayoutExpired();
        }
    }

    /**
     * The Receiver has told us its time to set up the next XMDS schedule
     * @param event the receiver event
     */
    public void onEventAsync(XmdsReceiverEvent event) {
        // Each receiver event sets up the next XMDS alarm, which keeps the cycle going.
        XmdsServiceReceiver.schedule(this.getContext());
    }

    /**
     * Device Info Event
     * @param event the device info event
     */
    public void onEventAsync(DeviceInfoEvent event) {
        // Queue the stat and log purge tasks
        ErrorReporter.scheduleStatPurge(new StatPurger(this.getContext()));
        ErrorReporter.scheduleLogPurge(new LogPurger(this.getContext()));
    }

    /**
     * Command Action Event
     * @param event the command action event
     */
    public void onEventAsync(CommandActionEvent event) {
        try {
            // AppSettings.getCommand throws NoSuchElementException for a command name it does not
            // know, and that case is logged as an unknown command.
            ErrorReporter.execute(new ShellCommand(getContext(), AppSettings.getCommand(event.command)));
        } catch (NoSuchElementException e) {
            ErrorReporter.log(new LogEntry(getContext(), LogEntry.TYPE_ERROR, logTag, "CommandActionEvent: Unknown Command"));
        }
    }

    /**
     * Web Status Event
     * @param event web status event
     */
    public void onEventMainThread(WebStatusEvent event) {
        // Get the last position and push it along
        this.statusMonitor.notifyCms(this.statusMonitor.findLastLocation());
    }

    /**
     * Heart Beat Event
     * @param event heart beat event
     */
    public void onEventAsync(HeartBeatEvent event) {
        ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "HeartBeatEvent: Received at " + DateTime.now().toString()));

        // Record when we last ran
        this.lastHeartBeat = LocalDateTime.now();

        // See if network is still up
        boolean networkCurrentlyUp = NetworkMonitor.isConnected(getContext());

        // Is XMDS reachable
        boolean xmdsCurrentlyUp = ServerConnectivity.isXmdsReachable(getContext());

        // Is the HeartBeat late?
        boolean heartBeatLate;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            heartBeatLate = Xibo.getLastXmrHeartBeat().plusMinutes(15).isBefore(DateTime.now());
        } else {
            heartBeatLate = Xibo.getLastXmrHeartBeat().plusMillis(event.interval).isBefore(DateTime.now());
        }

        // XMR is only reconfigured when the network is up and XMDS is reachable. Otherwise the
        // more basic failure is logged, and a reconfigure would not help.
        if (AppSettings.isXmrEnabled() && heartBeatLate && networkCurrentlyUp && xmdsCurrentlyUp) {
            // XMR is enabled, but we are late for our heartbeat and the network is up and XMDS reachable, reconfigure XMR
            Period p = new Period(Xibo.getLastXmrHeartBeat(), DateTime.now());
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + org.joda.time.format.PeriodFormat.getDefault().print(p)));

            EventBus.getDefault().post(new XmrReconfigureEvent(true));
        } else if (!networkCurrentlyUp) {
            // Report back with the network status
            Period netDownSince = NetworkMonitor.getDownSince();
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "HeartBeatEvent: Network currently down " + (netDownSince != null ? netDownSince.toString(org.joda.time.format.PeriodFormat.getDefault()) : "")));
        } else if (!xmdsCurrentlyUp) {
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "HeartBeatEvent: XMDS not available."));
        }

        // Check the web server is running
        if (webServer == null) {
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."));
            // A null server means it never started or was cleared, so the heartbeat starts it
            // again.
            startWebServer();
        } else {
            // Attempt to ping our local web server
            Request request = new Request.Builder()
                    .url(AppSettings.getCacheUrlPrefix() + "status")
                    .build();

            try {
                Response response = XmdsClient.httpClient.newCall(request).execute();

                // Any non-2xx status is turned into an exception, so it takes the same restart
                // path as a network failure.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Web Server status return unsuccessful");
                }

                if (response.body() != null) {
                    // The response body is closed so OkHttp can release the connection.
                    response.body().close();
                }
            } catch (Exception e) {
                ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "HeartBeatEvent: Local Web Server isnt running. e = " + e.getMessage()));
                stopWebServer();
                startWebServer();
            }
        }

        // Check sync service is still running
        this.syncManager.checkSync();

        // Has the schedule check been missed?
        if (nextScheduleCheck != null && LocalDateTime.now().minusMinutes(15).isAfter(nextScheduleCheck)) {
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: " + nextScheduleCheck.toString(org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))));
            // Passing true forces the update even if a previous one is still flagged as running.
            EventBus.getDefault().post(new ScheduleCheckEvent(true));
        }
    }

    /**
     * Layout Start Next Event
     * @param event layout start next event
     */
    public void onEventMainThread(LayoutStartNextEvent event) {
        try {
            // Layout Yielding - counts as not having a layout to show
            if (event.isYielding()) {
                Logger.forTag(logTag).debug("LayoutStartNextEvent: Yielding until %s", event.getYieldTime());
                // Start the unscheduled next layout after our yield duration
                new Handler().postAtTime(layoutManager.startNextLayout, event.getYieldTime());
            } else {
                Logger.forTag(logTag).debug("LayoutStartNextEvent: call normal layout startNextLayout");
                // Post it to our handler - that way subsequent calls could be pulled up
                new Handler().post(layoutManager.startNextLayout);
            }
        } catch (Exception e) {
            Logger.forTag(logTag).error("LayoutStartNextEvent: " + e.getMessage());
        }

        // Signal that the next layout has been started
        EventBus.getDefault().post(new NextLayoutCompleteEvent());
    }

    /**
     * Layout Update Event
     * @param event layout update event
     */
    public void onEventBackgroundThread(LayoutUpdateEvent event) {
        try {
            if (!running)
                return;

            // Send this to the layout manager
            layoutManager.updateLayout(event.getLayoutId());

            // Overlays are only reconciled when some exist. Exceptions here, such as when no
            // layout is running, are swallowed on purpose.
            if (this.overlayViews.size() > 0) {
                // When the layout is updated, check to see if any of the overlays needs to be updated as well
                EventBus.getDefault().post(new OverlayManageEvent());
            }
        } catch (Exception e) {
            // No layout running
        }
    }

    /**
     * Override Action Event
     * @param overrideAction the override action of this event
     */
    public void onEventBackgroundThread(OverrideAction overrideAction) {
        // Layout Override Event
        synchronized (actionLock) {
            // Mode "replace" drops every queued override before adding this one. Other modes add
            // to the end of the queue.
            if (overrideAction.mode.equals("replace")) {
                overrideActions.clear();
            }

            overrideActions.add(overrideAction);

            // Immediate overrides restart XMDS. All others only ask for a non-forced schedule
            // update, which is skipped while one is already running.
            if (overrideAction.immediate) {
                // Immediate - restart XMDS
                EventBus.getDefault().post(new XmdsRestartEvent());
            } else {
                // Otherwise reassess the schedule
                this.requestScheduleUpdate();
            }
        }
    }

    /**
     * Layout Stop Event
     * @param event layout stop event
     */
    public void onEventMainThread(LayoutStopEvent event) {
        try {
            // There is no layout reference available to stop
            throw new NullPointerException();
        } catch (NullPointerException e) {
            Logger.forTag(logTag).error("onEventMainThread: Unable to Stop Layout, npe");
        }
    }

    /**
     * Overlay Start Event
     * @param event overlay start event
     */
    public void onEventMainThread(OverlayStartEvent event) {
        Logger.forTag(logTag).debug("OverlayStartEvent: layoutId is ", event.layout.getLayoutId());
        try {
            // Play
            if (!event.layout.isPlaying()) {
                event.layout.start();
            }

            // Unmute the audio
            event.layout.setRegionsMuted(false);

            // Trigger a layout request to bring this overlay in to focus
            this.layoutContainer.requestLayout();
        } catch (Exception e) {
            Logger.forTag(logTag).error("OverlayStartEvent: e=", e.getMessage());
        }
    }

    /**
     * Override Release Event
     * @param event override release event
     */
    public void onEventBackgroundThread(OverrideReleaseEvent event) {
        if (this.overrideActions.size() > 0) {
            // Make sure all of these have the immediate mode off so that we evaluate the scheduled layouts
            // before assessing the override queue again
            for (OverrideAction action : this.overrideActions) {
                // Turning immediate off on every queued override makes the next assessment
                // evaluate scheduled layouts before the override queue.
                action.immediate = false;
            }

            this.requestScheduleUpdate();
        }
    }

    /**
     * Overlay End Event
     * @param event the overlay end event
     */
    public void onEventMainThread(OverlayEndEvent event) {
        Logger.forTag(logTag).debug("OverlayStartEvent: layoutId is ", event.layout.getLayoutId());
        try {
            // Call out to the stop method of the event layout
            if (event.layout.isPlaying()) {
                event.layout.stop(false);
            }

            // stop(false) may return while the layout is still stopping, so destroying it now
            // would tear down a layout that has not finished.
            if (event.layout.isStopping()) {
                // Schedule this event again to a time when we expect the stopping to be finished
                Logger.forTag(logTag).debug("OverlayStartEvent: layout still stopping");
                // The same event is posted again every 500 ms while the layout is still stopping,
                // and destroy is only called once it has stopped.
                new Handler().postDelayed(() -> EventBus.getDefault().post(event), 500);
            } else {
                event.layout.destroy();
            }
        } catch (Exception e) {
            Logger.forTag(logTag).error("OverlayEndEvent: e=", e.getMessage());
        }
    }

    /**
     * Override Clear Event
     * @param event the override clear event
     */
    public void onEventBackgroundThread(OverrideClearEvent event) {
        if (this.overrideActions.size() > 0) {
            this.overrideActions.clear();
            this.requestScheduleUpdate();
        }
    }

    /**
     * Manage Overlays based on a Matches to the schedule
     * @param event overlay manage event
     */
    public void onEventBackgroundThread(OverlayManageEvent event) {
        try {
            // Loop through the overlay layouts and remove / repurpose any that are no longer in the schedule
            for (int i = 0; i < overlayViews.size(); i++) {
                Layout layout = overlayViews.get(i);
                boolean stillScheduled = false;

                // Check to see if still scheduled
                for (ScheduleItem item : this.currentOverlays) {
                    // Each current item's file is looked up again on every pass, so this loop
                    // reads the file system once per item for every overlay.
                    File layoutFile = FileManager.getFile(player, item.fileName);
                    long layoutFileDate = layoutFile.lastModified();
                    // An overlay counts as still scheduled only when its item equals a current
                    // item and the layout file on disk has the same modification time as when the
                    // overlay was built. A file rewritten since then ends the overlay here, and
                    // the second loop below rebuilds it in the same pass, because it is no longer
                    // in overlayViews.
                    if (item.equals(layout.getLayoutInfo()) && layoutFileDate == layout.lastModified) {
                        stillScheduled = true;
                        break;
                    }
                }

                if (!stillScheduled) {
                    EventBus.getDefault().post(new OverlayEndEvent(layout));
                    overlayViews.remove(layout);
                    // The next overlay has moved in to this position
                    i--;
                } else {
                    EventBus.getDefault().post(new OverlayStartEvent(layout));
                }
            }

            // Make sure that the overlayViews includes all necessary items
            for (ScheduleItem item : this.currentOverlays) {
                boolean found = false;

                // Check to see if still in the overlay views
                for (Layout layout : overlayViews) {
                    // Existing overlays are matched on item equality alone here. Any
                    // modification-time mismatch was already dealt with in the first loop.
                    if (item.equals(layout.getLayoutInfo())) {
                        // This item is matched up to an existing layout
                        if (!layout.isPlaying()) {
                            EventBus.getDefault().post(new OverlayStartEvent(layout));
                        }

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // There isn't an overlay for this item already
                    Layout layout = new Layout(player, getScreenSize(), item, this.layoutContainer);

                    // Try to construct it
                    layout.constructFromFile();

                    // Only layouts that are ready are kept and started. Others are destroyed, and
                    // their item is marked inactive.
                    if (layout.isReady()) {
                        item.setActive(true);

                        // Considered live and ready to play
                        overlayViews.add(layout);
                        EventBus.getDefault().post(new OverlayStartEvent(layout));
                    } else {
                        item.setActive(false);

                        // Failed loading
                        layout.destroy();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.log(new LogEntry(this.getContext(), LogEntry.TYPE_ERROR, "DisplayManager - OverlayManageEvent Event", e.getMessage()));
        }
    }

    /**
     * Region Media Switched Event
     * @param event region media switched event
     */
    public void onEventMainThread(RegionMediaSwitchedEvent event) {
        try {
            // Unmute the current layout
            layoutManager.setMuted(false);

            // Make sure all our of overlays are unmuted
            for (Layout overlay : new ArrayList<>(this.overlayViews)) {
                overlay.setRegionsMuted(false);
            }

            // Trigger a layout request to bring the overlays in to focus
            this.layoutContainer.requestLayout();

        } catch (Exception e) {
            ErrorReporter.log(new LogEntry(this.getContext(), logTag, "RegionMediaSwitchedEvent: Cannot bring overlays on top: " + e.getMessage()));
        }
    }

    /**
     * Refresh the Overlay Event
     * @param event the overlay refresh event
     */
    public void onEventMainThread(OverlayRefreshEvent event) {
        // Overlay refreshes are passed on only while a layout is active, and are dropped
        // otherwise.
        if (this.layoutManager.isActive()) {
            this.layoutManager.refreshOverlay(event);
        }
    }

    /**
     * Web Hook Trigger Action Event
     * @param event the web hook action
     */
    public void onEventMainThread(WebHookTriggerActionEvent event) {
        // Pass the WebHook event to the active Layout
        if (this.layoutManager != null && this.layoutManager.isInitialised() && this.layoutManager.isActive() && this.layoutManager.isVisible()) {
            for (Action action : layoutManager.getActions()) {
                // Only interested in matching webhook triggers
                if (action.triggerType.equals("webhook")
                        && event.getTriggerCode().equals(action.triggerCode)
                        && (event.getSourceId() == 0 || action.sourceId == event.getSourceId())) {

                    // Ignore this if the source is a widget and its not active
                    if (action.source.equals("widget") && !layoutManager.isWidgetActive(action.sourceId + "")) {
                        // isn't active
                        continue;
                    }

                    // it is a hit
                    new Handler().postDelayed(() -> EventBus.getDefault().post(new ExecuteActionEvent(action)), 20);
                    // As with touches, an unprocessed matching action stops the search after it is
                    // posted.
                    if (!action.processed) {
                        break;
                    }
                }
            }
        } else {
            Logger.forTag(logTag).info("WebHookTriggerActionEvent: Ignored as no running Layout");
        }
    }

    /**
     * Next Layout Complete Event
     * @param event the layout complete event
     */
    public void onEventAsync(NextLayoutCompleteEvent event) {
        // lastHeartBeat is null until the first HeartBeatEvent, so before then this check never
        // fires.
        if (this.lastHeartBeat != null && LocalDateTime.now().minusMillis(HeartBeatReceiver.getInterval()).minusMinutes(5).isAfter(this.lastHeartBeat)) {
            // If we haven't sent a heartbeat for longer than the heartbeat timeout
            // Send and reschedule another
            ErrorReporter.log(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "HeartBeatInterlockEvent: We have missed our heart beat, try to restart that."));
            // A heartbeat is run straight away with the receiver's interval, and the alarm is then
            // rescheduled so the periodic cycle starts again.
            EventBus.getDefault().post(new HeartBeatEvent(HeartBeatReceiver.getInterval()));
            HeartBeatReceiver.reschedule(getContext());
        }
    }

    /**
     * Media Event
     * @param mediaEvent media event
     */
    public void onEventAsync(MediaEvent mediaEvent) {
        // Media files we need / don't need
        if (this.mediaManager != null) {
            this.mediaManager.onMediaEvent(mediaEvent);
        }
    }

    /**
     * Media Update Event
     * @param mediaUpdateEvent media update event
     */
    public void onEventAsync(MediaUpdateEvent mediaUpdateEvent) {
        // Handled by the media manager
        if (this.mediaManager != null) {
            this.mediaManager.onMediaUpdate(mediaUpdateEvent);
        }
    }

    /**
     * Adspace Resume Event
     * @param event resume event
     */
    public void onEventAsync(AdspaceResumeEvent event) {
        if (this.adspaceManager != null) {
            this.adspaceManager.prefetch();
        }
    }

    /**
     * Adspace Stop Event
     * @param event the stop event
     */
    public void onEventAsync(AdspaceStopEvent event) {
        if (this.adspaceManager != null) {
            this.adspaceManager.refresh();
        }
    }

    /**
     * Schedule Duration Event
     * @param event the schedule duration event
     */
    public void onEventBackgroundThread(ScheduleDurationEvent event) {
        // The duration trigger time is the event time plus Xibo.getDelay(). It is used the same
        // way whether the layout is active now or later.
        final long millis = event.getTime() + Xibo.getDelay();

        // Check to see if this is the currently playing layout and set up a new duration trigger event
        if (this.layoutManager.getCurrentLayoutId() == event.getLayoutId()) {
            // Cancel any pending layout and trigger off the next pending layout
            this.layoutManager.cancelPending();

            // Trigger a new next layout event with the new duration
            EventBus.getDefault().post(new LayoutStartNextEvent(true, millis));

        } else {
            // Wait for this layout to become the active layout and then set the duration when it does
            this.layoutManager.updateDuration(event.getRegionId(), event.getRegionName(), event.getLayoutId(), millis);
        }
    }

    /**
     * Web Hook Duration Action Event
     * @param event the web hook duration action
     */
    public void onEventMainThread(WebHookDurationActionEvent event) {
        // Pass the Duration event to the active Layout, if there is one
        if (this.layoutManager != null && this.layoutManager.isInitialised() && this.layoutManager.isActive()) {
            // Find the correct region for this action
            int regionId = this.layoutManager.findRegion(event.getRegionName());

            // Action depends on the event
            switch (event.getAction()) {
                case "extend":
                    // Extending
                    this.layoutManager.extendRegion(regionId, event.getDuration());
                    break;

                case "set":
                    // regionId comes from findRegion whatever the name, and is passed on without a
                    // check.
                    this.layoutManager.setRegionDuration(regionId, event.getDuration());
                    break;

                case "expire":
                    this.layoutManager.expireRegion(regionId);
                    break;

                default:
                    // Unmatched trigger
                    Logger.forTag(logTag).debug("WebHookDurationActionEvent: unmatched trigger: %s", event.getAction());
            }
        } else {
            Logger.forTag(logTag).info("WebHookDurationActionEvent: Ignored as no running Layout");
        }
    }

    /**
     * Execute Action Event
     * @param event execute action event
     */
    public void onEventMainThread(ExecuteActionEvent event) {
        synchronized (actionLock) {
            // If there is no layout running in the layout container - it doesn't play
            if (this.layoutManager == null || !this.layoutManager.isActive()) {
                Logger.forTag(logTag).info("ExecuteActionEvent: layout not running");
                return;
            }

            // Only 1 at a time
            if (actionPending) {
                Logger.forTag(logTag).info("ExecuteActionEvent: prior action still being handled.");
                return;
            }

            // Set flag (cleared again after a delay)
            actionPending = true;

            // Decide what to do with this action
            try {
                Action action = event.getAction();

                switch (action.actionType) {
                    case "next":
                        // Target "screen" acts on the whole layout. Any other target is treated as
                        // a region and is resolved by targetId.
                        if (action.target.equals("screen")) {
                            new Handler().post(layoutManager.startNextLayout);
                        } else {
                            // Find the region that relates to this targetId
                            this.layoutManager.expireRegion(action.targetId);
                        }
                        break;

                    case "previous":
                        if (action.target.equals("screen")) {
                            this.layoutManager.previousLayout();
                        } else {
                            // Find the region that relates to this targetId
                            this.layoutManager.previousRegion(action.targetId);
                        }
                        break;

                    case "navLayout":
                        // Switch the main layout ONLY
                        // Look up the layout from its code
                        FileManager fileManager = FileManager.getInstance(this.getContext());
                        int layoutId = fileManager.getIntByName(action.layoutCode);

                        // 0 means the layout code was not found, and the switch is skipped.
                        if (layoutId != 0) {
                            this.layoutManager.switchLayout(layoutId);
                        } else {
                            Logger.forTag(logTag).info("ExecuteActionEvent: layout code %s not found", action.layoutCode);
                        }
                        break;

                    case "navWidget":
                        if (action.target.equals("screen")) {
                            layoutManager.navigateWidget(action.widgetId);
                        } else {
                            // Region
                            layoutManager.navigateRegionWidget(action.targetId, action.widgetId);
                        }
                        break;

                    default:
                        Logger.forTag(logTag).info("ExecuteActionEvent: unknown action type %s", action.actionType);
                }
            } catch (Exception e) {
                Logger.forTag(logTag).error("ExecuteActionEvent: exception = %s", e.getMessage());
            }

            // Clear the pending action on a 1.5s timeout
            new Handler().postDelayed(() -> clearActionPending(), 1500);
        }
    }
}
