package signage.player.common.events;

import uk.org.galrivio.player.Layout;

/**
 * Stops and destroys an overlay layout.
 */
public class OverlayEndEvent {
    public final Layout layout;

    public OverlayEndEvent(Layout layout) {
        this.layout = layout;
    }
}
