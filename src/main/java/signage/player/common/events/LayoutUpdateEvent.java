package signage.player.common.events;

/**
 * A layout file has changed in the library.
 */
public class LayoutUpdateEvent {
    private final int layoutId;

    public LayoutUpdateEvent(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
