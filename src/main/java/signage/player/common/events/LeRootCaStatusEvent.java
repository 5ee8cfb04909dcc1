package signage.player.common.events;

/**
 * The answer to a LeRootCaCheckEvent, shown as the summary of the certificate check preference.
 */
public class LeRootCaStatusEvent {
    public final String message;

    public LeRootCaStatusEvent(String message) {
        this.message = message;
    }
}
