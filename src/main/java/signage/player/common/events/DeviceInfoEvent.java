package signage.player.common.events;

/**
 * Purge the stored stats and logs (push message clearStatsAndLogs).
 */
public class DeviceInfoEvent {
}
