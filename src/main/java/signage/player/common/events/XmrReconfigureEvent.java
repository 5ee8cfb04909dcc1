package signage.player.common.events;

/**
 * Restart the push channel subscription, with the reason when the XMR heart beat is late.
 */
public class XmrReconfigureEvent {
    private final boolean heartBeatTimeout;

    public XmrReconfigureEvent() {
        this(false);
    }

    public XmrReconfigureEvent(boolean heartBeatTimeout) {
        this.heartBeatTimeout = heartBeatTimeout;
    }

    public boolean isHeartBeatTimeout() {
        return heartBeatTimeout;
    }
}
