package app.display;

import app.event.StartupEvent;

/**
 * Each run creates a new StartupEvent, on whichever thread runs this task.
 */
public final class StartupEventTask implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        a3.c_2.b().e(new StartupEvent());
    }
}
