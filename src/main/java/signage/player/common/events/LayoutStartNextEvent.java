package signage.player.common.events;

/**
 * Asks DisplayManager to start the next layout, now or, when yielding, at an uptime.
 */
public class LayoutStartNextEvent {
    private final boolean yielding;
    private final long yieldTime;

    public LayoutStartNextEvent() {
        this(false, 0);
    }

    public LayoutStartNextEvent(boolean yielding, long yieldTime) {
        this.yielding = yielding;
        this.yieldTime = yieldTime;
    }

    public boolean isYielding() {
        return yielding;
    }

    public long getYieldTime() {
        return yieldTime;
    }
}
