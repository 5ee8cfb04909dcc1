package signage.player.common.events;

/**
 * Moves the library's files from one folder to another.
 */
public class MoveLibraryEvent {
    public final String sourcePath;
    public final String targetPath;

    public MoveLibraryEvent(String sourcePath, String targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }
}
