package ads.geo;

import android.content.Context;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;

import java.util.ArrayList;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.json.JSONException;

import h.a.a.faults.Logger;
import app.shared.core.geo.GeoUtil;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.GeoManager;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * An ad together with its media and geo-filter settings.
 */
public class Ad {

    public String identifier;
    public String adId;
    public String creativeId;
    public String label;
    public String validType;
    public String validDuration;
    public String mediaType;
    public String fileName;
    public String url;
    public ArrayList<String> impressionUrls = new ArrayList<>();
    public ArrayList<String> errorUrls = new ArrayList<>();
    public String widgetType;
    public int width;
    public int height;
    public String durationText;
    public boolean wrapped;
    public int wrapperLevel = 0;
    /** true if this ad is geo filtered, false otherwise. */
    public boolean geoEnabled = false;
    /** The GeoJson polygon that is filtered. */
    public String geoJson = "";

    /** The last Point location used to filter geo. */
    private Point lastPoint;
    /** The last state of the GeoJson filter for the lastPoint. */
    private boolean insideGeo = true;

    /**
     * Fetch adspace media to local storage if it's not already present.
     */
    public void download(Context context, boolean force) {
        // With force set, the file is fetched again even when a valid copy exists.
        if(force || !FileManager.getInstance(context).isFileValid(context, this.fileName)) {
            ErrorReporter.submit(new AdspaceFetcher(context, url, fileName));
        }
    }

    /**
     * Get the aspect ratio
     */
    public double getAspectRatio() {
        // Double division, e.g. 1920x1080 gives 1.777…; a height of zero gives Infinity or NaN
        // instead of throwing.
        return width/(double)height;
    }

    public int getDurationSeconds() {
        // Throws if durationText does not match the built format.
        LocalTime duration = LocalTime.parse(durationText, new DateTimeFormatterBuilder()
                .appendHourOfDay(1)
                .appendLiteral(":")
                .appendMinuteOfHour(1)
                .appendLiteral(":")
                .appendSecondOfMinute(1)
                .appendLiteral(".")
                .appendMillisOfSecond(1)
                .toFormatter()
        );
        return new Duration(LocalTime.MIDNIGHT.getMillisOfDay(), duration.getMillisOfDay()).toStandardSeconds().getSeconds();
    }

    /** Create a short description that can be used in logging. */
    public String describe() {
        return "id: " + identifier + ",adId:" + adId + ",creativeId:" + creativeId;
    }

    /** Test if this ad is active based on its geo-settings. */
    boolean isGeoActive() {

        // Without geo filtering the ad is always active, whatever the location.
        if(!geoEnabled) {
            // geo filtering is not enabled for this ad. Return true;
            return true;
        }

        // Get current location
        if(!GeoManager.isLocationKnown()) {
            // Location is not known return false. don't show the ad if location is not known.
            return false;
        }

        Point point = new Point(
                GeoManager.getScheduleLocation().getLatitude(),
                GeoManager.getScheduleLocation().getLongitude(),
                GeoManager.getScheduleLocation().getAltitude());

        // The polygon test is cached per location: GeoJSON is parsed again only when the point
        // differs from the last one checked.
        if (lastPoint != null && lastPoint.equals(point)) {
            // No change in point, return last check
            return insideGeo;
        } else {
            // New point
            try {
                GeoJSONObject geoJsonObject = GeoJSON.parse(geoJson);
                if(geoJsonObject.getType().equalsIgnoreCase("Feature")) {
                    // The geometry must be a Polygon; any other type throws ClassCastException,
                    // which is not caught here.
                    insideGeo = GeoUtil.isPointInPolygon(point, (Polygon) (((Feature) geoJsonObject).getGeometry()));
                } else if(geoJsonObject.getType().equalsIgnoreCase("FeatureCollection")) {
                    FeatureCollection collection = ((FeatureCollection)geoJsonObject);
                    // A collection with no features contains no point
                    insideGeo = false;
                    // Stop at the first feature that contains the point
                    for (Feature feature : collection.getFeatures()) {
                        // The assignment in the condition keeps the result of the last feature
                        // tested, so insideGeo is false when no feature contains the point.
                        if (insideGeo = GeoUtil.isPointInPolygon(point, (Polygon) feature.getGeometry())) {
                            break;
                        }
                    }
                } else {
                    insideGeo = GeoUtil.isPointInPolygon(point, (Polygon) geoJsonObject);
                }
                // Set only after a successful parse, so a JSONException leaves the cache untouched
                // and the next call parses again.
                lastPoint = point;
            } catch (JSONException e) {
                Logger.tag("Ad").log("isGeoActive: e = %s", e.getMessage());
                // Invalid GeoJSON hides the ad rather than showing it everywhere.
                return false;
            }
            return insideGeo;
        }
    }

    @Override
    public String toString() {
        return adId;
    }
}
