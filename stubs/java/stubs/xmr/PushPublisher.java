// Stand-in for the CMS's push publisher: sends one push message to a display's channel.
package stubs.xmr;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Stand-in for the CMS's push publisher (XMR). Binds a ZeroMQ XPUB socket on 127.0.0.1 at the given
 * port, waits until a display subscribes to the channel, and sends one message to it as two
 * frames: the channel, then the message (JSON such as {"action":"collectNow"}). The channel "H"
 * is the publisher's heart beat. The player subscribes to tcp://127.0.0.1:PORT when its
 * xmrNetworkAddress setting says so.
 *
 * Run (from the project folder):
 *   java -cp ~/.m2/repository/org/zeromq/jeromq/0.5.4/jeromq-0.5.4.jar \
 *       stubs/java/stubs/xmr/PushPublisher.java 9505 CHANNEL '{"action":"collectNow"}'
 */
public class PushPublisher implements Closeable {
    private final ZContext context = new ZContext();
    private final ZMQ.Socket socket;
    private final Set<String> subscribed = new HashSet<>();

    public PushPublisher(int port) {
        socket = context.createSocket(SocketType.XPUB);
        socket.setLinger(2000);
        socket.setReceiveTimeOut(100);
        socket.bind("tcp://127.0.0.1:" + port);
    }

    /**
     * Sends the message once a subscriber would get it (ZeroMQ matches subscriptions as topic
     * prefixes); false if none came in time.
     */
    public boolean send(String channel, String message, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!isSubscribed(channel) && System.currentTimeMillis() < end) {
            byte[] frame = socket.recv();
            if (frame != null && frame.length > 0 && frame[0] == 1) {
                subscribed.add(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
            }
        }
        return isSubscribed(channel) && socket.sendMore(channel) && socket.send(message);
    }

    private boolean isSubscribed(String channel) {
        return subscribed.stream().anyMatch(channel::startsWith);
    }

    @Override
    public void close() {
        context.close();
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: PushPublisher PORT CHANNEL MESSAGE");
            System.exit(2);
        }
        boolean sent;
        try (PushPublisher publisher = new PushPublisher(Integer.parseInt(args[0]))) {
            sent = publisher.send(args[1], args[2], 60000);
        }
        System.out.println(sent ? "sent to " + args[1] : "no subscriber for " + args[1] + " within 60 s");
        System.exit(sent ? 0 : 1);
    }
}
