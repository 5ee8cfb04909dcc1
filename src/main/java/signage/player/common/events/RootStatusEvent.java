package signage.player.common.events;

/**
 * The answer to a RootCheckEvent, shown as the summary of the root check preference.
 */
public class RootStatusEvent {
    public final String message;

    public RootStatusEvent(String message) {
        this.message = message;
    }
}
