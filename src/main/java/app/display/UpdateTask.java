/*
 * A Runnable that calls update() on its region, so the update can be run on a chosen thread.
 */
package app.display;

public final class UpdateTask implements Runnable {
    public final Region region;

    public UpdateTask(Region region) {
        this.region = region;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.region.update();
    }
}
