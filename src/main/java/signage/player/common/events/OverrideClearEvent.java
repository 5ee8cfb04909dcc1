package signage.player.common.events;

/**
 * Drop every layout override and go back to the schedule (push message revertToSchedule).
 */
public class OverrideClearEvent {
}
