package signage.player.common.events;

import java.util.UUID;

import org.joda.time.LocalDateTime;

/**
 * A layout asked for outside the schedule (posted to DisplayManager, which queues it and hands the
 * queue to ScheduleManager). It lasts duration seconds from date; with a duration of 0 it lasts
 * until the layout has played once.
 */
public class OverrideAction {
    public String mode;
    public boolean immediate;
    public int layoutId;
    public int duration;
    public String groupId = UUID.randomUUID().toString();
    public int count = 0;
    public boolean excluded = false;
    public LocalDateTime date = LocalDateTime.now();

    public OverrideAction(String mode, int layoutId, int duration, boolean immediate) {
        this.mode = mode;
        this.layoutId = layoutId;
        this.duration = duration;
        this.immediate = immediate;
    }

    public boolean isExpired() {
        return duration > 0 && date.plusSeconds(duration).isBefore(LocalDateTime.now());
    }

    public boolean isFulfilled() {
        return duration > 0 ? isExpired() : count > 0;
    }
}
