package signage.player.common.events;

/**
 * The data of a widget changed on the CMS (push message dataUpdate).
 */
public class MediaUpdateEvent {
    private final int widgetId;

    public MediaUpdateEvent(int widgetId) {
        this.widgetId = widgetId;
    }

    public int getWidgetId() {
        return widgetId;
    }
}
