package signage.player.common.events;

/**
 * Lets the scheduled layouts be assessed before the queued overrides again.
 */
public class OverrideReleaseEvent {
}
