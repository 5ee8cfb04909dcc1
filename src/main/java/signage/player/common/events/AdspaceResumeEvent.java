package signage.player.common.events;

/**
 * Posted by AdspaceExchangeReceiver when it is time to prefetch the ad exchange's media again.
 */
public class AdspaceResumeEvent {
}
