/*
 * An immutable event holding the end time a widget asks for its layout, with the layout id and the
 * region's id and name to show where the request came from.
 */
package signage.player.common.events;

/**
 * A widget sets when its layout ends; time is on the SystemClock.uptimeMillis() clock.
 */
public class ScheduleDurationEvent {
    /**
     * A point in time on that clock, not a length of time.
     */
    private final long time;
    private final int layoutId;
    private final String regionId;
    private final String regionName;

    public ScheduleDurationEvent(long time, int layoutId, String regionId, String regionName) {
        this.time = time;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.regionName = regionName;
    }

    public long getTime() {
        return time;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }
}
