package signage.player.common.events;

/**
 * A region has moved from one widget to another.
 */
public class RegionMediaSwitchedEvent {
}
