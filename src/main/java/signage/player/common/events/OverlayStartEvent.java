/*
 * Carries the overlay layout to start in one final field, set once at construction.
 */
package signage.player.common.events;

import uk.org.galrivio.player.Layout;

/**
 * Starts an overlay layout.
 */
public class OverlayStartEvent {
    public final Layout layout;

    public OverlayStartEvent(Layout layout) {
        this.layout = layout;
    }
}
