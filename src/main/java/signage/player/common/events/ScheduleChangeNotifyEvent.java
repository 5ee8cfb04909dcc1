package signage.player.common.events;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

/**
 * Posted by ScheduleManager when the rotation or the overlays changed: the new rotation, the
 * overlays, every item of the schedule and whether a global dependant is missing.
 */
public class ScheduleChangeNotifyEvent {
    public final ArrayList<ScheduleItem> items;
    public final ArrayList<ScheduleItem> overlays;
    public final ArrayList<ScheduleItem> scheduledLayouts;
    public final boolean interrupted;

    public ScheduleChangeNotifyEvent(ArrayList<ScheduleItem> items, ArrayList<ScheduleItem> overlays, ArrayList<ScheduleItem> scheduledLayouts, boolean interrupted) {
        this.items = items;
        this.overlays = overlays;
        this.scheduledLayouts = scheduledLayouts;
        this.interrupted = interrupted;
    }
}
