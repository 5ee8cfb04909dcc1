/*
 * When run, posts an AssetEvent carrying the action given at construction to the default EventBus,
 * from the thread that runs the task.
 */
package app.display;

import app.action.Action;
import app.event.AssetEvent;

import de.greenrobot.event.EventBus;

public final class AssetPostTask implements Runnable {
    public final Action action;

    @Override
    public final void run() {
        Action action = this.action;
        EventBus.getDefault().post(new AssetEvent(action));
    }

    public AssetPostTask(Action action) {
        this.action = action;
    }
}
