package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service holding the push-channel subscription. The binding intent names the publisher
 * (XMR_ADDRESS, e.g. tcp://127.0.0.1:9505) and the display's channel (XMR_CHANNEL); the
 * subscription starts when a listener registers and ends when the last client unbinds.
 */
public class XmrSubscriberService extends Service {
    private String address;
    private String channel;
    private XmrMessageHandler handler;

    private final XmrService.XmrServiceStub binder = new XmrService.XmrServiceStub() {
        @Override
        public void register(XmrMessageHandler.XmrListener listener) {
            synchronized (XmrSubscriberService.this) {
                if (handler != null) {
                    handler.stop();
                }
                handler = new XmrMessageHandler(address, channel, listener);
                new Thread(handler, "XmrSubscriber").start();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        address = intent.getStringExtra("XMR_ADDRESS");
        channel = intent.getStringExtra("XMR_CHANNEL");
        return binder;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        if (handler != null) {
            handler.stop();
            handler = null;
        }
        return false;
    }
}
