/*
 * A Runnable that sets the given PageController's busy field back to false on the thread that runs
 * it.
 */
package app.display;

public final class ClearFlagTask implements Runnable {
    public final PageController controller;

    @Override
    public final void run() {
        this.controller.busy = false;
    }

    public ClearFlagTask(PageController pageController) {
        this.controller = pageController;
    }
}
