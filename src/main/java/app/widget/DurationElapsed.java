package app.widget;

import android.os.SystemClock;
import android.view.View;

import de.greenrobot.event.EventBus;

import events.WidgetErrorEvent;

import logging.Logger;

/**
 * DurationElapsed runs when the given duration of a media widget has elapsed. It takes care of
 * syncing and final closure of a widget and processing of the child audio.
 */
public final class DurationElapsed implements Runnable {
    public final MediaWidget widget;

    /**
     * Constructor.
     */
    public DurationElapsed(MediaWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void run() {
        try {
            // The lock serializes runs posted by the handler and by runOnUiThread, so only one can
            // expire the widget.
            synchronized (widget.durationLock) {
                Logger.forTag(widget.logTag).debug("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", widget.getDescription(), SystemClock.uptimeMillis(), widget.expireWithoutDelay);

                // skip when already expired or called before the expiry time
                if (widget.durationElapsed || SystemClock.uptimeMillis() < widget.expireAt) {
                    Logger.forTag(widget.logTag).debug("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", widget.getDescription(), widget.durationElapsed);
                    return;
                }

                if (widget.syncFollower) {
                    // A sync follower gets one extra 3000 ms. The repost comes back with
                    // expiryDelayed set and falls through to a forced expiry.
                    if (!widget.expiryDelayed) {
                        // sync follower, delay the expiry once before forcing it
                        Logger.forTag(widget.logTag).debug("durationElapsed: %s, delaying expiry by %s", widget.getDescription(), 3000L);
                        widget.expiryDelayed = true;
                        widget.handler.postDelayed(widget.expiryTask, 3000L);
                        return;
                    }

                    Logger.forTag(widget.logTag).debug("durationElapsed: %s, force expiry", widget.getDescription());
                } else {
                    Logger.forTag(widget.logTag).debug("durationElapsed: not a sync follower, expire normally.");
                }

                // Set before handing over, so a run that re-enters is skipped by the check above.
                widget.durationElapsed = true;
                widget.expireWithoutDelay = true;

                if (widget.nextWidget != null) {
                    // there is a child audio that we should hand over to, send a call to start
                    MediaWidget.playNextChild(widget.nextWidget);
                } else if (widget.region != null) {
                    // no child audio was started, expire us normally
                    widget.region.expire();
                } else {
                    Logger.forTag(widget.logTag).warn("durationElapsed: %s. region is null?", widget.getDescription());
                    widget.stop();
                }
            }
        } catch (Exception e) {
            Logger.forTag(widget.logTag).error("durationElapsed: %s. Exception expiring, e: %s", widget.getDescription(), e.getMessage());

            try {
                // After a failure, the view is removed so it does not stay on screen.
                if (widget.region != null && widget.scene != null && widget.getView() != null) {
                    Logger.forTag("Scene").debug("durationElapsed: removing view on NPE.");
                    String tag = widget.getViewTag();
                    View view = widget.getView();
                    view.setTag(tag);
                    widget.scene.layout.removeView(view);
                }

                // broadcast a widget error
                EventBus.getDefault().post(new WidgetErrorEvent());
            } catch (Exception innerException) {
                Logger.forTag(widget.logTag).error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", widget.getDescription(), innerException.getMessage());
            }
        }
    }
}
