package signage.player.common.events;

/**
 * Asks the display to stop its layout.
 */
public class LayoutStopEvent {
}
