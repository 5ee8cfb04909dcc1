package app.display;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import c5.ErrorUtil;
import d5.NextLayoutClearedEvent;
import d5.SkipLayoutEvent;
import d5.SyncEvent;
import d5.WidgetErrorEvent;
import d5.FollowersInformEvent;
import e5.EmptyScheduleException;
import e5.NoAdspaceException;
import e5.NotRunnableLayoutException;
import e5.LayoutStartException;
import g5.Logger;
import n4.SetNextLayoutRunnable;
import cms.task.AppSettings;
import cms.task.DeviceInfo;
import uk.org.galrivio.player.Player;

/**
 * Drives playback from the main schedule: currentLayout is on screen while nextLayout is built off
 * screen from the item at sequenceIndex. Schedules, indexes and both layouts change under lock,
 * and startNextLayout, layoutPrevious and changeLayoutTo also hold this instance's monitor, taken
 * before lock.
 */
public final class LayoutManager {
    public final Player player;
    public final PageController layoutFactory;
    public final LayoutChildFilter layoutView;

    /**
     * Java monitors are reentrant, so methods that hold lock can call setNextLayout,
     * startNextLayout and triggerStartNextLayout, which take it again.
     */
    public final Object lock = new Object();

    public boolean running = false;
    /**
     * Raised before lock is taken and read without it, so callers can see a build in progress and
     * back off.
     */
    public boolean settingNextLayout = false;
    /**
     * Limits pending start retries to one.
     */
    public boolean retryQueued = false;
    /**
     * Set by triggerStartNextLayout and cleared only at the end of the main block in
     * startNextLayout. changeLayoutTo defers while it is set.
     */
    public boolean startTriggered = false;

    /** Main Schedule */
    public ArrayList<ScheduleItem> schedule = new ArrayList<>();
    /** Index in Main Schedule */
    public int sequenceIndex = -1;

    /** Second Schedule for Synchronised Events */
    public ArrayList<ScheduleItem> syncSchedule = new ArrayList<>();

    /**
     * Its instanceId goes to excludedIdB while it waits. currentLayout's instanceId goes to
     * excludedIdA once it starts.
     */
    public Layout nextLayout;
    public Layout currentLayout;

    /*
    LayoutManager Runnables
     */
    public final RetryRunnable retryRunnable = new RetryRunnable(this);
    public LayoutCallback layoutCallback = new LayoutCallback(this);

    public LayoutManager(Player player, PageController layoutFactory, LayoutChildFilter layoutView) {
        this.player = player;
        this.layoutFactory = layoutFactory;
        this.layoutView = layoutView;
    }

    /**
     * Prepares nextLayout from the next runnable schedule item, wrapping round the list. Any
     * failure, including an empty schedule, falls back to the default layout runner.
     */
    public final void setNextLayout() {
        // if we're already setting the layout let's not do that in parallel
        if (settingNextLayout) {
            Logger.getLogger("XFA:LayoutManager").debug("setNextLayout: already setting next layout");
            return;
        }

        Logger.getLogger("XFA:LayoutManager").debug("setNextLayout: next layout is %s set", (nextLayout == null) ? "not" : "already");

        // flag that we're now setting the layout
        settingNextLayout = true;

        synchronized (lock) {
            try {
                // if next layout is already set, make sure we clear it
                if (nextLayout != null) {
                    Logger.getLogger("XFA:LayoutManager").debug("setNextLayout: Next Layout already set, destroying it.");
                    // The layout about to be built replaces this one. A failed destroy is only
                    // logged.
                    nextLayout.destroy();
                }
            } catch (Exception e) {
                // we can still continue
                Logger.getLogger("XFA:LayoutManager").error("setNextLayout: Existing next Layout can't be cleared, e: %s", e.getMessage());
            }

            try {
                if (currentLayout != null) {
                    // the splash screen resets the sequence
                    if (currentLayout.layoutInfo.version == 0) {
                        // After the splash screen, the increment below restarts the walk at item 0
                        // (-1 becomes 0).
                        sequenceIndex = -1;
                    }
                }
                // sequenceIndex still points at the last item chosen, so it moves one place first.
                sequenceIndex++;
                ScheduleItem nextLayoutItem;


                // if the schedule is empty; throw an exception
                if (schedule.size() == 0)
                    throw new EmptyScheduleException();

                // Caps the attempts at the schedule size, which shrinks as broken items are
                // removed; a removed item's try does not count. For example, with 3 items that all
                // fail to build, the size goes 3, 2, 1, 0 and the fourth check throws.
                int tries = 0;
                while (true) {
                    if (tries >= schedule.size())
                        throw new Exception("Schedule Invalid: size is " + schedule.size());

                    tries++;

                    // check sequence index
                    if (sequenceIndex >= schedule.size()) {
                        sequenceIndex = 0;
                    }

                    // find next layout to try
                    nextLayoutItem = schedule.get(sequenceIndex);
                    Logger.getLogger("XFA:LayoutManager").debug("setNextLayout: trying current sequence %s", sequenceIndex);

                    // manipulate the next layout if it is a pending item
                    if (nextLayoutItem.pending) {
                        // look up the counters for this item
                        FileCache fileCache = FileCache.getInstance(player.getApplicationContext());

                        // Counters are kept in FileCache by label, so the rotation continues
                        // across calls. A missing entry counts as 0.
                        int count = (fileCache.counts.containsKey(nextLayoutItem.label)) ? fileCache.counts.get(nextLayoutItem.label) : 0;
                        int depth = (fileCache.depths.containsKey(nextLayoutItem.label)) ? fileCache.depths.get(nextLayoutItem.label) : 0;

                        // move on to the next child once the depth for this item is reached
                        if (depth >= nextLayoutItem.depth) {
                            // Moves to the next child and wraps at the end. With 3 children, a
                            // count of 2 becomes 3 and then 0.
                            count++;

                            if (count >= nextLayoutItem.children.size())
                                count = 0;

                            fileCache.setCount(count, nextLayoutItem.label);
                        } else {
                            fileCache.incrementCount(nextLayoutItem.label);
                        }

                        // A count of 0 keeps the pending item itself. Any other count picks that
                        // child.
                        if (count > 0)
                            nextLayoutItem = nextLayoutItem.children.get(count);
                    }

                    try {
                        // create it
                        Layout layout = new Layout(player, layoutFactory.getDisplaySize(false), nextLayoutItem, layoutView);
                        // prepare widgets
                        layout.constructFromFile();

                        // is it runnable
                        if (layout.canRun()) {
                            // Only a runnable layout becomes next. The loop ends here with
                            // sequenceIndex on the chosen item.
                            nextLayout = layout;

                            // set the non visible layout
                            layoutView.excludedIdB = nextLayout.instanceId;

                            // assume the layout is fine to cache when next layout is set
                            nextLayoutItem.cacheable = true;
                            Logger.getLogger("XFA:LayoutManager").debug("setNextLayout: layout set: %s", layout.layoutId);
                            break;
                        }

                        // we reach here if the layout cant run
                        Logger.getLogger("XFA:LayoutManager").info("setNextLayout: canRun is false for %s", layout.layoutId);

                        // clear up this layout
                        nextLayoutItem.cacheable = false;
                        if (layout.layoutInfo.visible)
                            layout.refreshWidgets();

                        layout.destroy();

                        // report the skipped layout
                        if (nextLayoutItem.isActive) {
                            try {
                                EventBus.getDefault().post(new SkipLayoutEvent());
                            } catch (Exception skipEx) {
                                // do nothing
                            }
                        }
                    } catch (NoAdspaceException noAdspaceEx) {
                        // ignore
                        Logger.getLogger("XFA:LayoutManager").debug("setNextLayout: no adspace ad available, skipping");
                    } catch (Exception setAsNextEx) {
                        // couldn't create the layout
                        Logger.getLogger("XFA:LayoutManager").info("setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ", tries, sequenceIndex, setAsNextEx.getMessage());

                        // remove it from the schedule; the following item moves into its slot,
                        // and this try no longer counts against the smaller size
                        if (schedule.remove(nextLayoutItem)) {
                            sequenceIndex--;
                            tries--;
                        }
                    }

                    // Reached only after a failed attempt, because success breaks out above.
                    sequenceIndex++;
                }
            } catch (Exception scheduleEx) {
                // Covers an empty schedule, exhausted attempts and errors outside the per-item
                // handling. All of them end in the default layout.
                if (scheduleEx instanceof EmptyScheduleException)
                    Logger.getLogger("XFA:LayoutManager").info("setNextLayout: Empty schedule.");
                else
                    Logger.getLogger("XFA:LayoutManager").error("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", scheduleEx.getMessage());

                // we've tried to set the next layout and failed, try showing the splash screen
                try {
                    nextLayout = layoutFactory.getDefaultLayoutRunner();
                    layoutView.excludedIdB = nextLayout.instanceId;
                } catch (Exception startingDefaultException) {
                    // Cannot show splash screen
                    Logger.getLogger("XFA:LayoutManager").error("setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s", startingDefaultException.getMessage());
                }
            }

        } // synchronized

        // no longer trying
        settingNextLayout = false;
    }

    /**
     * Swaps nextLayout for the sync schedule item whose version equals scheduleId. If none
     * matches, the lookup throws and is logged, and nothing changes. If the new layout cannot run,
     * the existing next layout is kept.
     */
    public final void setNextLayoutToMatchSyncEvent(int scheduleId) {
        Logger.getLogger("XFA:LayoutManager").debug("setNextLayoutToMatchSyncEvent: scheduleId = %s", scheduleId);

        try {
            ScheduleItem itemToMatch = findSyncScheduleForEvent(scheduleId);

            Logger.getLogger("XFA:LayoutManager").debug("setNextLayoutToMatchSyncEvent: found layout %s", itemToMatch.getKey());

            // Raised before the build so that startNextLayout queues a retry meanwhile.
            settingNextLayout = true;

            synchronized (lock) {
                // create and prepare it
                Layout layout = new Layout(player, layoutFactory.getDisplaySize(false), itemToMatch, layoutView);

                // add widgets
                layout.constructFromFile();

                // is it runable
                if (layout.canRun()) {
                    // we can run it, make sure we clear up the next layout
                    if (nextLayout != null) {
                        // Skips layouts that are already destroyed.
                        if (!nextLayout.isDestroyed()) {
                            nextLayout.destroy();
                        }
                    }

                    // set the new next layout
                    nextLayout = layout;

                    // set the non visible layout
                    layoutView.excludedIdB = nextLayout.instanceId;

                    // no longer trying to set the layout
                    settingNextLayout = false;
                } else {
                    // clear up this layout; no longer trying to set the layout
                    layout.destroy();
                    settingNextLayout = false;
                }
            }
        } catch (Exception e) {
            Logger.getLogger("XFA:LayoutManager").error("setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s", scheduleId, e.getMessage());

            // no longer trying to set the layout
            settingNextLayout = false;
        }
    }

    /**
     * Start the next Layout
     */
    public final synchronized void startNextLayout() {
        // Does nothing after stop().
        if (!running) {
            Logger.getLogger("XFA:LayoutManager").debug("startNextLayout: Not running.");
            return;
        }

        // the next layout must be set and not in the middle of being set before we start it,
        // otherwise a retry is queued.

        Logger.getLogger("XFA:LayoutManager").info("startNextLayout: setting next layout %s, next layout is %s", settingNextLayout, (nextLayout == null) ? "not set" : "already set");

        // if we have already queued a retry, bail out.
        if (retryQueued) {
            // A retry is already pending and will repeat this check.
            Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Retry is queued, don't queue again.");
            return;
        }

        // The next layout is half built. Starting is retried in 500 ms instead.
        if (settingNextLayout) {
            Logger.getLogger("XFA:LayoutManager").info("startNextLayout: setting next layout, queue retry");
            retryQueued = true;
            new Handler().postDelayed(retryRunnable, 500);
            return;
        }

        if (nextLayout == null) {
            // new Handler() binds to the calling thread's Looper, so the build at 50 ms runs
            // before the retry at 500 ms checks for a next layout.
            Logger.getLogger("XFA:LayoutManager").info("startNextLayout: not setting next layout, will do that and queue retry.");
            retryQueued = true;

            // queue a retry
            new Handler().postDelayed(retryRunnable, 500);

            // set the next layout now
            // milliseconds after queuing the retry
            int delayAfterRetry = 50;
            new Handler().postDelayed(new SetNextLayoutRunnable(this, 1), delayAfterRetry);

            // return, our retry handler will pick up the next layout check
            return;
        }

        Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Proceed with starting the next Layout. %s", nextLayout.getDescription());

        // Order: stop the current layout, promote next, start it, then raise it. Any failure falls
        // back to the default layout.
        synchronized (lock) {
            // this is ready to show, stop the existing main layout
            long transitionDuration = 0;

            try {
                if (currentLayout != null) {
                    Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Stopping current Layout %s ", currentLayout.getDescription());

                    // stop the current layout
                    currentLayout.stop(false);

                    if (currentLayout.regions != null) {
                        // calculate the transition (out) duration
                        for (MediaItem region : currentLayout.regions) {
                            // Uses the longest region duration. With regions of 0, 1200 and 800
                            // ms, the new layout is raised after 1200 ms.
                            transitionDuration = Math.max(transitionDuration, region.duration);
                        }
                    }
                }

                Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", transitionDuration);
            } catch (Exception e) {
                // With no known duration, the new layout is raised at once.
                transitionDuration = 0;
                Logger.getLogger("XFA:LayoutManager").error("startNextLayout: Stopping: e = %s", e.getMessage());
            }

            // current layout is stopped
            currentLayout = null;

            try {
                // Checked again because the layout may have become unrunnable since it was
                // prepared.
                if (!nextLayout.canRun()) {
                    // we can't run this layout
                    nextLayout.destroy();
                    throw new NotRunnableLayoutException();
                }

                // Set the next layout to current
                currentLayout = nextLayout;

                // clear next layout
                nextLayout = null;

                Logger.getLogger("XFA:LayoutManager").debug("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

                // Any start failure becomes a LayoutStartException, so the default layout takes
                // over below.
                try {
                    Logger.getLogger("XFA:LayoutManager").debug("startNextLayout: Starting current layout %s", currentLayout.getDescription());

                    // start the next layout
                    currentLayout.start();

                    // store the current layoutId
                    DeviceInfo.currentLayoutId = currentLayout.layoutId + "";

                } catch (Exception e) {
                    Logger.getLogger("XFA:LayoutManager").error("startNextLayout: Layout failed to start. e = %s", e.getMessage());

                    // If the current layout in question is the default layout, the prevent it from being assigned again
                    if (currentLayout.layoutInfo.equals(layoutFactory.defaultLayout)) {
                        // Invalidate this layout.
                        layoutFactory.defaultLayout = null;
                    }

                    // force a bail out
                    throw new LayoutStartException("Layout wont start: " + e.getMessage());
                }

                // swap the visible layout
                layoutView.excludedIdC = layoutView.excludedIdA;
                // The previous excludedIdA moves to excludedIdC before the new current id replaces
                // it.
                layoutView.excludedIdA = currentLayout.instanceId;

                // Layout has started on this instance
                Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Layout %s started", currentLayout.getDescription());

                try {
                    // if we have a transitionDuration (duration of longest widget transition out)
                    // bring ourselves back to front at the appropriate time
                    if (transitionDuration > 0) {
                        // wait for the transition
                        new Handler().postDelayed(new DelayedStartRunnable(this), transitionDuration);
                    } else {
                        // put it right away
                        currentLayout.bringRegionsToFront();

                        // and the overlays
                        bringOverlaysBackOnTop();

                        // request layout on global action
                        layoutView.layout.requestLayout();
                    }
                } catch (Exception e1) {
                    Logger.getLogger("XFA:LayoutManager").error("startNextLayout: Cannot bring current layout on top: %s", e1.getMessage());
                }

            } catch (Exception e) {
                // if the layout wont start, set the current layout to null and get the default
                // need to show the default layout
                Logger.getLogger("XFA:LayoutManager").error("startNextLayout: e = %s", e.getMessage());

                // stop the current layout if possible
                try {
                    // currentLayout is null when the failure came before promotion. The resulting
                    // exception is logged.
                    currentLayout.stop(true);
                } catch (Exception stopEx) {
                    Logger.getLogger("XFA:LayoutManager").error("startNextLayout: Unable to stop currentLayout after a partial start. e: %s", stopEx.getMessage());
                }

                currentLayout = null;

                try {
                    currentLayout = layoutFactory.getDefaultLayoutRunner();
                    currentLayout.start();

                    // swap the visible layout
                    layoutView.excludedIdC = layoutView.excludedIdA;
                    layoutView.excludedIdA = currentLayout.instanceId;

                    Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Current Layout set to Splash Screen.");
                } catch (Exception e1) {
                    Logger.getLogger("XFA:LayoutManager").error("startNextLayout: Unable to start default or splash - DOA: e = %s", e1.getMessage());

                    // If even the default layout cannot start, SplashFallbackRunnable runs after 2
                    // s.
                    new Handler().postDelayed(new SplashFallbackRunnable(), 2000);
                }
            } // try end

            // No longer trying to start the layout
            startTriggered = false;

        } // synchronized

        // layoutInfo.loaded marks a sync layout here. A follower showing one skips preparing, and
        // the lead's sync event supplies the next layout.
        if (AppSettings.isLead() || currentLayout == null || !currentLayout.layoutInfo.loaded) {
            Logger.getLogger("XFA:LayoutManager").info("startNextLayout: Prepare next Layout.");

            // leads and followers on non-sync layouts prepare the next layout
            new Handler().postDelayed(new PrepareNextRunnable(), 2500);
        } else {
            Logger.getLogger("XFA:LayoutManager").info("startNextLayout: We do not have to prepare the next layout because our current one is a sync event.");
        }

        // leads will notify followers in anticipation of a sync event
        if (AppSettings.isLead()) {
            // Peeks one past sequenceIndex and wraps. With 4 items and index 3, item 0 is checked.
            if (schedule.size() > 0) {
                // work out the next scheduleId
                int targetSequenceIndex = sequenceIndex + 1;

                if (targetSequenceIndex >= schedule.size())
                    targetSequenceIndex = 0;

                // find the ScheduleItem for this
                ScheduleItem itemToFind = schedule.get(targetSequenceIndex);

                // is this a sync event?
                if (itemToFind.loaded) {
                    Logger.getLogger("XFA:LayoutManager").debug("startNextLayout: lead with next as sync, informing followers.");
                    // next is a sync event, so notify the followers then they can get ready
                    int scheduleId = itemToFind.version;

                    // milliseconds to wait for the notify action
                    int notifyTimeout = 2500;
                    // The item's version is sent as the scheduleId, 2500 ms after the start.
                    new Handler().postDelayed(new SyncInformRunnable(scheduleId), notifyTimeout);
                }
            }
        }
    }

    /**
     * Stop the LayoutManager
     */
    public final void stop() {
        Logger.getLogger("XFA:LayoutManager").debug("stop");

        running = false;

        // stop what we are doing
        if (currentLayout != null) {
            if (currentLayout.hasRunningRegion())
                currentLayout.stop(true);

            currentLayout.destroy();
            currentLayout = null;
        }

        if (nextLayout != null) {
            nextLayout.destroy();
            nextLayout = null;
        }

        schedule.clear();
    }

    /**
     * Trigger the Layout start
     */
    public final void triggerStartNextLayout() {
        Logger.getLogger("XFA:LayoutManager").debug("triggerStartNextLayout");

        synchronized (lock) {
            this.startTriggered = true;

            final boolean nextLayoutIsSync = (nextLayout != null && nextLayout.layoutInfo.loaded);

            if (AppSettings.isLead()) {
                if (nextLayoutIsSync) {
                    Logger.getLogger("XFA:LayoutManager").info("triggerStartNextLayout: lead going to a sync layout, informing followers.");
                    int scheduleId = nextLayout.layoutInfo.version;
                    // Start time on the uptime clock, which excludes deep sleep. For example, an
                    // uptime of 100000 ms and a delay of 1500 give tick 101500.
                    long startTick = SystemClock.uptimeMillis() + AppSettings.getSyncDelay();

                    // inform the followers
                    EventBus.getDefault().post(new SyncEvent(scheduleId, startTick));

                    Logger.getLogger("XFA:LayoutManager").info("triggerStartNextLayout: starting next layout at tick %s, delay of %s", startTick, (long) AppSettings.getSyncDelay());

                    // start the next layout at the agreed tick
                    EventBus.getDefault().post(new WidgetErrorEvent(startTick, true));
                } else {
                    // The lead leaving a sync layout for a non-sync one tells followers to prepare
                    // their own next layout.
                    if (currentLayout != null && currentLayout.layoutInfo.loaded) {
                        Logger.getLogger("XFA:LayoutManager").info("triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
                        // tell followers to prepare the next
                        EventBus.getDefault().post(new FollowersInformEvent());
                    }

                    EventBus.getDefault().post(new WidgetErrorEvent());
                }
            } else {
                if (AppSettings.isFollower() && nextLayoutIsSync) {
                    // A follower with a sync layout next posts nothing and waits for the lead.
                    Logger.getLogger("XFA:LayoutManager").debug("triggerStartNextLayout: follower with a sync layout next, do nothing.");
                } else {
                    EventBus.getDefault().post(new WidgetErrorEvent());
                }
            }
        }
    }

    /**
     * Requires a non-null currentLayout. Nothing is raised when layoutInfo.hasCount() is true. One
     * exception ends the loop, and the remaining overlays stay where they are.
     */
    public final void bringOverlaysBackOnTop() {
        if (!currentLayout.layoutInfo.hasCount()) {
            Logger.getLogger("XFA:LayoutManager").info("bringOverlaysBackOnTop: Bringing overlays forward.");

            try {
                // bring all the overlays back on top
                for (Layout overlay : layoutFactory.overlayLayouts) {
                    overlay.bringRegionsToFront();
                }
            } catch (Exception e) {
                Logger.getLogger("XFA:LayoutManager").error("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", e.getMessage());
            }
        }
    }

    /**
     * Replace Schedule
     * @param schedule the new schedule
     * @return whether the current layout is still scheduled
     */
    public final boolean replaceSchedule(ArrayList<ScheduleItem> schedule) {
        Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: Replacing Schedule");

        boolean currentStillScheduled = false;

        synchronized (lock) {
            // Empties the old list object, so any reference taken earlier from getSchedule sees it
            // empty.
            this.schedule.clear();
            this.schedule = (ArrayList<ScheduleItem>) schedule.clone();

            if (currentLayout == null) {
                Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: No current Layout, resetting sequence");
                sequenceIndex = -1;
            } else if (currentLayout.layoutId == 0) {
                Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: Splash Screen active, resetting sequence only");
                sequenceIndex = -1;
                currentStillScheduled = true;
            } else if (currentLayout.layoutInfo.version <= 0) {
                Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: We're showing a schedule with ID 0 or below, so we should keep that up");

                // we're showing something with a scheduleId below 0, treat it as though it's current
                currentStillScheduled = true;
            } else {
                // we have a current Layout, check if we're still scheduled
                Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: Current Layout %s", currentLayout.getDescription());

                // check whether the current layout is scheduled
                currentStillScheduled = this.schedule.contains(currentLayout.layoutInfo) || (AppSettings.isFollower() && currentLayout.layoutInfo.loaded);

                // An index past the new size resets the walk. For example, index 7 with 5 items
                // becomes -1. An index equal to the size is wrapped by setNextLayout instead.
                if (!currentStillScheduled || this.schedule.size() < sequenceIndex) {
                    Logger.getLogger("XFA:LayoutManager").warn("replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s", currentLayout.getDescription());

                    // this will mean our sequence needs resetting as we just can't find our current Layout anymore
                    sequenceIndex = -1;
                }
            }

            // check the next layout against the schedule we have changed to (if we have one set)
            if (nextLayout != null && (!AppSettings.isFollower() || !nextLayout.layoutInfo.loaded)) {
                Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: Next Layout %s", nextLayout.getDescription());

                // we have a next layout
                int sequenceToCheck = sequenceIndex + 1;

                // wrap the sequence to check
                if (sequenceToCheck >= this.schedule.size())
                    sequenceToCheck = 0;

                // if the layout scheduled at that position matches
                if (this.schedule.size() > 0 && !this.schedule.get(sequenceToCheck).equals(nextLayout.layoutInfo)) {
                    // it doesn't match, so we must destroy the next Layout
                    Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: Destroying next layout in sequence %s which does not match", sequenceToCheck);

                    nextLayout.destroy();
                    nextLayout = null;

                    // queue action to handler
                    EventBus.getDefault().post(new NextLayoutClearedEvent());
                }
            } // end if next layout is set

            Logger.getLogger("XFA:LayoutManager").info("replaceSchedule: Current Still Scheduled: [%s]", currentStillScheduled);

            return currentStillScheduled;
        } // end synchronized
    }

    /**
     * Replace the current sync Schedule
     * @param syncSchedule schedule of upcoming sync events
     */
    public final void replaceSyncSchedule(ArrayList<ScheduleItem> syncSchedule) {
        Logger.getLogger("XFA:LayoutManager").debug("replaceSyncSchedule: Replacing Schedule");

        // clone the provided schedule
        synchronized (lock) {
            this.syncSchedule.clear();
            this.syncSchedule = (ArrayList<ScheduleItem>) syncSchedule.clone();
        }
    }

    /**
     * Remove Layout
     * @param layoutId id of Layout to remove
     */
    public final void removeLayout(int layoutId) {
        // Next is destroyed at once. A current match is only asked to change, through
        // triggerStartNextLayout.
        synchronized (lock) {
            if (nextLayout != null && nextLayout.layoutId == layoutId) {
                // destroy the next layout so that this can never start
                nextLayout.destroy();
                nextLayout = null;

                // queue the notification
                EventBus.getDefault().post(new NextLayoutClearedEvent());
            }

            if (currentLayout != null && currentLayout.layoutId == layoutId) {
                // trigger a change
                this.triggerStartNextLayout();
            }
        }
    }

    /**
     * Send Pointer Event to Current Layout
     * @param action
     * @param id
     */
    public final void sendPointerEvent(int action, int id) {
        synchronized (lock) {
            // Forwarded only while a region is running.
            if (currentLayout != null && currentLayout.hasRunningRegion()) {
                currentLayout.showWidget(action, id);
            }
        }
    }

    /**
     * Send KeyEvent to current Layout
     * @param action
     */
    public final void sendKeyEvent(int action) {
        synchronized (lock) {
            if (currentLayout != null && currentLayout.hasRunningRegion()) {
                currentLayout.moveRegionBack(action);
            }
        }
    }

    /**
     * Layout Previous
     */
    public final synchronized void layoutPrevious() {
        try {
            synchronized (lock) {
                // move the sequence index back 1, wrapping round to the end of the schedule
                sequenceIndex = sequenceIndex - 2;
                if (sequenceIndex < -1)
                    sequenceIndex += schedule.size();

                setNextLayout();

                startNextLayout();
            }

        } catch (Exception e) {
            Logger.getLogger("XFA:LayoutManager").error("layoutPrevious: exception = %s", e.getMessage());
        }
    }

    /**
     * Change the layout to the specified layoutId
     * @param layoutId
     */
    public final synchronized void changeLayoutTo(int layoutId) {
        Logger.getLogger("XFA:LayoutManager").debug("layoutChangeTo: %s", layoutId);

        try {
            synchronized (lock) {
                // if we're already setting up a layout then we will have to wait
                if (startTriggered || settingNextLayout || retryQueued) {
                    // retry after 1 second
                    Logger.getLogger("XFA:LayoutManager").info("layoutChangeTo: %s, already setting the next layout, so we have to wait", layoutId);
                    
                    // Re-posts itself every second until no start, build or retry is pending. The
                    // Handler uses the caller's Looper.
                    new Handler().postDelayed(() -> changeLayoutTo(layoutId), 1000);
                    return;
                }

                // do we already have this layout in our next Layout? (because we requested it before for instance)
                if (nextLayout != null && !nextLayout.isDestroyed() && nextLayout.layoutId == layoutId) {
                    // it is already next, we can apply without interruption
                    Logger.getLogger("XFA:LayoutManager").info("layoutChangeTo: %s, already the next layout", layoutId);

                    // apply
                    startNextLayout();
                    return;
                }

                // if not, then must create the layout
                Logger.getLogger("XFA:LayoutManager").info("layoutChangeTo: %s, load in the layout and start it, removing the next one.", layoutId);

                // a flag to say that we're now trying
                settingNextLayout = true;

                // create a schedule item object
                ScheduleItem scheduleItem = ScheduleItem.newLayoutPage(layoutId);

                // create a layout object and prepare it
                Layout layout = new Layout(player, layoutFactory.getDisplaySize(false), scheduleItem, layoutView);

                // add widgets
                layout.constructFromFile();

                // is it runnable
                if (layout.canRun()) {
                    // we can run it, make sure we clear up the next layout
                    if (nextLayout != null) {
                        if (!nextLayout.isDestroyed())
                            nextLayout.destroy();
                    }

                    // set the new next layout
                    nextLayout = layout;

                    // set the non visible layout
                    layoutView.excludedIdB = nextLayout.instanceId;

                    // no longer trying to set the layout
                    settingNextLayout = false;

                    // Request apply of the new layout
                    startNextLayout();
                } else {
                    // clear up this layout; no longer trying to set the layout
                    layout.destroy();
                    settingNextLayout = false;
                }
            }
        } catch (Exception e) {
            Logger.getLogger("XFA:LayoutManager").error("layoutChangeTo: exception = %s", e.getMessage());

            // no longer trying to set the layout
            settingNextLayout = false;
        }

    }

    // returns the current schedule
    public final ArrayList<ScheduleItem> getSchedule() {
        // Returns the live list, not a copy. replaceSchedule empties it and swaps in a new one.
        return this.schedule;
    }

    /**
     * Bring the Current Layout to the front
     */
    public final void bringToFront() {
        try {
            synchronized (lock) {
                if (currentLayout != null && currentLayout.hasRunningRegion()) {
                    currentLayout.bringRegionsToFront();
                }
            }
        } catch (Exception e) {
            Logger.getLogger("XFA:LayoutManager").info(ErrorUtil.describe(e, new StringBuilder("bringToFront: ")));
        }
    }

    /**
     * Pass event to handle an Overlay widget
     * @param eventId
     */
    public final void passEventToLayout(final int eventId) {
        // pass the event to the current layout.
        synchronized (lock) {
            if (currentLayout != null && currentLayout.hasRunningRegion()) {
                currentLayout.executeWidget(eventId);
            }
        }
    }

    /**
     * Are we running any matching layout with the widget?
     * @param widgetId
     * @return true if the running layout has the widget
     */
    public final boolean hasRegion(int widgetId) {
        // Search the layoutChild for the widgets that match this
        synchronized (lock) {
            // drawer may be null even while a region runs.
            return (currentLayout != null && currentLayout.hasRunningRegion() && currentLayout.drawer != null && currentLayout.drawer.getWidget(widgetId) != null);
        }
    }

    /**
     * Is there a running layout?
     * @return true if the current layout is running
     */
    public final boolean isLayoutRunning() {
        // Reads without taking lock.
        return (currentLayout != null && currentLayout.hasRunningRegion());
    }

    /**
     * Find a matching sync event
     * @param scheduleId Integer Schedule id
     * @return ScheduleItem or throw exception if not found
     * @throws Exception exception if it's not found
     */
    public final ScheduleItem findSyncScheduleForEvent(int scheduleId) throws Exception {
        Logger.getLogger("XFA:LayoutManager").debug("findSyncScheduleForEvent: %s", scheduleId);

        // look for the schedule id in our sync schedule
        for (ScheduleItem item : syncSchedule) {
            if (item.version ==  scheduleId)
                return item;
        }

        // it wasn't found in the sync items we have
        Logger.getLogger("XFA:LayoutManager").info("findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);

        throw new Exception("Not found");
    }
}
