package uk.org.galrivio.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import h.a.a.actions.Action;
import h.a.a.faults.Logger;
import app.player.media.AudioMedia;
import app.player.media.Media;
import app.player.media.MediaOptions;
import signage.player.common.events.RegionMediaSwitchedEvent;
import uk.org.galrivio.workaround.NodeFinder;

/**
 * One region of a layout: its part of the layout's area, its z-index and its widgets, shown one at
 * a time. Started, it shows its first widget that can play; when a widget's time is up (Media calls
 * mediaExpired) it shows the next, and once the last has played it tells its layout, which ends
 * when every region has played through. A region with one widget keeps showing it unless its
 * "loop" option is 1. An invisible ViewStub holds the region's place among the layout container's
 * children, and each widget's view is added at that place, so regions stack in z-index order.
 */
public class Region {
	private static final String TAG = "XFA:Region";

	public String regionId;
	/** The layout this region belongs to, read by the widgets for its id and bounds. */
	public Layout layout;
	/** Ends the current widget now, so the region moves on (Layout.postRegion). */
	public Runnable refreshRunnable = () -> {
		Media current = getCurrentMedia();
		if (current != null)
			current.expireAt(SystemClock.uptimeMillis());
	};

	private final Player player;
	private final AbsoluteLayout scene;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Media> media = new ArrayList<>();
	private final ArrayList<Action> actions = new ArrayList<>();
	private String regionName;
	private Bounds bounds;
	private Bounds layoutBounds;
	private int zIndex;
	private int viewIndex;
	private boolean drawer = false;
	private boolean loop = false;
	private ViewStub stub;
	private int currentIndex = -1;
	private boolean active = false;
	private boolean finished = false;
	private boolean expiryRequested = false;

	public Region(Player player, AbsoluteLayout scene) {
		this.player = player;
		this.scene = scene;
	}

	public void init(Layout layout, String id, int width, int height, int top, int left, int zIndex) {
		this.layout = layout;
		this.regionId = id;
		this.regionName = id;
		this.bounds = new Bounds(top, left, width, height);
		this.layoutBounds = layout.getBounds();
		this.zIndex = zIndex;
	}

	/**
	 * Builds a widget for each media node (size and position already scaled; originalWidth and
	 * originalHeight are the region's size in the layout file, which the HTML widgets scale from).
	 */
	public void build(Layout layout, String id, int width, int height, int top, int left, int zIndex, NodeList mediaNodes, NodeList options, int originalWidth, int originalHeight) {
		init(layout, id, width, height, top, left, zIndex);

		MediaOptions regionOptions = MediaOptions.parseRegionOptions(options);
		regionName = regionOptions.getString("name", id);
		loop = regionOptions.getInt("loop", 0) == 1;

		for (int i = 0; i < mediaNodes.getLength(); i++) {
			Element node = (Element) mediaNodes.item(i);
			String type = node.getAttribute("type");

			Media widget;
			try {
				widget = Media.create(node.getAttribute("render"), type);
			} catch (Exception e) {
				// A widget of a type this player cannot show is left out; the rest still plays
				Logger.tag(TAG).w("build: region %s, widget %s left out: %s %s", id, node.getAttribute("id"), type, e.getMessage());
				continue;
			}
			widget.attach(player, scene);

			MediaOptions widgetOptions = MediaOptions.parseMerged(childNodes(node, "options"), childNodes(node, "raw"));
			widgetOptions.put("scaleFactor", layout.scaleFactor + "");
			widgetOptions.put("originalWidth", originalWidth + "");
			widgetOptions.put("originalHeight", originalHeight + "");

			// Widget statistics follow the widget's enableStat, else the layout's
			boolean statEnabled = node.hasAttribute("enableStat") ? node.getAttribute("enableStat").equals("1") : layout.statEnabled;
			int duration = node.getAttribute("duration").isEmpty() ? 0 : (int) Double.parseDouble(node.getAttribute("duration"));
			widget.init2(this, node.getAttribute("id"), type, width, height, top, left, zIndex, duration, statEnabled, widgetOptions);

			for (MediaOptions audioOptions : MediaOptions.parseAudioList(node.getElementsByTagName("audio"))) {
				AudioMedia audio = new AudioMedia();
				audio.attach(player, scene);
				audio.copyFrom(widget, audioOptions);
				audio.initialise();
				widget.addChild(audio);
			}

			actions.addAll(Action.fromNodeListWithBounds(NodeFinder.findByTag("action", node), top, left, width, height, true));
			addWidget(widget);
		}
	}

	private static NodeList childNodes(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getChildNodes() : nodes;
	}

	/**
	 * Prepares the widget and adds it to the end of the sequence. A drawer's widgets are prepared
	 * when a region takes them (setWidget), since only then do they have a place on screen.
	 */
	public void addWidget(Media widget) {
		if (!drawer)
			widget.initialise();
		media.add(widget);
	}

	/**
	 * Takes a widget from the drawer into this region's sequence and shows it now.
	 */
	public void setWidget(Media widget) {
		widget.setRegion(this);
		widget.setPositionFrom(bounds);
		widget.initialise();

		int index = media.indexOf(widget);
		if (index < 0) {
			media.add(widget);
			index = media.size() - 1;
		}
		showMedia(index, 0);
	}

	public Media findWidget(int widgetId) {
		for (Media widget : media) {
			if (widget.getMediaIdInt() == widgetId)
				return widget;
		}
		return null;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public void setDrawer(boolean drawer) {
		this.drawer = drawer;
	}

	public String getRegionName() {
		return regionName;
	}

	public String getTag() {
		return "region " + regionId + " of " + layout.describe();
	}

	public Bounds getBounds() {
		return bounds;
	}

	public int getZIndex() {
		return zIndex;
	}

	/**
	 * The region's place in the stacking order of its layout (0 lowest).
	 */
	public void setIndex(int index) {
		viewIndex = index;
	}

	public int getViewStubIndex() {
		return viewIndex;
	}

	/**
	 * Where a widget's view goes among the container's children: the place of this region's stub.
	 */
	public int getStartingViewIndex() {
		return stub == null ? viewIndex : scene.indexOfChild(stub);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getMediaCount() {
		return media.size();
	}

	public void start() {
		Logger.tag(TAG).d("start: %s", getTag());
		active = true;
		finished = false;
		expiryRequested = false;

		if (stub == null) {
			stub = new ViewStub(player);
			stub.setTag(regionId + "_stub");
			scene.addView(stub, Math.min(viewIndex, scene.getChildCount()));
		}

		showNext(0);
	}

	/**
	 * Shows the widget at index (past the end: the last one; one that cannot play: the next that
	 * can) in place of the current one. A timeout above 0 is the uptime at which it ends, instead
	 * of its own duration.
	 */
	public void showMedia(int index, long timeout) {
		if (media.isEmpty())
			return;

		showNext(Math.max(0, Math.min(index, media.size() - 1)));
		Media widget = getCurrentMedia();
		if (widget != null && timeout > 0)
			widget.expireAt(timeout);
	}

	public void selectMedia(int mediaId) {
		for (int i = 0; i < media.size(); i++) {
			if (media.get(i).getMediaIdInt() == mediaId) {
				showMedia(i, 0);
				return;
			}
		}
	}

	/**
	 * Shows the widget again from its start if it is the one on screen.
	 */
	public void updateMedia(int widgetId) {
		Media current = getCurrentMedia();
		if (current != null && current.getMediaIdInt() == widgetId)
			showMedia(currentIndex, 0);
	}

	/**
	 * The current widget's time is up: show the next one. After the last one the region has
	 * played through and tells its layout; if that ends the layout, the widget stays until it does.
	 */
	public void mediaExpired() {
		Logger.tag(TAG).d("mediaExpired: %s, index %s of %s", getTag(), currentIndex, media.size());
		if (!active)
			return;

		if (currentIndex >= media.size() - 1 || expiryRequested) {
			finished = true;
			if (layout.notifyRegionExpired() || (media.size() == 1 && !loop))
				return;
		}
		showNext(currentIndex + 1);
	}

	/**
	 * Shows the first widget from index on (wrapping round) that can play. When none can, the
	 * region has nothing to show and counts as played through.
	 */
	private void showNext(int index) {
		stopCurrent();
		for (int i = 0; i < media.size(); i++) {
			currentIndex = (index + i) % media.size();
			if (play(media.get(currentIndex)))
				return;
		}

		currentIndex = -1;
		Logger.tag(TAG).w("showNext: %s has nothing that can play", getTag());
		finished = true;
		layout.notifyRegionExpired();
	}

	private boolean play(Media widget) {
		if (!widget.isLoaded())
			return false;

		try {
			widget.preload();
			widget.start(0);
		} catch (Exception e) {
			Logger.tag(TAG).w("play: %s, widget %s failed to start: %s", getTag(), widget.getMediaId(), e.getMessage());
			widget.stop();
			return false;
		}
		EventBus.getDefault().post(new RegionMediaSwitchedEvent());
		return true;
	}

	private Media getCurrentMedia() {
		return (currentIndex < 0 || currentIndex >= media.size()) ? null : media.get(currentIndex);
	}

	private void stopCurrent() {
		Media current = getCurrentMedia();
		currentIndex = -1;
		if (current != null)
			current.stop();
	}

	/**
	 * Moves and sizes the region with its layout, given the layout's new size and offsets.
	 */
	public void resize(int width, int height, int top, int left) {
		double scaleX = (double) width / layoutBounds.width;
		double scaleY = (double) height / layoutBounds.height;
		bounds = new Bounds(top + (int) ((bounds.top - layoutBounds.top) * scaleY), left + (int) ((bounds.left - layoutBounds.left) * scaleX),
				(int) (bounds.width * scaleX), (int) (bounds.height * scaleY));
		layoutBounds = new Bounds(top, left, width, height);

		for (Media widget : media)
			widget.setPositionFrom(bounds);

		Media current = getCurrentMedia();
		if (current != null && current.getView() != null)
			current.applyLayoutParams();
	}

	/**
	 * The region ends with the widget it is showing, in ms from now.
	 */
	public void expireIn(int millis) {
		expiryRequested = true;
		Media current = getCurrentMedia();
		if (current != null)
			current.expireAt(SystemClock.uptimeMillis() + millis);
	}

	/**
	 * Stops the widget on screen, after its transition out unless the whole display is stopping,
	 * and then tells the layout that this region has left.
	 */
	public void stop(boolean displayManagerStopping) {
		Logger.tag(TAG).d("stop: %s", getTag());
		active = false;
		Media current = getCurrentMedia();
		currentIndex = -1;

		if (current != null && !displayManagerStopping && current.hasTransOut()) {
			try {
				AnimatorSet out = current.getOptions().buildAnimation(layout.getBounds(), current.getView(), null, "transOut", "transOutDuration", "transOutDirection");
				out.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						current.stop();
						exited();
					}
				});
				out.start();
				return;
			} catch (Exception e) {
				Logger.tag(TAG).w("stop: %s, no transition out: %s", getTag(), e.getMessage());
			}
		}

		if (current != null)
			current.stop();
		exited();
	}

	/**
	 * Stops every widget, whatever fails.
	 */
	public void forceStop() {
		active = false;
		currentIndex = -1;
		for (Media widget : media) {
			try {
				widget.stop();
			} catch (Exception ignore) {
			}
		}
		exited();
	}

	private void exited() {
		handler.post(layout::notifyRegionExited);
	}

	/**
	 * Releases every widget and takes the region's stub out of the container. UI thread only.
	 */
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		for (Media widget : media)
			widget.dispose();
		media.clear();

		if (stub != null) {
			scene.removeView(stub);
			stub = null;
		}
	}

	public void setMuted(boolean muted) {
		for (Media widget : media)
			widget.getOptions().put("mute", muted ? "1" : "0");
	}

	/**
	 * Ready once a widget can play.
	 */
	public boolean isReady() {
		for (Media widget : media) {
			if (widget.isLoaded())
				return true;
		}
		return false;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * True once played through, or when the widget on screen is the last and ends within millis.
	 */
	public boolean isExpiringWithin(long millis) {
		Media current = getCurrentMedia();
		return finished || (current != null && (currentIndex == media.size() - 1 || expiryRequested) && current.remainingMillis() <= millis);
	}
}
