package signage.player.common.events;

import org.joda.time.LocalDateTime;

/**
 * Posted by ScheduleManager with the time of the next schedule check.
 */
public class NextScheduleCheckEvent {
    private final LocalDateTime time;

    public NextScheduleCheckEvent(LocalDateTime time) {
        this.time = time;
    }

    public LocalDateTime getTime() {
        return time;
    }
}
