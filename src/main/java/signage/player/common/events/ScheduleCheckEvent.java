package signage.player.common.events;

/**
 * Asks the display to assess its schedule; a forced check runs even while one is running.
 */
public class ScheduleCheckEvent {
    private final boolean force;

    public ScheduleCheckEvent() {
        this(false);
    }

    public ScheduleCheckEvent(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }
}
