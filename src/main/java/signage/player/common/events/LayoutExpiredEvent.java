package signage.player.common.events;

import uk.org.galrivio.player.Layout;
import uk.org.galrivio.player.ScheduleItem;

/**
 * Every region of a layout has played through. An overlay's expiry is ignored by the display;
 * an override (an item with an action group) is removed from the override queue.
 */
public class LayoutExpiredEvent {
    private final Layout layout;
    private final int layoutId;
    private final String groupId;
    private final boolean override;
    private final boolean ignored;

    public LayoutExpiredEvent(Layout layout) {
        ScheduleItem item = layout.getLayoutInfo();
        this.layout = layout;
        this.layoutId = layout.getLayoutId();
        this.groupId = item.groupId;
        this.override = item.hasGroupId();
        this.ignored = item.isOverlay;
    }

    public Layout getLayout() {
        return layout;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isOverride() {
        return override;
    }

    public boolean isIgnored() {
        return ignored;
    }
}
