package signage.player.common.events;

/**
 * Run a collection from the CMS now (push message collectNow).
 */
public class XmdsRestartEvent {
}
