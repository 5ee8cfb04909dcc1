package signage.player.common.events;

/**
 * Send the info screen's status text to the CMS (push message screenShot).
 */
public class InfoScreenScrapeEvent {
}
