/*
 * Holds one engagement of a stat as a tag, a duration and a count. createWithLocation appends the
 * location to the tag, so tag "door" at latitude 51.5, longitude -0.1 becomes "door:51.5,-0.1".
 */
package app.database;

import android.location.Location;

public class Engagement {
    public String tag;
    public int duration;
    public int count;

    public static Engagement createWithLocation(Location location, String tag, int duration, int count) {
        Engagement e = new Engagement();
        e.tag = tag + ":" + formatLocation(location);
        e.duration = duration;
        e.count = count;

        return e;
    }

    public static Engagement create(String tag, int duration, int count) {
        Engagement e = new Engagement();
        e.tag = tag;
        e.duration = duration;
        e.count = count;

        return e;
    }

    public static String formatLocation(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }
}
