package signage.player.common.events;

/**
 * Asks DisplayManager to match its overlays to the schedule.
 */
public class OverlayManageEvent {
}
