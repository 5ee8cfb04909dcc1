/*
 * Runs the teardown of one Layout. It stops each region, stops the drawer and then nulls the
 * layout's references. Two short blocks synchronized on layout.lock clear stopping and then set
 * destroyed, so destroyed becomes true only after every reference has been released.
 */
package app.display;

import logging.Logger;

public final class LayoutDestroyTask implements Runnable {
    public final Layout layout;

    public LayoutDestroyTask(final Layout layout) {
        this.layout = layout;
    }

    @Override
    public final void run() {
        final Layout layout = this.layout;
        Logger.forTag("XFA:Layout").info("destroy: %s, in main thread.", layout.getDescription());
        if (layout.regions != null) {
            for (final Region region : layout.regions) {
                // Each stop gets its own try, so one region that throws is logged and the
                // remaining regions are still stopped.
                try {
                    region.stop();
                }
                catch (Exception ex) {
                    Logger.forTag("XFA:Layout").warn("destroy: Exception stopping region %s, e = %s", region.id, ex.getMessage());
                }
            }
            layout.regions.clear();
        }
        else {
            Logger.forTag("XFA:Layout").info("destroy: %s. Regions null, this is odd.", layout.getDescription());
        }
        // A failing drawer stop is logged, and the rest of the teardown still runs.
        try {
            if (layout.drawer != null) {
                layout.drawer.stop();
            }
        }
        catch (Exception ex) {
            Logger.forTag("XFA:Layout").warn("destroy: Error clearing drawer, e = %s", ex.getMessage());
        }
        // stopping is cleared under the layout's lock before the references are nulled below.
        synchronized (layout.lock) {
            layout.stopping = false;
        }
        layout.regions = null;
        layout.drawer = null;
        layout.player = null;
        layout.display = null;
        layout.fileName = null;
        layout.backgroundColour = null;
        layout.backgroundFile = null;
        // destroyed is the last state change, made after all the references above are already
        // null.
        synchronized (layout.lock) {
            layout.destroyed = true;
        }
        Logger.forTag("XFA:Layout").info("destroy: %s, completed.", layout.getDescription());
    }
}
