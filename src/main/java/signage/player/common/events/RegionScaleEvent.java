package signage.player.common.events;

/**
 * Shrinks the layout area to a percentage of the screen, placed at an alignment such as
 * "top-left" or "bottom-right".
 */
public class RegionScaleEvent {
    private final int scale;
    private final String alignment;

    public RegionScaleEvent(int scale, String alignment) {
        this.scale = scale;
        this.alignment = alignment;
    }

    public int getScale() {
        return scale;
    }

    public String getAlignment() {
        return alignment;
    }
}
