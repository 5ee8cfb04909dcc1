package signage.player.common.events;

/**
 * Asks whether root (su) is available; the settings screen answers with a RootStatusEvent.
 */
public class RootCheckEvent {
}
