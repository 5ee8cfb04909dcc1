package signage.player.common.events;

/**
 * A screenshot has been saved to a file.
 */
public class ScreenShotSavedEvent {
    private final String path;

    public ScreenShotSavedEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
