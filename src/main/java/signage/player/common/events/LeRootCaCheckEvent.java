package signage.player.common.events;

/**
 * Asks the settings screen to check for (and install) the Let's Encrypt root certificate.
 */
public class LeRootCaCheckEvent {
}
