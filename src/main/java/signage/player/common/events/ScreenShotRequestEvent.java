package signage.player.common.events;

/**
 * Asks the display to take a screenshot now (screenshot alarm, push message screenShot).
 */
public class ScreenShotRequestEvent {
}
