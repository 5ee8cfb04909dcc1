package signage.player.common.events;

/**
 * Send the last known location to the CMS.
 */
public class WebStatusEvent {
}
