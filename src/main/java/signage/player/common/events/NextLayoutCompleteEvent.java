package signage.player.common.events;

/**
 * Posted by DisplayManager once it has started the next layout.
 */
public class NextLayoutCompleteEvent {
}
