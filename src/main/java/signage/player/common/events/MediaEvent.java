package signage.player.common.events;

import java.util.ArrayList;

/**
 * A layout (Layout) or a widget (Media) started or ended playing. MediaManager pairs a start with
 * its end by key and writes the pair as one stat row when stats are enabled.
 */
public class MediaEvent {
    public static final int TYPE_START = 1;
    public static final int TYPE_END = 2;

    private final int type;
    private final boolean statEnabled;
    private String key;
    private int scheduleId;
    private int layoutId;
    private String mediaId;
    private final ArrayList<String> tags = new ArrayList<>();

    public MediaEvent(int type, boolean statEnabled) {
        this.type = type;
        this.statEnabled = statEnabled;
    }

    /**
     * A layout play.
     */
    public void setDetails(String key, int scheduleId, int layoutId) {
        this.key = key;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
    }

    /**
     * A widget play.
     */
    public void setDetails(String key, int layoutId, int scheduleId, String mediaId) {
        setDetails(key, scheduleId, layoutId);
        this.mediaId = mediaId;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public int getType() {
        return type;
    }

    public boolean isStatEnabled() {
        return statEnabled;
    }

    public String getKey() {
        return key;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Null for a layout play.
     */
    public String getMediaId() {
        return mediaId;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
}
