package signage.player.common.events;

/**
 * A web hook asks to extend, set or expire the duration of a named region (seconds).
 */
public class WebHookDurationActionEvent {
    private final String regionName;
    private final String action;
    private final int duration;

    public WebHookDurationActionEvent(String regionName, String action, int duration) {
        this.regionName = regionName;
        this.action = action;
        this.duration = duration;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getAction() {
        return action;
    }

    public int getDuration() {
        return duration;
    }
}
