package signage.player.common.events;

/**
 * Posted by LayoutController when a layout has started, so that the next one is built off screen.
 */
public class PrepareNextLayoutEvent {
}
