/*
 * The player's main screen. onCreate loads settings, makes sure a device id exists, schedules
 * licence checks and builds the display manager and layout controller. onStart schedules the heart
 * beat and XMDS alarms, applies orientation, registers a network receiver and starts the display
 * manager, or opens the CMS connect screen when no CMS address is set. From onResume to onPause it
 * holds a partial wake lock, marks the app active and runs a repeating pass that hides the action
 * bar and system bars, which touches can bring back. Settings, licence, CMS connect and system
 * settings open from the menu or from keys; when a server key is set they first pass through a
 * password dialog, and onDialogResult checks its answer.
 */
package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Strings;

import h.a.a.faults.FaultManager;
import h.a.a.faults.Logger;
import h.a.a.faults.FaultCodes;
import signage.player.common.events.ScheduleCheckEvent;
import app.database.LogEntry;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.joda.time.DateTime;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * The player activity. This is the main activity for the player.
 */
public class Player extends Activity implements SettingsPasswordDialog.Callback {
    protected LayoutController layoutController;
    protected DisplayManager displayManager;
    NetworkReceiver networkReceiver;
    private final String logTag = "XFA:Player";
    /**
     * Set true by the first hideRunnable pass and never reset in this class. Once it is true,
     * hidden and action-intent display modes keep the action bar hidden even when a touch asks to
     * show it.
     */
    private boolean keepUiHidden = false;
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so the CPU stays awake
     * only while this screen is in the foreground.
     */
    private android.os.PowerManager.WakeLock wakeLock;
    /**
     * Counts trim callbacks below TRIM_MEMORY_RUNNING_CRITICAL; every eleventh one logs memory
     * figures and resets it to zero.
     */
    private int trimMemoryCount = 0;
    private InfoScreenDialog infoScreenDialog;
    /**
     * Records whether toggleInfoScreen last opened the dialog. Together with isDismissed, it
     * decides whether the next toggle closes the dialog or opens a new one.
     */
    private boolean infoScreenShowing = false;
    private final Handler handler = new Handler();
    /**
     * Milliseconds between hide passes. It is 1000 until onStart replaces it with the configured
     * seconds times 1000; for example, 5 seconds gives 5000.
     */
    private int hideDelay = 1000;


    /**
     * Mirrors system UI changes onto the action bar only. It passes isFromChangeEvent as true so
     * that setUiVisibility does not call setSystemUiVisibility again and re-fire this listener.
     * The test is exact equality, so a combined value such as HIDE_NAVIGATION | LOW_PROFILE
     * matches neither branch and is ignored.
     */
    @SuppressLint("InlinedApi")
    private void handleSystemUiVisibility(int systemUiVisibility) {
        Logger.forTag(logTag).debug("setOnSystemUiVisibilityChangeListener: %s",
                systemUiVisibility);

        if (systemUiVisibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            setUiVisibility(true, true);
        } else if (systemUiVisibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                || systemUiVisibility == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
            setUiVisibility(false, true);
        }
    }

    /**
     * Apply the orientation setting to the current activity
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation() {
        // Every stored value other than portrait, reverse portrait and reverse landscape falls to
        // the default, including plain landscape and unknown numbers, and locks landscape.
        int orientation = AppSettings.getOrientation();

        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Set UI visibility.
     *
     * @param isDesiredVisible  true to make UI visible; false to make it hidden.
     * @param isFromChangeEvent true if change is from a SystemUiVisibilityChangeEvent. This is used
     *                          to prevent recursion into setSystemUiVisibility.
     */
    private void setUiVisibility(boolean isDesiredVisible, boolean isFromChangeEvent) {
        Logger.forTag(logTag).debug("setUiVisibility: desired = %s, isFromChangeEvent = %s",
                isDesiredVisible, isFromChangeEvent);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // In shown mode the bar follows the request. In hidden or action-intent mode it stays
            // hidden once keepUiHidden is set; before that it follows the request like any other
            // mode.
            if (AppSettings.getDisplayMode() == AppSettings.MODE_SHOWN) {
                if (isDesiredVisible)
                    actionBar.show();
                else
                    actionBar.hide();
            } else if ((AppSettings.getDisplayMode() == AppSettings.MODE_HIDDEN || AppSettings.getDisplayMode() == AppSettings.MODE_ACTION_INTENT) && keepUiHidden) {
                actionBar.hide();
            } else {
                if (isDesiredVisible)
                    actionBar.show();
                else
                    actionBar.hide();
            }
        }

        // Only calls made from code change the window flags. Calls coming from the visibility
        // listener stop here, which breaks the listener-to-setter loop.
        if (!isFromChangeEvent) {
            View v = getWindow().getDecorView();
            int flags;

            if (isDesiredVisible)
                flags = View.SYSTEM_UI_FLAG_VISIBLE;
            else {
                // The immersive flag keeps the navigation bar hidden while the user interacts,
                // instead of letting the first touch bring it back.
                if (AppSettings.isImmersive()) {
                    flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
                } else {
                    flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
            }

            Logger.forTag(logTag).debug("setUiVisibility: calling setSystemUiVisibility with %s",
                    flags);
            v.setSystemUiVisibility(flags);
        }
    }

    /**
     * A non-empty server key guards the CMS connect screen. The dialog keeps itemId so that
     * onDialogResult can open the matching activity once the password matches. An empty key opens
     * the activity directly.
     */
    private void promptCmsConnect(int itemId) {
        if (!AppSettings.getServerKey().isEmpty()) {
            SettingsPasswordDialog dialog = new SettingsPasswordDialog();
            dialog.setItemId(itemId);
            dialog.show(getFragmentManager(), "SettingsPasswordDialog");
        } else {
            Intent intent = new Intent(getApplicationContext(), CmsConnectActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The same gate as promptCmsConnect, ending at SettingsActivity.
     */
    private void promptSettings(int itemId) {
        if (!AppSettings.getServerKey().isEmpty()) {
            SettingsPasswordDialog dialog = new SettingsPasswordDialog();
            dialog.setItemId(itemId);
            dialog.show(getFragmentManager(), "SettingsPasswordDialog");
        } else {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        }
    }

    private void toggleInfoScreen() {
        // It closes only when the flag says the dialog is showing and the dialog has not already
        // been dismissed some other way. Otherwise a fresh dialog is built, given the layout
        // controller before show, and marked as showing.
        if (infoScreenShowing && infoScreenDialog != null && !infoScreenDialog.isDismissed()) {
            infoScreenDialog.dismiss();
            infoScreenDialog = null;
            infoScreenShowing = false;
        } else {
            infoScreenDialog = new InfoScreenDialog();
            infoScreenDialog.setLayoutController(layoutController);
            infoScreenDialog.show(getFragmentManager(), "InfoScreenDialog");
            infoScreenShowing = true;
        }
    }

    @Override
    public void onDialogResult(DialogFragment dialog, String result) {
        // The entered text must equal the server key exactly, or nothing happens. The item id
        // stored by the prompt chooses the target, and an id not listed below does nothing.
        if (result.equals(AppSettings.getServerKey())) {
            // The cast means only a SettingsPasswordDialog may report its result here.
            SettingsPasswordDialog current = (SettingsPasswordDialog) dialog;

            int id = current.getItemId();

            if (id == R.id.settings) {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
            } else if (id == R.id.licence) {
                Intent intent = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(intent);
            } else if (id == R.id.cms_connect) {
                Intent intent = new Intent(getApplicationContext(), CmsConnectActivity.class);
                startActivity(intent);
            } else if (id == R.id.android_settings) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected, and every event still reaches the normal view dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // When the running display manager takes the touch in immersive mode, the UI is not
            // revealed.
            if (displayManager != null
                    && displayManager.isRunning()
                    && AppSettings.isImmersive()
                    && displayManager.handleTouch(ev)) {
                return super.dispatchTouchEvent(ev);
            }

            // In action-intent mode with the intent enabled, a touch broadcasts the configured
            // intent instead of showing the UI. If the broadcast throws, the error is reported and
            // the UI is shown as a fallback.
            if (AppSettings.getDisplayMode() == AppSettings.MODE_ACTION_INTENT && AppSettings.isActionIntentEnabled()) {
                try {
                    sendBroadcast(AppSettings.getActionIntent());
                } catch (Exception e) {
                    ErrorReporter.report(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, "onSystemUiVisibilityChange", "Unable to dispatch action bar intent. E = " + e.getMessage()));
                    setUiVisibility(true, false);
                    return super.dispatchTouchEvent(ev);
                }
            } else {
                // Shows the action bar and system bars; the next hideRunnable pass hides them
                // again.
                setUiVisibility(true, false);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. The overlay lets the action bar
        // float over the content instead of resizing it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.player);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running. KEEP_SCREEN_ON keeps the display lit while
        // this window is visible.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // System UI changes reported on the system_ui view are routed to handleSystemUiVisibility.
        findViewById(R.id.system_ui).setOnSystemUiVisibilityChangeListener(this::handleSystemUiVisibility);

        // Set up the default values for settings
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Set up a static reference to app settings
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext());

        // Initialise the fault manager for this context
        FaultManager.init(getApplicationContext());

        // Ensure we have a hardware id
        // generate one if we don't have one configured already.
        if (Strings.isNullOrEmpty(AppSettings.getDeviceId())) {
            AppSettings.setDeviceId(getApplicationContext(), XmdsClient.getHardwareId(getApplicationContext()));
        }

        // Set up the licence checker
        LicenceServiceReceiver.schedule(getApplicationContext(), 60);

        // Set up the display manger
        displayManager = new DisplayManager(this);

        // Set up the layout controller
        layoutController = new LayoutController(this.getApplicationContext(), displayManager);

        // Initialisation failures are logged so onCreate still completes and the player can
        // keep running.
        if (AppSettings.isXmdsEnabled()) {
            final Context context = this.getApplicationContext();

            try {
                XmdsClient.initialise(context);
            } catch (Exception e) {
                Logger.forTag(logTag).error("onCreate: Unable to initialise XMDS, e: %s", e.getMessage());
            }
        }

        // Report that there is no permanent menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection writes the private ViewConfiguration flag sHasPermanentMenuKey, so the
            // framework treats the device as having no hardware menu key and shows the overflow
            // button in the action bar. If the field cannot be found or written, the default
            // stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ignore) {
            // ignore any exception raised here
        }

        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player, menu);

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Logger.forTag(logTag).debug("onDestroy");

        // Unregister the BroadcastReceiver for network state changes
        if (networkReceiver != null) {
            // The receiver was registered on the application context in onStart, so it is
            // unregistered there as well. Clearing the field lets a later onStart register a new
            // one.
            getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        super.onDestroy();
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keyboard shortcuts. S and C pass the same menu ids as the menu items, so they go through
        // the same password gate and onDialogResult routes them the same way. Other keys fall
        // through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_I:
                toggleInfoScreen();
                return true;
            case KeyEvent.KEYCODE_S:
                promptSettings(R.id.settings);
                return true;
            case KeyEvent.KEYCODE_C:
                promptCmsConnect(R.id.cms_connect);
                return true;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items return true. Unknown ids go to the superclass, whose result is returned as
        // is.
        final int id = item.getItemId();

        if (id == R.id.settings) {
            promptSettings(id);
        } else if (id == R.id.cms_connect) {
            promptCmsConnect(id);
        } else if (id == R.id.info_screen) {
            toggleInfoScreen();
        } else if (id == R.id.about) {
            AboutDialog aboutDialog = new AboutDialog();
            aboutDialog.show(getFragmentManager(), "AboutScreenDialog");
        } else if (id == R.id.licence) {
            // Licence and system settings use the same server-key gate as promptSettings, written
            // out inline with their own targets.
            if (!AppSettings.getServerKey().isEmpty()) {
                SettingsPasswordDialog dialog = new SettingsPasswordDialog();
                dialog.setItemId(id);
                dialog.show(getFragmentManager(), "SettingsPasswordDialog");
            } else {
                Intent intent = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.hide_ui) {
            // Passing false as the second argument hides the system bars as well as the action
            // bar.
            setUiVisibility(false, false);
        } else if (id == R.id.android_settings) {
            if (!AppSettings.getServerKey().isEmpty()) {
                SettingsPasswordDialog dialog = new SettingsPasswordDialog();
                dialog.setItemId(id);
                dialog.show(getFragmentManager(), "SettingsPasswordDialog");
            } else {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intent, 0);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Logger.forTag(logTag).debug("onPause");

        // Releasing a wake lock that is not held throws, so the release is guarded.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        // Clears the last activity time, so Xibo.isRecentlyActive reports false while the screen
        // is paused.
        Xibo.setActive(false);
        // Stops the hide loop while paused; onResume posts it again.
        handler.removeCallbacks(hideRunnable);
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Logger.forTag(logTag).debug("onResume");

        // Acquired without a timeout and balanced by the release in onPause.
        this.wakeLock.acquire();

        Xibo.setActive(true);
        // Schedules the first hide pass after hideDelay; each pass then reposts itself.
        handler.postDelayed(hideRunnable, hideDelay);

        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Logger.forTag(logTag).debug("onStart");

        // Computed here because onStart runs before onResume, which posts hideRunnable using this
        // value.
        hideDelay = AppSettings.getHideDelaySeconds() * 1000;

        // Schedule the heart beat and XMDS receivers
        HeartBeatReceiver.schedule(getApplicationContext());
        // Both alarms are scheduled on every start, whether or not a CMS address is configured.
        XmdsServiceReceiver.schedule(getApplicationContext());

        // Set screen orientation
        applyOrientation();

        // BroadcastReceiver for network state changes
        if (this.networkReceiver == null) {
            // The null check prevents a second registration when onStart runs again after onStop,
            // because the receiver is only unregistered in onDestroy.
            this.networkReceiver = new NetworkReceiver();
            IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.getApplicationContext().registerReceiver(this.networkReceiver, networkFilter);
        }

        // Without a CMS address the display manager is not started, and the connect activity opens
        // over this one.
        if (Strings.isNullOrEmpty(AppSettings.getCmsAddress())) {
            // Jump to the CMS connect page if the CMS address is blank
            startActivity(new Intent(this, CmsConnectActivity.class));
        } else {
            Logger.forTag(logTag).info("onStart: Application started at %s", DateTime.now());

            // Any exception from the storage check or from starting the display manager is logged
            // as a warning, and onStart still completes.
            try {
                FileManager.isStorageWritable(getApplicationContext());
                displayManager.start();
            } catch (Exception e) {
                Logger.forTag(logTag).warn("onStart: Unable to start display manager, e: %s", e.getMessage());
            }
        }

        super.onStart();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Logger.forTag(logTag).debug("onStop");

        // Stop the display manager
        try {
            // Stop runs on every onStop, even if onStart skipped start. Failures are reported
            // through ErrorReporter so onStop still completes.
            displayManager.stop();
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(getApplicationContext(), logTag, "Error stopping Display Manager"));
        }

        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        // The levels are ordered numbers, so each branch also catches the levels above its
        // threshold. For example, TRIM_MEMORY_UI_HIDDEN (20) and TRIM_MEMORY_BACKGROUND (40) are
        // at least RUNNING_CRITICAL (15) and below COMPLETE (80), so they record the low-memory
        // fault. Only RUNNING_MODERATE (5) and RUNNING_LOW (10) reach the counting branch.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Logger.forTag(logTag).warn("onTrimMemory: level %s", level);
            FaultManager.addFaultExpiring(FaultCodes.codeStart, "onLowMemory", 60, "Memory critical - reverting to splash screen");
            // Posts a ScheduleCheckEvent built with true on the default event bus, for its
            // subscribers to handle.
            EventBus.getDefault().post(new ScheduleCheckEvent(true));
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Logger.forTag(logTag).warn("onTrimMemory: level %s", level);
            FaultManager.addFaultExpiring(FaultCodes.codeLowMemory, "onTrimMemory", 300, "Memory running critically low - android will terminate background processes");
        } else {
            trimMemoryCount++;

            // Callbacks one to ten log at debug; the eleventh reads and logs memory figures at
            // info and resets the count.
            if (trimMemoryCount > 10) {
                MemoryInfo info = MemoryInfo.read(getApplicationContext());
                Logger.forTag(logTag).info("onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s", level, info.total, info.used, info.available, info.free);
                trimMemoryCount = 0;
            } else {
                Logger.forTag(logTag).debug("onTrimMemory: level %s", level);
            }
        }
    }

    /**
     * Each pass sets keepUiHidden, hides the action bar and system bars, refreshes the last
     * activity time and posts itself again after the current hideDelay. It runs from onResume
     * until onPause removes it, so isRecentlyActive stays true while the screen is in the
     * foreground.
     */
    private final Runnable hideRunnable = new Runnable() {
        public void run() {
            // Set the keep UI hidden flag to true; so the action bar doesn't get
            // shown again
            keepUiHidden = true;
            setUiVisibility(false, false);

            // mark the player as active
            Xibo.setActive(true);
            // reschedule
            handler.postDelayed(hideRunnable, hideDelay);
        }
    };
}
