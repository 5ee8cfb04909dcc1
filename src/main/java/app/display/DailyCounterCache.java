/*
 * Keeps integer counts keyed by layout id, along with a map and a list of CachedLayout entries and
 * a reset time set when the object is built. getCount may clear every count, depending on
 * resetTime, before it reads one, and it yields 0 when nothing usable is stored.
 */
package app.display;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

import tasks.CachedLayout;

public final class DailyCounterCache {

    public static final Object LOCK = new Object();
    public final HashMap<String, CachedLayout> namedCache = new HashMap<>();
    public final ArrayList<CachedLayout> entries = new ArrayList<>();
    public final Context context;
    public final HashMap<Integer, Integer> counts;
    public LocalDateTime resetTime;

    public DailyCounterCache(Context context) {
        this.context = context;
        this.counts = new HashMap<>();
        this.resetTime = new LocalDateTime();
    }

    public final int getCount(int layoutId) {
        LocalDateTime now = new LocalDateTime();
        // All counts are dropped when resetTime is before now.F(). resetTime is not changed here.
        if (resetTime.isBefore(now.F()))
            this.counts.clear();
        if (this.counts.containsKey(layoutId)) {
            try {
                // Unboxing a null value stored under the key throws NullPointerException, which
                // the catch turns into 0.
                return this.counts.get(layoutId);
            } catch (NullPointerException npe) {
                return 0;
            }
        }
        else
            return 0;
    }

}
