package signage.player.common.events;

import uk.org.galrivio.player.Layout;

/**
 * Every region of a layout has played through. An overlay's expiry is ignored by the display;
 * an override (an item with an action group) is removed from the override queue.
 */
public class LayoutExpiredEvent {
    private final Layout layout;

    public LayoutExpiredEvent(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    public int getLayoutId() {
        return layout.getLayoutId();
    }

    public String getGroupId() {
        return layout.getLayoutInfo().groupId;
    }

    public boolean isOverride() {
        return layout.getLayoutInfo().hasGroupId();
    }

    public boolean isIgnored() {
        return layout.getLayoutInfo().isOverlay;
    }
}
