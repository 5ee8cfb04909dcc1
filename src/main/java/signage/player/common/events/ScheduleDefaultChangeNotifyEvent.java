package signage.player.common.events;

import uk.org.galrivio.player.ScheduleItem;

/**
 * Posted by ScheduleManager with the schedule's default item.
 */
public class ScheduleDefaultChangeNotifyEvent {
    public final ScheduleItem item;

    public ScheduleDefaultChangeNotifyEvent(ScheduleItem item) {
        this.item = item;
    }
}
