package signage.player.common.events;

/**
 * Delete the whole library and collect it again (push message purgeAll).
 */
public class PurgeAllEvent {
}
