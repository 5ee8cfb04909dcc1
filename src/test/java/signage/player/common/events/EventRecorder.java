package signage.player.common.events;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: records every event posted on the default EventBus while registered.
 */
public class EventRecorder {
    public final List<Object> events = new CopyOnWriteArrayList<>();

    public void onEvent(Object event) {
        events.add(event);
    }

    public EventRecorder register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /** Waits (on this thread) until count events have arrived or the time is up. */
    public List<Object> await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return events;
    }

    public long count(Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    @SuppressWarnings("unchecked")
    public <T> T last(Class<T> type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i))) {
                return (T) events.get(i);
            }
        }
        return null;
    }
}
