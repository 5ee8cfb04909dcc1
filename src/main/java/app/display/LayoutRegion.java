/*
 * Describes one scheduled layout or splash page: its id, file, time window, timeout, priority,
 * geo-fence settings and child regions. Factory methods fill in page defaults. getTimeout falls
 * back to durations held in ContentRepository, and isInGeoFence checks the static location kept by
 * ClientNotification. Identity comes from a string key built from several fields and cached on
 * first use, which makes it the value that equals and hashCode compare.
 */
package app.display;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import app.geo.GeoFence;

/**
 * equals and hashCode use getKey() values, so regions with the same key are equal whatever their
 * other fields.
 */
public final class LayoutRegion {
    public int layoutId;
    public int version;
    public int priority;
    public int refCount;
    public int index;
    public String type;
    public String fileName;
    public int count;
    public int sequence;
    public boolean isSaved;
    public boolean isActive;
    /**
     * Holds the value of getKey() once it has been computed. Later changes to the key's fields
     * don't alter the key, equals or hashCode.
     */
    public String cachedKey;
    public LocalDateTime startTime;
    public LocalDateTime endTime;
    public boolean useSuffix;
    public int timeoutSeconds;
    public ArrayList<String> items;
    public String tag;
    public String label;

    public boolean isDirty;
    public boolean loaded;
    public boolean pending;
    public boolean geoAware;
    public boolean cacheable;
    public boolean visible;

    public String geoKey;
    public Point lastPoint;
    public boolean inFence;

    public int depth;
    public ArrayList<LayoutRegion> children;

    /**
     * A bare region has zero timeout and count, tag "0", an empty geoKey, inFence true and no
     * children. Its type, fileName and items stay null until set.
     */
    public LayoutRegion() {
        this.cachedKey = null;
        this.type = null;
        this.fileName = null;
        this.items = null;
        this.sequence = 0;
        this.count = 0;
        this.timeoutSeconds = 0;
        this.tag = "0";
        this.loaded = false;
        this.geoKey = "";
        this.inFence = true;
        this.visible = false;
        this.pending = false;
        this.label = "";
        this.depth = 0;
        this.children = new ArrayList<>();
        this.index = 0;
        this.cacheable = false;
        this.refCount = 0;
    }

    /**
     * Builds an active, cacheable layout page with a 10-second timeout whose file name is the id
     * plus ".xlf", so id 12 gives "12.xlf".
     */
    public static LayoutRegion newLayoutPage(int id) {
        LayoutRegion page = new LayoutRegion();
        page.type = "layout";
        page.layoutId = id;
        page.version = 0;
        page.fileName = id + ".xlf";
        page.isSaved = false;
        page.useSuffix = false;
        page.priority = 0;
        page.isActive = true;
        page.isDirty = true;
        page.timeoutSeconds = 10;
        page.startTime = new LocalDateTime().H(0, 0);
        // The end time lies one day after the start time, computed the same way.
        page.endTime = new LocalDateTime().H(0, 0).plusDays(1);
        page.cacheable = true;
        return page;
    }

    /**
     * Gives the same defaults as newLayoutPage, but with fixed id 0, file "0.xlf" and type
     * "splash".
     */
    public static LayoutRegion newSplashPage() {
        LayoutRegion page = new LayoutRegion();
        page.type = "splash";
        page.layoutId = 0;
        page.version = 0;
        page.fileName = "0.xlf";
        page.isSaved = false;
        page.useSuffix = false;
        page.priority = 0;
        page.isActive = true;
        page.isDirty = true;
        page.timeoutSeconds = 10;
        page.startTime = new LocalDateTime().H(0, 0);
        page.endTime = new LocalDateTime().H(0, 0).plusDays(1);
        page.cacheable = true;
        return page;
    }

    public final int getTimeout(Context context) {
        // Only a zero or negative timeout triggers the lookup, so pages from the factories keep
        // their 10 seconds. The result is stored, so the lookup runs once per region.
        if (timeoutSeconds <= 0) {
            int timeout = 60;
            ContentRepository repo = ContentRepository.getInstance(context);
            int i = this.layoutId;
            repo.getClass();
            try {
                if (repo.layoutDurations.containsKey(i)) {
                    timeout = repo.layoutDurations.get(i).intValue();
                }
            } catch (NullPointerException ignored) {
            }
            this.timeoutSeconds = timeout;
        }
        return timeoutSeconds;
    }

    /**
     * Regions that aren't geo-aware always pass. Geo-aware ones fail while no location is
     * available.
     */
    public final boolean isInGeoFence() {
        if (!geoAware) return true;
        if (!ClientNotification.locationAvailable) return false;
        Point point = new Point(ClientNotification.currentLocation.getLatitude(), ClientNotification.currentLocation.getLongitude(), ClientNotification.currentLocation.getAltitude());
        // The fence test reruns only when the current location differs from the last point
        // checked; otherwise the stored result is returned.
        if (lastPoint == null || !lastPoint.equals(point)) {
            inFence = GeoFence.contains(point, geoKey);
            lastPoint = point;
        }
        return inFence;
    }

    public final boolean hasCount() {
        return count > 0;
    }

    public final boolean isCached() {
        return cacheable;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LayoutRegion)) {
            return false;
        }
        LayoutRegion layoutPage = (LayoutRegion) obj;
        return layoutPage.getKey().equals(getKey());
    }

    @Override
    public final int hashCode() {
        return getKey().hashCode();
    }

    public final String getKey() {
        if (cachedKey == null) {
            // Example: version 0, type "layout", layoutId 12, active, count 0 and tag "0" give
            // "0layout12true" + start + end + "0_0". useSuffix appends "_" plus the sequence.
            cachedKey = version + type + layoutId + isActive + startTime + endTime + count + "_" + tag;
            if (useSuffix) {
                cachedKey += "_" + sequence;
            }
        }
        return cachedKey;
    }
}
