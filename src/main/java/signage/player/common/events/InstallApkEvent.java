package signage.player.common.events;

/**
 * Install the APK at this location.
 */
public class InstallApkEvent {
    private final String location;

    public InstallApkEvent(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
