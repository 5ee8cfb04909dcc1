/*
 * Builds and runs one on-screen layout: constructFromFile reads an XML layout file, or takes one
 * ad in ad-space mode, and scales it to fit the display bounds. It then creates a Region for each
 * region element, plus optional background, drawer and notice regions, and collects their actions.
 * Once constructed, start begins statistics, applies the background colour and starts every
 * region. The regions report back through notifyRegionExpired and notifyRegionExited, which post a
 * LayoutExpiredEvent or tear the layout down. stop and destroy mark progress through the
 * lock-guarded stopping and destroyed flags, and destroy does the actual teardown on the UI
 * thread.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.widget.AbsoluteLayout;

import de.greenrobot.event.EventBus;

import h.a.a.actions.Action;
import ads.geo.Ad;
import signage.player.common.events.LayoutExpiredEvent;
import signage.player.common.events.MediaEvent;
import h.a.a.exceptions.NoAdsAvailableException;
import h.a.a.faults.Logger;
import app.database.LogEntry;
import app.player.media.ImageElement;
import app.player.media.Media;
import app.player.media.MediaOptions;
import app.player.media.ShellCommandWidget;
import app.player.media.TextWidget;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.workaround.NodeFinder;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.LocationRequest;
import uk.org.galrivio.xmds.XmdsClient;

public class Layout {
	/**
	 * Random value in the range 20 to 10019, used only to tell instances with the same layoutId
	 * apart in describe() output.
	 */
	private final int instanceId;
	public final String TAG = "XFA:Layout";
	private final int layoutId;
	private final AbsoluteLayout container;
	private final ScheduleItem layoutInfo;
	/**
	 * Guards the stopping and destroyed flags and the region scan in isPlaying.
	 */
	private final Object lock = new Object();
	private final ArrayList<Action> actions;
	/**
	 * Starts at 1.0 and is replaced by computeScale; region sizes and positions read from the file
	 * are multiplied by it.
	 */
	public double scaleFactor;
	protected boolean statEnabled;
	private boolean constructed = false;
	private boolean stopping = false;


	/**
	 * Optional hidden region built from the first drawer element; attachWidget and
	 * executeShellCommand look widgets up here, so it must be non-null before they are called.
	 */
	private Region drawer;

	private boolean expiryRequested = false;
	private boolean destroyed = false;
	/**
	 * Makes sure LayoutExpiredEvent is posted at most once between two calls to start.
	 */
	private boolean expiredNotified = false;
	private String layoutFile;
	/**
	 * Holds the file's size until computeScale runs, then the scaled size.
	 */
	protected int width = 0;
	protected int height = 0;
	protected int offsetTop = 0;
	protected int offsetLeft = 0;
	/**
	 * Stays -1 when the root has no numeric zindex; it is used as the background image's z-index.
	 */
	protected int layoutZIndex = 0;
	public long lastModified = 0;
	protected String backgroundColour;
	protected String backgroundImage;
	protected Player player;
	public Bounds display;

	protected ArrayList<Region> regions = new ArrayList<>();
	private LocalDateTime statStart;

	public Layout(Player player, Bounds display, ScheduleItem layoutInfo, AbsoluteLayout container) {
		instanceId = new Random().nextInt(10000) + 20;
		scaleFactor = 1.0;
		statEnabled = true;
		actions = new ArrayList<>();
		this.player = player;
		this.display = display;
		this.layoutId = layoutInfo.layoutId;
		this.layoutFile = layoutInfo.fileName;
		this.layoutInfo = layoutInfo;
		this.container = container;
	}

	private void applyBackgroundColour() {
		Logger.tag(TAG).d("setBackgroundColour: %s", describe());

		/* Apply the background colour */
		if (!getLayoutInfo().isOverlay && !backgroundColour.equals("")) {
			int value;
			try {
				if (backgroundColour.length() == 4)
					backgroundColour += "000";
				value = Color.parseColor(backgroundColour);
			} catch (Exception e) {
				ErrorReporter.report(new LogEntry(player.getApplicationContext(), "start", e.getMessage()));
				value = Color.BLACK;
			}
			container.setBackgroundColor(value);
		}
	}

	private void markDestroyed() {
		synchronized (lock) {
			destroyed = true;
		}
	}

	private void computeScale() {
		/* Calculate the scaling */
		double scaleX = (double) display.getWidth() / width;
		double scaleY = (double) display.getHeight() / height;

		scaleFactor = Math.min(scaleX, scaleY);

		// A zero factor, for example from a display width of 0, would collapse everything to zero
		// size, so it falls back to 1.
		scaleFactor = (scaleFactor == 0) ? 1 : scaleFactor;

		// Uses the current width and height, so calling this again from resizeTo scales the
		// already scaled size rather than the file's size.
		width = (int) (width * scaleFactor);
		height = (int) (height * scaleFactor);


		int xOffset = 0;
		int yOffset = 0;
		try {


			xOffset = Math.abs(display.getWidth() - width);
			yOffset = Math.abs(display.getHeight() - height);

			/* If we have space left */
			if (xOffset != 0)
				xOffset /= 2;

			if (yOffset != 0)
				yOffset /= 2;

		} catch (Exception e) {
			xOffset = 0;
		}
		// The offsets centre the scaled layout and include the display's own origin.
		offsetTop = yOffset + display.top;
		offsetLeft = xOffset + display.left;

	}

	private void addLicenceNotice(int last) {
		Region region = new Region(player, container);
		// Full-width band 100 pixels high, placed 100 pixels above the vertical middle, at a
		// z-index one above the highest region so that it draws on top.
		region.init(this, "notice", width, 100, (height / 2) - 100, 0, last + 1);

		MediaOptions options = new MediaOptions();
		options.put("scaleFactor", scaleFactor + "");
		options.put("originalWidth", width + "");
		options.put("originalHeight", height + "");
		options.put("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This Player is not licenced. Please contact your provider for instructions.</div>");

		Media media = new TextWidget();
		media.attach(player, container);
		media.init2(region, "notice", "text", width, 100, (height / 2) - 100, last + 1, 1, 30, false, options);

		region.addWidget(media);
		regions.add(region);
	}

	private void setStopping(boolean val) {
		synchronized (lock) {
			stopping = val;
		}
	}

	private int endStatistics() {
		// Returns the seconds elapsed since beginStatistics and clears statStart, so a second call
		// returns 0 and posts no end event.
		int duration = 0;
		if (statStart != null) {
			Seconds seconds = Seconds.secondsBetween(statStart, LocalDateTime.now());
			duration = seconds.getSeconds();
			statStart = null;
			MediaEvent statEndEvent = new MediaEvent(MediaEvent.TYPE_END, statEnabled);
			statEndEvent.setDetails("L" + describe(), getScheduleId(), getLayoutId());
			EventBus.getDefault().post(statEndEvent);
		}
		return duration;
	}

	private void beginStatistics() {
		// statEnabled travels with the event, so a disabled layout still posts start and end
		// events.
		statStart = LocalDateTime.now();
		MediaEvent statStartEvent = new MediaEvent(MediaEvent.TYPE_START, statEnabled);
		statStartEvent.setDetails("L" + describe(), getScheduleId(), getLayoutId());
		EventBus.getDefault().post(statStartEvent);
	}

	/**
	 * Disables statistics and applies the configured background override, if any.
	 */
	private void applyDisplayOverrides() {
		statEnabled = false;

		// An empty override leaves the background image from the file in place.
		if (!AppSettings.getBackgroundOverride().equals(""))
			backgroundImage = AppSettings.getBackgroundOverride();
	}

	static Layout create(Player player, Bounds display, AbsoluteLayout container) throws Exception {
		// Builds a layout from ScheduleItem.createSplash and constructs it at once; any
		// construction exception reaches the caller.
		Layout layout = new Layout(player, display, ScheduleItem.createSplash(), container);
		layout.constructFromFile();
		return layout;
	}

	private void destroyInternal() {
		Logger.tag(TAG).d("destroy: %s, in main thread.", describe());
		// Each region is destroyed in its own try block, so one failure does not stop the others
		// from being released.
		for (Region region : regions) {
			try {
				region.destroy();
			} catch (Exception e) {
				ErrorReporter.report(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, TAG, "Exception stopping region: " + region.regionId + ". " + e.getMessage()));
			}
		}
		try {
			if (drawer != null) {
				drawer.destroy();
			}
		} catch (Exception e) {
			Logger.tag(TAG).w("destroy: Error clearing drawer, e = %s", e.getMessage());
		}


		setStopping(false);
		regions.clear();
		// After this, regions and player are null; isPlaying checks destroyed before touching
		// regions, and destroyed is set only at the very end of teardown.
		regions = null;
		drawer = null;
		player = null;
		display = null;
		layoutFile = null;
		backgroundColour = null;
		backgroundImage = null;
		markDestroyed();
	}

	/**
	 * Synchronized on the instance, not on lock. The layout is torn down once no region reports
	 * itself active.
	 */
	synchronized void notifyRegionExited() {
		Logger.tag(TAG).d("notifyRegionExited: %s", describe());
		if (!isPlaying()) {
			destroy();
		}
	}

	synchronized Boolean notifyRegionExpired() {
		Logger.tag(TAG).d("notifyRegionExpired: %s", describe());

		boolean isExpiring = true;
		boolean isFinished = true;
		// isFinished needs every region to be finished, and isExpiring needs every region to be
		// due within one second.
		for (Region r : regions) {
			if (!r.isFinished())
				isFinished = false;
			if (!r.isExpiringWithin(1000L))
				isExpiring = false;
		}

		boolean actionFulfilled;
		// For layouts with a group id, the display manager decides whether the action is
		// fulfilled; otherwise it counts as fulfilled.
		if (layoutInfo.hasGroupId()) {
			Logger.tag(TAG).d("notifyRegionExpired: %s, this is an action: %s", describe(), layoutInfo.groupId);
			actionFulfilled = player.displayManager.isLayoutActionFulfilled(layoutInfo);
		} else {
			actionFulfilled = true;
		}

		if (!expiredNotified && actionFulfilled && isFinished && isPlaying() && !isStopping()) {
			expiredNotified = true;
			EventBus.getDefault().post(new LayoutExpiredEvent(this));
		}

		// Overlays never report expiry. Other layouts do so once all regions are finished or all
		// are about to expire, and the action is fulfilled.
		return !layoutInfo.isOverlay && (isFinished || isExpiring) && actionFulfilled;
	}

	void attachWidget(int regionId, int widgetId) {
		// The widget is taken from the drawer and placed in the first region whose id string
		// matches regionId.
		Media widget = drawer.findWidget(widgetId);
		if (widget != null) {

			for (Region region : regions) {
				if (region.regionId.equals(regionId + "")) {
					region.setWidget(widget);

					// Update any actions associated with this widget
					for (Action a : actions) {
						// Interactive actions with a widget source that point at this widget get
						// the region's bounds as their hit area, so touches follow the widget to
						// its new place.
						if (a.interactive && a.source.equals("widget") && a.sourceId == widgetId) {
							a.hitArea = region.getBounds();
						}
					}
					break;
				}
			}
		}
	}


	void updateRegion(int regionId, int widgetId) {
		for (Region region : regions) {
			if (region.regionId.equals(regionId + "")) {
				region.updateMedia(widgetId);
			}
		}
	}

	void postRegion(int regionId) {
		for (Region region : regions) {
			if (region.regionId.equals(regionId + "")) {
				// A Handler made with no arguments is bound to the calling thread's Looper, so
				// this must run on a thread that has one, normally the UI thread.
				Handler handler = new Handler();
				handler.post(region.refreshRunnable);
			}
		}
	}

	void previousMedia(int regionId) {
		for (Region region : regions) {
			if (region.regionId.equals(regionId + "")) {
				// Steps back one item and wraps around: on index 0 with four media items it shows
				// index 3.
				int index = region.getCurrentIndex() - 1;
				if (index < 0) {
					index = region.getMediaCount() - 1;
				}

				region.showMedia(index, 0);
			}
		}
	}

	void selectRegionMedia(int regionId, int mediaId) {
		for (Region region : regions) {
			if (region.regionId.equals(regionId + "")) {
				region.selectMedia(mediaId);
			}
		}
	}

	public void resizeTo(Bounds display) {
		this.display = display;

		computeScale();

		for (Region region : regions) {
			// Every region gets the new scaled size and offsets; the scale itself is worked out
			// again from the current width and height.
			region.resize(width, height, offsetTop, offsetLeft);
		}
	}

	public void addBackground(int zIndex) {
		Region region = new Region(player, container);
		// A single stretched image widget covering the whole scaled layout area at the z-index
		// given.
		region.init(this, "background", width, height, offsetTop, offsetLeft, zIndex);


		MediaOptions options = new MediaOptions();
		options.put("uri", backgroundImage);
		options.put("scaleType", "stretch");

		Media media = new ImageElement();
		media.attach(player, container);
		media.init2(region, "background", "image", width, height, offsetTop, offsetLeft, zIndex, 5, false, options);

		region.addWidget(media);
		regions.add(region);
	}

	public void markExpiring() {
		expiryRequested = true;

		for (Region region : regions) {
			// Each region is told to expire in 10000 ms, and expiryRequested records that this was
			// asked for.
			region.expireIn(10000);
		}
	}

	public void start() {
		// expiredNotified is reset first so this run can post its own LayoutExpiredEvent, and the
		// statistics clock starts before any region starts.
		expiredNotified = false;
		beginStatistics();
		setStopping(false);
		applyBackgroundColour();
		for (Region r : regions)
			r.start();

		// A location request is sent only for layouts that are not overlays and only when the
		// location setting is on.
		if ((AppSettings.isLocationEnabled()) && !getLayoutInfo().isOverlay) {
			ErrorReporter.send(new LocationRequest(player.getApplicationContext(), layoutId));
		}
	}

	public void stop(boolean displayManagerStopping) {
		Logger.tag(TAG).w("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", describe(), displayManagerStopping, isStopping());

		// Both guards make repeated or late calls do nothing; stopping is set before the regions
		// are stopped, so calls made during the loop return early.
		if (isStopping()) {
			Logger.tag(TAG).w("stop: Already stopping for %s", describe());
			return;
		}

		if (isDestroyed()) {
			Logger.tag(TAG).w("stop: Already stopped and destroyed for %s", describe());
			return;
		}

		setStopping(true);

		int duration = endStatistics();
		// The seconds this layout played are stored by FileManager under its layout id.
		FileManager.getInstance(player.getApplicationContext()).putIntById(getLayoutId(), duration);

		for (Region r : regions) {
			try {
				r.stop(displayManagerStopping);
			} catch (Exception e) {
				Logger.tag(TAG).w("Exception stopping region: %s", e.getMessage());
				// A region whose normal stop throws is force-stopped, so the loop still reaches
				// the remaining regions.
				r.forceStop();
			}
		}
	}

	void setRegionsMuted(boolean muted) {
		for (Region r : regions) {
			r.setMuted(muted);
		}
	}

	public Boolean isReady() {
		// Ready only after a successful construction and once every region reports ready; a
		// constructed layout with no regions counts as ready.
		if (!constructed)
			return false;

		// Check all regions
		boolean ready = true;
		for (Region r : regions) {
			if (!r.isReady())
				ready = false;
		}
		return ready;
	}

	void triggerRegionMedia(String key, int mediaId, long timeout) {
		// The global delay from Xibo.getDelay is added to the caller's timeout. The key is
		// compared with regionId directly, and only the first match is used.
		timeout += Xibo.getDelay();
		for (Region region : regions) {
			if (region.regionId.equals(key)) {
				region.showMedia(mediaId, timeout);
				break;
			}
		}
	}


	public void constructFromFile() throws Exception {
		try {

			// Ad-space layouts skip the file: the ad fills the whole display, computeScale is not
			// called, and a missing ad throws NoAdsAvailableException, which the handler below
			// passes on without removing any file.
			if (getLayoutInfo().getAdSpace()) {
				width = display.getWidth();
				height = display.getHeight();
				backgroundColour = "#000000";

				Ad ad = player.displayManager.getAdspaceManager().acquireAd(width, height);

				if (ad == null) {
					Logger.tag(TAG).w("processNode: no ad available");
					throw new NoAdsAvailableException();
				}

				Region region = new Region(player, container);
				region.init(this, "axe", width, height, offsetTop, offsetLeft, 0);

				Media media = Media.create("native", ad.widgetType);
				media.attach(player, container);
				media.addMediaTag(ad.describe());
				media.addPreloadUris(ad.impressionUrls);

				MediaOptions options = new MediaOptions();
				options.put("uri", ad.fileName);

				media.init2(region, "axe", ad.widgetType, width, height, offsetTop, offsetLeft, 0, ad.getDurationSeconds(), false, options);

				region.addWidget(media);
				regions.add(region);
				constructed = true;

				return;
			}


			File layout = FileManager.getFile(player, layoutFile);
			int last = 0;
			lastModified = layout.lastModified();

			FileInputStream inputStream;
			inputStream = FileManager.getInstance(player).openFile(player, layoutFile);


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so external entities are never resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignore) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(inputStream));
			Element root = doc.getDocumentElement();

			// Get the width and height of the root element
			width = Integer.parseInt(root.getAttribute("width"));
			height = Integer.parseInt(root.getAttribute("height"));
			backgroundColour = root.getAttribute("bgcolor");
			backgroundImage = root.getAttribute("background");

			try {
				layoutZIndex = Integer.parseInt(root.getAttribute("zindex"));
			} catch (Exception ignore) {
				layoutZIndex = -1;
			}

			Logger.tag(TAG).d("constructFromFile: %s, size: %s", describe(), display.describe());
			// Must run before regions are built, because region geometry uses scaleFactor and the
			// offsets.
			computeScale();

			/* Check if statistics should be enabled */
			if (root.hasAttribute("enableStat") && root.getAttribute("enableStat").equals("0"))
				statEnabled = false;

			/* Make sure we have a background colour */
			if (backgroundColour.equals(""))
				backgroundColour = "#000000";

			/* Apply overrides/settings if required  */
			if (isDefaultLayout())
				applyDisplayOverrides();

			if (!backgroundImage.equals("")) {
				addBackground(layoutZIndex);
			}

			// Process Actions
			try {
				// Actions that cannot be parsed are only logged, so a bad action never blocks the
				// layout.
				ArrayList<Action> layoutActions = Action.fromNodeList(NodeFinder.findByTag("action", root));
				actions.addAll(layoutActions);
			} catch (Exception e) {
				Logger.tag(TAG).w("constructFromFile: unable to parse layout actions, e = %s", e.getMessage());
			}

			// Parse the drawer
			try {
				// Only the first drawer element is used; it is built with zero size and position,
				// and a failure here is only logged.
				NodeList drawerNodes = doc.getElementsByTagName("drawer");
				if (drawerNodes.getLength() > 0) {
					Node node = drawerNodes.item(0);

					if (node instanceof Element) {
						Element element = (Element) node;

						drawer = new Region(player, container);
						drawer.setDrawer(true);
						drawer.build(this, element.getAttribute("id"), 0, 0, 0, 0, 0, element.getElementsByTagName("media"), element.getElementsByTagName("options"), 0, 0);
						actions.addAll(drawer.getActions());
					}
				}
			} catch (Exception e) {
				Logger.tag(TAG).w("constructFromFile: unable to parse drawer, e = %s", e.getMessage());
			}


			// Get all the regions
			NodeList nodes = doc.getElementsByTagName("region");

			// getElementsByTagName finds region elements at any depth, and a layout without any is
			// treated as a failed construction.
			if (nodes.getLength() == 0)
				throw new Exception("Unable to create Layout without any Regions");

			for (int i = 0; i < nodes.getLength(); i++) {
				// With a limit of 3, the loop stops when i is 3, so a fourth region and all after
				// it are left out.
				if (AppSettings.isRegionLimited() && ((i + 1) > AppSettings.getMaxRegions())) {
					Logger.tag(TAG).i("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", getLayoutId(), (i + 1), AppSettings.getMaxRegions());
					break;
				}

				Node node = nodes.item(i);
				if (!(node instanceof Element))
					continue;

				Element element = (Element) node;

				// The region's size and place are scaled, while originalWidth and originalHeight
				// keep the file's size for the region.
				int regionWidth = (int) Math.floor(Double.parseDouble(element.getAttribute("width")) * scaleFactor);
				// For example, a width of 640 at factor 1.5 becomes 960, while originalWidth stays
				// 640. A width of 5 at factor 0.1 floors to 0 and is raised to 10 below.
				int regionHeight = (int) Math.floor(Double.parseDouble(element.getAttribute("height")) * scaleFactor);
				int top = (int) Math.floor(Double.parseDouble(element.getAttribute("top")) * scaleFactor);
				int left = (int) Math.floor(Double.parseDouble(element.getAttribute("left")) * scaleFactor);
				int originalWidth = (int) Math.floor(Double.parseDouble(element.getAttribute("width")));
				int originalHeight = (int) Math.floor(Double.parseDouble(element.getAttribute("height")));


				// Min width/height
				if (regionWidth == 0) {
					originalWidth = 10;
					regionWidth = 10;
				}
				if (regionHeight == 0) {
					originalHeight = 10;
					regionHeight = 10;
				}

				int zIndex;
				try {
					zIndex = Integer.parseInt(element.getAttribute("zindex"));
				} catch (Exception ignore) {
					// A missing or non-numeric zindex follows the highest seen so far. Attributes
					// 2, none and 5 give z-indexes 2, 3 and 5, and last ends at 5.
					zIndex = last + 1;
				}

				last = Math.max(zIndex, last);
				Region region = new Region(player, container);
				region.build(this, element.getAttribute("id"), regionWidth, regionHeight, top + offsetTop, left + offsetLeft, zIndex, element.getElementsByTagName("media"), element.getElementsByTagName("options"), originalWidth, originalHeight);

				try {
					// Extend the parent actions with the region actions
					actions.addAll(Action.fromNodeListWithBounds(NodeFinder.findByTag("action", element), top + offsetTop, left + offsetLeft, regionWidth, regionHeight, false));
					actions.addAll(region.getActions());
				} catch (Exception ex) {
					Logger.tag(TAG).w("constructFromFile: unable to parse actions from region, e: %s", ex.getMessage());
				}

				regions.add(region);
			}


			// Licence information
			if (isDefaultLayout() && XmdsClient.getMode(player) == 3) {
				addLicenceNotice(last);
			}


			// Order actions by source level and regions by z-index, then number the regions

			Collections.sort(actions, (a, b) -> Integer.compare(a.getSourceLevel(), b.getSourceLevel()));
			Collections.sort(regions, (a, b) -> Integer.compare(a.getZIndex(), b.getZIndex()));
			int index = 0;

			for (Region r : regions) {
				r.setIndex(index);
				index++;
			}

			constructed = true;
		} catch (NoAdsAvailableException e) {
			constructed = false;
			throw e;
		} catch (Exception e) {
			ErrorReporter.report(new LogEntry(player.getApplicationContext(), TAG, "Construct Layout " + describe() + ". E = " + e.getMessage()));
			// Any failure other than a missing ad deletes the layout file and replaces the
			// exception with a generic one.
			FileManager.getInstance(player).removeFile(layoutFile);
			constructed = false;

			throw new Exception("Unable to create layout");
		}
	}

	void destroy() {
		Logger.tag(TAG).w("destroy: %s", describe());
		Activity activity = player;
		// Without a player there is nothing to post to, so the flags are set straight away;
		// otherwise teardown runs on the UI thread, at once if already on it.
		if (activity == null) {
			Logger.tag(TAG).d("destroy: %s, player null.", describe());
			setStopping(false);
			markDestroyed();
			return;
		}

		activity.runOnUiThread(this::destroyInternal);
	}

	void executeShellCommand(int widgetId) {
		Media media = drawer.findWidget(widgetId);
		// Only widgets of type "shellcommand" are cast and run; anything else, including an id not
		// in the drawer, is just logged.
		if (media != null && media.getType().equals("shellcommand")) {
			((ShellCommandWidget) media).execute();
		} else {
			Logger.tag(TAG).w("executeWidget: not a shell command, widgetId: %s", widgetId);
		}
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public Bounds getBounds() {
		// Returns the scaled layout rectangle at its centred screen position.
		return new Bounds(offsetTop, offsetLeft, width, height);
	}

	public ScheduleItem getLayoutInfo() {
		return layoutInfo;
	}

	int findRegionId(int regionName) {
		// Looks for the region whose name equals the number as text and returns its id as an int;
		// returns -1 if there is no match or the id is not numeric.
		int result = -1;

		try {
			for (Region region : regions) {
				if (region.getRegionName().equals(regionName + "")) {
					result = Integer.parseInt(region.regionId);
					break;
				}
			}
		} catch (Exception ignore) {
		}

		return result;
	}

	public int getScheduleId() {
		return layoutInfo.scheduleId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	boolean isDestroyed() {
		synchronized (lock) {
			return destroyed;
		}
	}

	public boolean isExpiryRequested() {
		return expiryRequested;
	}

	public boolean isPlaying() {
		synchronized (lock) {
			// A destroyed layout never counts as playing; otherwise it plays while at least one
			// region is active.
			if (destroyed)
				return false;

			// Playing while at least one region is active
			boolean playing = false;
			for (Region r : regions) {
				if (r.isActive())
					playing = true;
			}

			return playing;
		}
	}

	public boolean isDefaultLayout() {
		// The default layout is recognised only by its file name; it gets display overrides and
		// may get the licence notice.
		return layoutFile.equals("0.xlf");
	}

	public boolean isStopping() {
		synchronized (lock) {
			return stopping;
		}
	}

	boolean hasRegion(String regionName) {
		for (Region r : regions) {
			if (r.getRegionName().equals(regionName))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "Layout: " + layoutId;
	}

	boolean isRegionAt(String regionName, float x, float y) {

		for (Region r : regions) {
			// True only if a region with this exact name has bounds that contain the point.
			if (r.getBounds().contains(x, y) && r.getRegionName().equals(regionName))
				return true;

		}

		return false;
	}

	String describe() {
		return "instanceId: " + instanceId + ", layoutId: " + getLayoutId();
	}

}
