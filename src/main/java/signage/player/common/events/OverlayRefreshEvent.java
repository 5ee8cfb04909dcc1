package signage.player.common.events;

/**
 * Asks the layout controller to bring the overlays back on top.
 */
public class OverlayRefreshEvent {
}
