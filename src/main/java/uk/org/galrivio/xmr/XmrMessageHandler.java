package uk.org.galrivio.xmr;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Subscribes to the CMS's push publisher (ZeroMQ SUB) on the display's channel and on the
 * publisher's heart beat "H", and hands each message to the listener. The last frame of a message
 * is its body. A failure of the subscription reaches the listener as an error message.
 */
public class XmrMessageHandler implements Runnable {

    public interface XmrListener {
        void onMessage(XmrMessage msg);
    }

    private static final String HEARTBEAT = "H";

    private final String address;
    private final String channel;
    private final XmrListener listener;
    private volatile boolean running = true;

    XmrMessageHandler(String address, String channel, XmrListener listener) {
        this.address = address;
        this.channel = channel;
        this.listener = listener;
    }

    void stop() {
        running = false;
    }

    @Override
    public void run() {
        try (ZContext context = new ZContext()) {
            ZMQ.Socket socket = context.createSocket(SocketType.SUB);
            socket.setLinger(0);
            socket.setReceiveTimeOut(500);
            socket.connect(address);
            socket.subscribe(HEARTBEAT);
            socket.subscribe(channel);

            while (running) {
                String topic = socket.recvStr();
                if (topic == null) {
                    continue;
                }
                String body = "";
                while (socket.hasReceiveMore()) {
                    body = socket.recvStr();
                }
                // Subscriptions match topic prefixes: keep only this channel and the heart beat.
                if (running && (topic.equals(channel) || topic.equals(HEARTBEAT))) {
                    listener.onMessage(new XmrMessage(topic, body));
                }
            }
        } catch (RuntimeException e) {
            listener.onMessage(XmrMessage.error("XMR subscription to " + address + " failed: " + e));
        }
    }
}
