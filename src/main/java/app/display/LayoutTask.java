/*
 * A Runnable that calls layout() on its region, so the layout step runs on whichever thread
 * executes it.
 */
package app.display;

public final class LayoutTask implements Runnable {
    public final Region region;

    public LayoutTask(Region region) {
        this.region = region;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.region.layout();
    }
}
