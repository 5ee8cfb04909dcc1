/*
 * Runs the layout rotation: startNext picks the next buildable schedule item after currentIndex,
 * reusing the layout prepareNextLayout built off screen when it matches. show then swaps that
 * layout in, stops the old one and records it in a two-entry history. When nothing can be built,
 * the display manager's layout is shown instead. Switching, preparing and expiry are posted to the
 * main-thread handler, while the schedule list is guarded by lock and read through copies. A
 * controller built without a container plays nothing and reports the status of
 * displayManager.layoutManager.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import de.greenrobot.event.EventBus;

import h.a.a.actions.Action;
import h.a.a.faults.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import signage.player.common.events.OverlayRefreshEvent;
import signage.player.common.events.PrepareNextLayoutEvent;
import uk.org.galrivio.xmds.AppSettings;

/**
 * Plays the scheduled layouts in turn in the layout container: prepares the next one off screen,
 * starts it, falls back to the default layout and moves on when a layout expires.
 */
public class LayoutController {
  private static final String TAG = "XFA:LayoutController";

  private final Player player;
  private final DisplayManager displayManager;
  private final AbsoluteLayout container;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Object lock = new Object();
  private final ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
  /**
   * Ids of the last two layouts shown, oldest first, which previousLayout steps back through.
   */
  private final ArrayList<Integer> history = new ArrayList<>();
  /**
   * Layout id to the SystemClock.uptimeMillis time its next showing must end; show uses each entry
   * once.
   */
  private final HashMap<Integer, Long> pendingDurations = new HashMap<>();
  private Layout currentLayout;
  private Layout nextLayout;
  /**
   * Position in scheduleItems of the playing layout; -1 makes the next search start at item 0.
   */
  private int currentIndex = -1;
  private boolean initialised = false;
  /**
   * Set while an explicit end time or cancelPending governs the playing layout, so onLayoutExpired
   * ignores the layout's own expiry.
   */
  private boolean expiryCancelled = false;
  private Bounds screenBounds;

  /**
   * Starts the next layout in the rotation. Runs on the main thread.
   */
  public final Runnable startNextLayout = () -> startNext(-1);

  /**
   * A controller that plays nothing itself and reports on the one that plays.
   */
  public LayoutController(Context context, DisplayManager displayManager) {
    // With no player and no container, startNext returns at once and getStatusText reports on
    // displayManager.layoutManager.
    this.player = null;
    this.displayManager = displayManager;
    this.container = null;
  }

  public LayoutController(Player player, DisplayManager displayManager, AbsoluteLayout container) {
    this.player = player;
    this.displayManager = displayManager;
    this.container = container;
  }

  public void initialise() {
    synchronized (lock) {
      scheduleItems.clear();
      history.clear();
      currentIndex = -1;
    }
    // Until this is set, startNext and prepareNextLayout do nothing.
    initialised = true;
  }

  public void addItem(ScheduleItem item) {
    synchronized (lock) {
      scheduleItems.add(item);
    }
  }

  public ArrayList<ScheduleItem> getScheduleItems() {
    synchronized (lock) {
      // Callers get a copy, so they iterate without holding lock while the rotation may be
      // replaced.
      return new ArrayList<>(scheduleItems);
    }
  }

  /**
   * Takes the new rotation.
   *
   * @return whether the layout that plays is still in it
   */
  public boolean retainScheduled(ArrayList<ScheduleItem> items) {
    synchronized (lock) {
      scheduleItems.clear();
      scheduleItems.addAll(items);
      Layout current = currentLayout;
      // indexOf compares the playing layout's schedule item by equals; when it is absent, -1
      // restarts the rotation at item 0.
      currentIndex = current == null ? -1 : scheduleItems.indexOf(current.getLayoutInfo());
      // The prepared layout may belong to the old rotation, so it is destroyed on the main thread,
      // where nextLayout is handled.
      handler.post(this::discardNext);
      return currentIndex >= 0;
    }
  }

  public void release() {
    // Cleared before callbacks are removed, so a runnable already under way starts nothing.
    initialised = false;
    handler.removeCallbacksAndMessages(null);
    discardNext();
    if (currentLayout != null) {
      currentLayout.stop(true);
      currentLayout = null;
    }
  }

  private void startNext(int layoutId) {
    if (!initialised || container == null) {
      return;
    }

    Layout layout = null;
    ArrayList<ScheduleItem> items = getScheduleItems();
    int index = -1;
    for (int i = 0; i < items.size() && layout == null; i++) {
      // Wraps round from just after the playing item: with 3 items and currentIndex 1 it tries 2,
      // 0, then 1, keeping the first that builds.
      index = (currentIndex + 1 + i) % items.size();
      ScheduleItem item = items.get(index);
      if (layoutId == -1 || item.layoutId == layoutId) {
        layout = takeOrBuild(item);
      }
    }

    // A requested layout that is missing from the rotation or fails to build there is built on its
    // own and leaves currentIndex unchanged.
    if (layout == null && layoutId != -1) {
      layout = build(ScheduleItem.createLayout(layoutId));
    } else if (layout != null) {
      currentIndex = index;
    }

    // If that also throws, the current layout keeps playing.
    if (layout == null) {
      try {
        layout = displayManager.createLayout();
      } catch (Exception e) {
        Logger.forTag(TAG).error("startNext: no layout can play, e = %s", e.getMessage());
        return;
      }
    }
    show(layout);
  }

  private void show(Layout layout) {
    Layout previous = currentLayout;
    currentLayout = layout;
    // The new layout follows its own expiry again unless a pending end time below overrides it.
    expiryCancelled = false;
    if (previous != null) {
      previous.stop(false);
    }

    layout.start();
    history.add(layout.getLayoutId());
    // Only the last two ids are kept, enough for previousLayout to step back once.
    if (history.size() > 2) {
      history.remove(0);
    }
    Logger.forTag(TAG).info("show: layout %s started", layout.getLayoutId());

    // An end time given by updateDuration schedules the switch at that uptime and makes
    // onLayoutExpired ignore this layout's own expiry.
    Long end = pendingDurations.remove(layout.getLayoutId());
    if (end != null) {
      expiryCancelled = true;
      handler.postAtTime(startNextLayout, end);
    }
    EventBus.getDefault().post(new PrepareNextLayoutEvent());
  }

  private Layout takeOrBuild(ScheduleItem item) {
    Layout prepared = nextLayout;
    // The prepared layout is consumed either way: it is reused for a matching item and destroyed
    // otherwise.
    nextLayout = null;
    if (prepared != null && prepared.getLayoutInfo().equals(item)) {
      return prepared;
    }
    if (prepared != null) {
      prepared.destroy();
    }
    return build(item);
  }

  private Layout build(ScheduleItem item) {
    try {
      Layout layout = new Layout(player, getScreenBounds(), item, container);
      layout.constructFromFile();
      // A layout that is not ready is destroyed; like one that throws, it yields null, so
      // startNext tries the next item.
      if (layout.isReady()) {
        return layout;
      }
      layout.destroy();
    } catch (Exception e) {
      Logger.forTag(TAG).warn("build: layout %s cannot play, e = %s", item.layoutId, e.getMessage());
    }
    return null;
  }

  private void discardNext() {
    if (nextLayout != null) {
      nextLayout.destroy();
      nextLayout = null;
    }
  }

  /**
   * Builds the layout that comes next, off screen, so that it starts at once.
   */
  public void prepareNextLayout() {
    handler.post(() -> {
      ArrayList<ScheduleItem> items = getScheduleItems();
      // With fewer than two items the next item would be the one playing, and this check also
      // keeps the modulo below from dividing by zero.
      if (!initialised || nextLayout != null || items.size() < 2) {
        return;
      }
      nextLayout = build(items.get((currentIndex + 1) % items.size()));
    });
  }

  public void onLayoutExpired() {
    // Ignored while an end time or cancelPending governs the playing layout.
    if (!expiryCancelled) {
      handler.post(startNextLayout);
    }
  }

  public void updateLayout(int layoutId) {
    handler.post(() -> {
      // A copy prepared from the old content is dropped; if the layout plays now, startNext
      // rebuilds it after searching round to it.
      if (nextLayout != null && nextLayout.getLayoutId() == layoutId) {
        discardNext();
      }
      if (getCurrentLayoutId() == layoutId) {
        startNext(layoutId);
      }
    });
  }

  public void cancelPending() {
    // The layout now plays until something else switches it; show clears the flag for the next
    // one.
    expiryCancelled = true;
    handler.removeCallbacks(startNextLayout);
  }

  /**
   * The layout given ends at uptimeMillis once it plays.
   */
  public void updateDuration(String regionId, String regionName, int layoutId, long uptimeMillis) {
    // The time only applies when show next starts this layout.
    pendingDurations.put(layoutId, uptimeMillis);
  }

  public void switchLayout(int layoutId) {
    handler.post(() -> startNext(layoutId));
  }

  public void previousLayout() {
    // Needs two entries: with history [A, B] and B playing, B is dropped, A is removed and
    // switched to, and show adds A back.
    if (history.size() > 1) {
      history.remove(history.size() - 1);
      switchLayout(history.remove(history.size() - 1));
    }
  }

  public void setScreenBounds(Bounds bounds) {
    // Kept for layouts built later, while the playing one is resized now.
    screenBounds = bounds;
    if (currentLayout != null) {
      currentLayout.resizeTo(bounds);
    }
  }

  private Bounds getScreenBounds() {
    return screenBounds != null ? screenBounds : displayManager.getScreenSize();
  }

  public void setMuted(boolean muted) {
    if (currentLayout != null) {
      currentLayout.setRegionsMuted(muted);
    }
  }

  public void refreshOverlay(OverlayRefreshEvent event) {
    container.requestLayout();
  }

  public boolean isInitialised() {
    return initialised;
  }

  public boolean isActive() {
    return currentLayout != null && currentLayout.isPlaying();
  }

  public boolean isVisible() {
    return container != null && container.getVisibility() == View.VISIBLE;
  }

  public int getCurrentLayoutId() {
    Layout current = currentLayout;
    return current == null ? -1 : current.getLayoutId();
  }

  public Iterable<Action> getActions() {
    return currentLayout == null ? new ArrayList<>() : currentLayout.getActions();
  }

  public boolean isWidgetAt(String widgetId, float x, float y) {
    return currentLayout != null && currentLayout.isRegionAt(widgetId, x, y);
  }

  public boolean isWidgetActive(String widgetId) {
    return currentLayout != null && currentLayout.hasRegion(widgetId);
  }

  /**
   * The id of the region with this name, or -1.
   */
  public int findRegion(String regionName) {
    try {
      // The name must be the region id in decimal; anything else gives -1.
      return currentLayout.findRegionId(Integer.parseInt(regionName));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private Region region(int regionId) {
    for (Region region : currentLayout.regions) {
      // Region ids are strings, so the number is compared in decimal form; when nothing matches,
      // an IllegalArgumentException is thrown.
      if (region.regionId.equals(regionId + "")) {
        return region;
      }
    }
    throw new IllegalArgumentException("No region " + regionId);
  }

  /**
   * The widget on screen in the region plays on for another duration seconds.
   */
  public void extendRegion(int regionId, int duration) {
    // Replays the region's current widget with a new end, for example 30 seconds giving the
    // current uptime plus 30000 ms.
    currentLayout.triggerRegionMedia(regionId + "", region(regionId).getCurrentIndex(), SystemClock.uptimeMillis() + duration * 1000L);
  }

  /**
   * The region ends duration seconds from now.
   */
  public void setRegionDuration(int regionId, int duration) {
    // Seconds are converted to milliseconds for expireIn.
    region(regionId).expireIn(duration * 1000);
  }

  /**
   * The widget on screen in the region ends now.
   */
  public void expireRegion(int regionId) {
    region(regionId).mediaExpired();
  }

  public void previousRegion(int regionId) {
    currentLayout.previousMedia(regionId);
  }

  public void navigateWidget(int widgetId) {
    currentLayout.executeShellCommand(widgetId);
  }

  public void navigateRegionWidget(int regionId, int widgetId) {
    currentLayout.attachWidget(regionId, widgetId);
  }

  /**
   * What the display plays now, for the info screen and the CMS.
   */
  public String getStatusText() {
    // A controller without a container reports on the one that plays, through the display manager.
    LayoutController playing = container != null ? this : displayManager.layoutManager;
    StringBuilder text = new StringBuilder();
    text.append("CMS: ").append(AppSettings.getCmsAddress()).append('\n');
    text.append("Display: ").append(AppSettings.getDeviceId()).append('\n');
    text.append("Layout: ").append(playing.getCurrentLayoutId()).append(playing.isActive() ? " (playing)" : "").append('\n');
    text.append("Schedule:");
    for (ScheduleItem item : playing.getScheduleItems()) {
      text.append(' ').append(item.layoutId);
    }
    text.append('\n');
    // Read directly, so a layout built off screen shows here before it plays.
    Layout next = playing.nextLayout;
    text.append("Next layout: ").append(next == null ? "not prepared" : next.getLayoutId()).append('\n');
    text.append("Screen: ").append(playing.getScreenBounds().describe()).append('\n');
    return text.toString();
  }
}
