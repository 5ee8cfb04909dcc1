package uk.org.galrivio.player;

import ads.geo.AdspaceExchangeManager;

/**
 * INTERIM, until issue 8 brings src/main/java/uk/org/galrivio/player/DisplayManager.java into the
 * build (see Player in this folder): only the two members Layout calls, which need the override
 * queue and the ad exchange that DisplayManager keeps, so here they refuse.
 */
public class DisplayManager {
    public boolean isLayoutActionFulfilled(ScheduleItem item) {
        throw new UnsupportedOperationException("DisplayManager is not in the build yet");
    }

    public AdspaceExchangeManager getAdspaceManager() throws Exception {
        throw new UnsupportedOperationException("DisplayManager is not in the build yet");
    }
}
