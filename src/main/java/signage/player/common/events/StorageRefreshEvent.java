package signage.player.common.events;

/**
 * The storage location changed: check the storage and the library in it again.
 */
public class StorageRefreshEvent {
}
