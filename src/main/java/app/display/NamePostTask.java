/*
 * When run, posts a NameEvent holding the string fixed at construction to the default EventBus, on
 * the thread that runs it.
 */
package app.display;

import app.event.NameEvent;

import de.greenrobot.event.EventBus;

public final class NamePostTask implements Runnable {
    public final String name;

    @Override
    public final void run() {
        String str = this.name;
        EventBus.getDefault().post(new NameEvent(str));
    }

    public NamePostTask(String str) {
        this.name = str;
    }
}
