/*
 * A stateless Runnable that posts a new StartupEvent to the default EventBus each time it runs.
 */
package app.display;

import app.event.StartupEvent;

import de.greenrobot.event.EventBus;

public final class StartupEventTask implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        EventBus.getDefault().post(new StartupEvent());
    }
}
