/*
 * Holds one schedule entry: which layout file to play, its validity window, its role flags
 * (default, overlay, required, ad space) and its share-of-voice target. Static factories build a
 * layout, ad-space or splash item valid from midnight today until midnight tomorrow. Equality and
 * hashing both use a string key built once from the identity fields, so those fields must be set
 * before the key is first read. Played seconds build up through addPlayed until isShareFilled
 * holds, and isGeoMatch keeps its last answer for as long as the location stays the same.
 */
package uk.org.galrivio.player;

import android.content.Context;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;

import app.shared.core.geo.GeoUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

/**
 * A Schedule Item.
 */
public class ScheduleItem {
	public String type = null;
	public int layoutId;
	public int scheduleId;
	public String fileName = null;
	public boolean isRequired;
	public boolean isOverlay;
	public int priority;
	public boolean isDefault;
	public boolean isScheduled;
	public LocalDateTime fromDate;
	public LocalDateTime toDate;
	public ArrayList<String> dependents = null;
	public int sequence = 0;
	public int shareOfVoice = 0;
	public int duration = 0;
	public String groupId = "0";
	public String syncEvent = "";


	// Geo location
	String geoLocation = "";
	boolean isGeoAware;
	private Point lastPoint;
	private boolean geoMatch = true;
	public boolean adSpace = false;

	/**
	 * Filled on the first getCacheKey call and never rebuilt, so later changes to the fields it
	 * contains do not change equals or hashCode.
	 */
	private String cacheKey = null;

	private boolean active = false;
	/**
	 * Only ever grows; nothing here resets it.
	 */
	private int playedSeconds = 0;

	public ScheduleItem() {

	}

	public static ScheduleItem createLayout(int id) {
		ScheduleItem si = new ScheduleItem();
		si.type = "layout";
		si.layoutId = id;
		si.scheduleId = 0;
		si.fileName = id + ".xlf";
		si.isRequired = false;
		si.isOverlay = false;
		si.priority = 0;
		si.isDefault = true;
		si.isScheduled = true;
		si.duration = 10;
		// The window is one day, so these items go out of date after midnight.
		si.fromDate = startOfToday();
		si.toDate = startOfTomorrow();
		si.active = true;

		return si;
	}

	public static ScheduleItem createAdSpace(int duration, int shareOfVoice) {
		ScheduleItem si = new ScheduleItem();
		si.adSpace = true;
		si.type = "layout";
		si.layoutId = -1;
		si.scheduleId = -1;
		si.fileName = "axe";
		si.isRequired = false;
		si.isOverlay = false;
		si.priority = 0;
		si.isDefault = false;
		si.isScheduled = true;
		si.duration = duration;
		si.shareOfVoice = shareOfVoice;
		si.fromDate = startOfToday();
		si.toDate = startOfTomorrow();

		si.isGeoAware =false;
		si.geoLocation = null;
		si.active = true;
		return si;
	}

	private static LocalDateTime startOfToday() {
		return LocalDateTime.now().withTime(0, 0, 0, 0);
	}

	private static LocalDateTime startOfTomorrow() {
		LocalDateTime date = startOfToday();
		return date.plusDays(1);
	}

	public static ScheduleItem createSplash() {
		ScheduleItem si = new ScheduleItem();
		si.type = "splash";
		si.layoutId = 0;
		si.scheduleId = 0;
		si.fileName = "0.xlf";
		si.isRequired = false;
		si.isOverlay = false;
		si.priority = 0;
		si.isDefault = true;
		si.isScheduled = true;
		si.duration = 10;
		si.fromDate = startOfToday();
		si.toDate = startOfTomorrow();
		si.active = true;
		return si;
	}

	public void addPlayed(int duration) {
		this.playedSeconds += duration;
	}

	public boolean isShareFilled() {
		// A shareOfVoice of 0 is filled at once; with 60 and two calls of addPlayed(25), 50 < 60
		// is not yet filled, and a third call gives 75 and fills it.
		return playedSeconds >= shareOfVoice;
	}

	public int getDuration(Context ctx) {
		if (duration > 0)
			return duration;

		// A duration of zero or less means the length is looked up by layout id, with 60 passed as
		// the second argument.
		return FileManager.getInstance(ctx).getIntById(layoutId, 60);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ScheduleItem)) {
			return false;
		}

		ScheduleItem otherItem = (ScheduleItem) obj;

		// Only the cache key is compared, so items that differ in fields outside the key, such as
		// priority or overlay, count as equal.
		return otherItem.getCacheKey().equals(this.getCacheKey());
	}

	@Override
	public int hashCode() {
		return getCacheKey().hashCode();
	}

	public boolean hasGroupId() {
		// A groupId of "0" counts as having no group.
		return !groupId.equals("0");
	}

	public boolean getAdSpace() {
		return adSpace;
	}

	public boolean isNearValidityEdge() {
		LocalDateTime safePast = LocalDateTime.now().minusDays(50);
		LocalDateTime safeFuture = LocalDateTime.now().plusDays(50);
		// A window starting more than 50 days ago or ending more than 50 days ahead counts; the
		// one-day windows from the factories do not.
		return fromDate.isBefore(safePast) || toDate.isAfter(safeFuture);
	}

	boolean isGeoMatch() throws JSONException {
		if (!isGeoAware) {
			return true;
		}

		if (!GeoManager.isLocationKnown()) {
			// The cached result is left alone here, so a later known location still forces a fresh
			// check.
			return false;
		}

		Point currentPoint = new Point(GeoManager.getScheduleLocation().getLatitude(), GeoManager.getScheduleLocation().getLongitude(), GeoManager.getScheduleLocation().getAltitude());

		// The GeoJSON is parsed again only when the location has moved; otherwise the last answer
		// (true before any check) is reused.
		if (lastPoint == null || !lastPoint.equals(currentPoint)) {
			GeoJSONObject geoObj = GeoJSON.parse(geoLocation);

			if (geoObj.getType().equalsIgnoreCase("Feature")) {
				// Geometry that is not a Polygon throws ClassCastException, which does not count
				// as a JSONException.
				geoMatch = GeoUtil.isPointInPolygon(currentPoint, (Polygon) ((Feature) geoObj).getGeometry());
			} else if (geoObj.getType().equalsIgnoreCase("FeatureCollection")) {
				FeatureCollection fc = (FeatureCollection) geoObj;
				List<Feature> features = fc.getFeatures();

				// The first polygon that contains the point ends the loop; an empty collection
				// contains no point.
				geoMatch = false;
				for (Feature f : features) {
					geoMatch = GeoUtil.isPointInPolygon(currentPoint, (Polygon) f.getGeometry());

					if (geoMatch) {
						break;
					}
				}
			} else {
				// Any other GeoJSON type is cast straight to Polygon.
				geoMatch = GeoUtil.isPointInPolygon(currentPoint, (Polygon) geoObj);
			}

			// Set only after a parse succeeds, so a JSONException leaves the next call to try
			// again.
			lastPoint = currentPoint;
		}

		return geoMatch;
	}

	public boolean hasShareOfVoice() {
		return shareOfVoice > 0;
	}

	public boolean getActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCacheKey() {
		if (cacheKey == null) {
			// The int comes first, but the String right after it turns every + into text joining;
			// a splash item gives "0splash0true", then both dates, "0" and "0".
			cacheKey = this.scheduleId + this.type + this.layoutId + this.isDefault + this.fromDate + this.toDate + this.shareOfVoice + this.groupId;
		}

		return cacheKey;
	}
}
