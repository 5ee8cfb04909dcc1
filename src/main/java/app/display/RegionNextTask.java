/*
 * A Runnable that moves a region to its next media item by marking the current MediaWidget as
 * finishing and posting its finishRunnable to the player's UI thread.
 */
package app.display;

import app.log.Logger;
import app.widget.MediaWidget;

public final class RegionNextTask implements Runnable {
    public final Region region;

    @Override
    public final void run() {
        Region region = this.region;
        region.getClass();
        try {
            Logger.tag("XFA:Region").debug("regionNext: %s", region.getName());
            MediaWidget media = region.getCurrentMedia();

            // The finishing check makes repeated calls post the finish runnable at most once per
            // widget.
            if (!media.isFinishing()) {
                media.finishing = true;
                media.player.runOnUiThread(media.finishRunnable);
            }
        } catch (Exception e) {
            Logger.tag("XFA:Region").error("regionNext: %s", region.getName());
        }
    }

    public RegionNextTask(Region region) {
        this.region = region;
    }
}
