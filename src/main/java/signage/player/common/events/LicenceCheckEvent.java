package signage.player.common.events;

/**
 * Check the licence now (push message licenceCheck).
 */
public class LicenceCheckEvent {
}
