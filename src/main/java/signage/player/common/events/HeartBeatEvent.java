package signage.player.common.events;

/**
 * The heart-beat alarm fired; interval is the heart-beat interval in milliseconds.
 */
public class HeartBeatEvent {
    public final int interval;

    public HeartBeatEvent(int interval) {
        this.interval = interval;
    }
}
