package app.display;

import app.event.NameEvent;

/**
 * Each run sends a NameEvent with the name given at construction, unchecked.
 */
public final class NamePostTask implements Runnable {
    public final String name;

    @Override
    public final void run() {
        String str = this.name;
        a3.c_2.b().e(new NameEvent(str));
    }

    public NamePostTask(String str) {
        this.name = str;
    }
}
