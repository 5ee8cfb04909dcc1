package signage.player.common.events;

/**
 * The screenshot interval setting changed: schedule or cancel the screenshot alarm.
 */
public class ScreenShotToggleEvent {
}
