package signage.player.common.events;

/**
 * A web hook fired a trigger code; sourceId 0 matches actions of any source.
 */
public class WebHookTriggerActionEvent {
    private final String triggerCode;
    private final int sourceId;

    public WebHookTriggerActionEvent(String triggerCode, int sourceId) {
        this.triggerCode = triggerCode;
        this.sourceId = sourceId;
    }

    public String getTriggerCode() {
        return triggerCode;
    }

    public int getSourceId() {
        return sourceId;
    }
}
