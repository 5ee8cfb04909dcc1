package signage.player.common.events;

/**
 * Posted by AdspaceExchangeManager when an ad has been taken from its queue.
 */
public class AdspaceStopEvent {
}
