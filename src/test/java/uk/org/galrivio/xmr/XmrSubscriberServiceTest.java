/*
 * Binds XmrSubscriberService under Robolectric to a local ZeroMQ publisher and checks which events
 * each pushed action produces, and in what order. Heartbeats and error messages are added straight
 * to the recorder by the test's listener. Every other message is handled in place, so all results
 * land in one ordered list. A second test checks that an address that cannot be subscribed to
 * reaches the listener as one error.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import signage.player.common.events.CommandActionEvent;
import signage.player.common.events.EventRecorder;
import signage.player.common.events.MediaUpdateEvent;
import signage.player.common.events.OverrideAction;
import signage.player.common.events.WebHookTriggerActionEvent;
import stubs.xmr.PushPublisher;

/**
 * Every test must call bind, because tearDown unbinds through the service and intent that bind
 * sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmrSubscriberServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EventRecorder recorder;
    private XmrSubscriberService service;
    private Intent intent;

    @Before
    public void setUp() {
        // Registered before any binding, so events from the first messages are not missed.
        recorder = new EventRecorder().register();
    }

    @After
    public void tearDown() {
        recorder.unregister();
        // Uses the same intent bind created, so the service sees the unbind it was bound with.
        service.onUnbind(intent);
    }

    /** Binds the service as DisplayManager does, with a listener that acts as DisplayManager's. */
    private void bind(String address, String channel) throws Exception {
        intent = new Intent(context, XmrSubscriberService.class).putExtra("XMR_ADDRESS", address).putExtra("XMR_CHANNEL", channel);
        // create() runs the service's onCreate, and onBind is then called directly, because no
        // system binds the service here.
        service = Robolectric.buildService(XmrSubscriberService.class, intent).create().get();
        XmrService xmr = XmrService.XmrServiceStub.asInterface(service.onBind(intent));
        xmr.register(msg -> {
            // isError is tested first, so the type field is read only for messages that are not
            // errors.
            if (msg.isError() || msg.type.equals("H")) {
                recorder.events.add(msg);
            } else {
                msg.handle(context);
            }
        });
    }

    @Test
    public void eachActionReachesItsEvent() throws Exception {
        int port;
        // Opens and closes a socket on port 0 to obtain a free port number for the publisher to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String[] messages = {
                "not json", "{\"action\":\"changeLayout\"}", "{\"action\":\"reboot\"}",
                "{\"action\":\"collectNow\"}", "{\"action\":\"dataUpdate\",\"widgetId\":7}", "{\"action\":\"screenShot\"}",
                "{\"action\":\"changeLayout\",\"layoutId\":12,\"duration\":60,\"downloadRequired\":true,\"changeMode\":\"replace\"}",
                "{\"action\":\"overlayLayout\",\"layoutId\":13,\"duration\":30,\"downloadRequired\":false}",
                "{\"action\":\"revertToSchedule\"}", "{\"action\":\"commandAction\",\"commandCode\":\"reboot\"}",
                "{\"action\":\"clearStatsAndLogs\"}", "{\"action\":\"licenceCheck\"}",
                "{\"action\":\"triggerWebhook\",\"triggerCode\":\"door\"}", "{\"action\":\"purgeAll\"}"};
        // The test sends sixteen messages but expects thirteen names, so the exact match also
        // fixes which messages record nothing.
        String[] expected = {"XmrMessage", "XmdsRestartEvent", "MediaUpdateEvent", "ScreenShotRequestEvent", "InfoScreenScrapeEvent",
                "OverrideAction", "OverrideAction", "OverrideClearEvent", "CommandActionEvent", "DeviceInfoEvent",
                "LicenceCheckEvent", "WebHookTriggerActionEvent", "PurgeAllEvent"};

        try (PushPublisher publisher = new PushPublisher(port)) {
            bind("tcp://127.0.0.1:" + port, "display-1");
            // Sent first, so the heartbeat is index 0 and the subscriber is connected before any
            // action arrives.
            assertTrue(publisher.send("H", "", 10000));
            // ZeroMQ matches subscriptions as prefixes, so display-1 receives this. PurgeAllEvent
            // appears only last in expected, so the service must drop a channel that merely starts
            // with its own.
            assertTrue(publisher.send("display-10", "{\"action\":\"purgeAll\"}", 10000));
            for (String message : messages) {
                assertTrue(publisher.send("display-1", message, 10000));
            }
            List<String> names = new ArrayList<>();
            for (Object event : recorder.await(expected.length, 10000)) {
                names.add(event.getClass().getSimpleName());
            }
            // Comparing whole lists checks both the count and the order of events.
            assertEquals(List.of(expected), names);
        }

        assertEquals("H", ((XmrMessage) recorder.events.get(0)).type);
        assertEquals(7, recorder.last(MediaUpdateEvent.class).getWidgetId());
        // Index 5 is the first OverrideAction in expected, which comes from the changeLayout
        // message with layoutId 12 and changeMode replace.
        OverrideAction change = (OverrideAction) recorder.events.get(5);
        assertEquals("replace", change.mode);
        assertEquals(12, change.layoutId);
        assertTrue(change.immediate);
        // The overlayLayout message has no changeMode, and the test requires mode queue for it.
        assertEquals("queue", ((OverrideAction) recorder.events.get(6)).mode);
        assertEquals("reboot", recorder.last(CommandActionEvent.class).command);
        assertEquals("door", recorder.last(WebHookTriggerActionEvent.class).getTriggerCode());
        // The triggerWebhook message gives no source id, and the event must carry 0.
        assertEquals(0, recorder.last(WebHookTriggerActionEvent.class).getSourceId());
    }

    @Test
    public void aFailedSubscriptionReachesTheListenerAsAnError() throws Exception {
        // nowhere is not a ZeroMQ transport, so subscribing fails and the listener records the
        // error directly.
        bind("nowhere://x", "display-1");
        List<Object> events = recorder.await(1, 5000);
        // Exactly one event is allowed, so the failure must be reported once only.
        assertEquals(1, events.size());
        assertTrue(((XmrMessage) events.get(0)).isError());
    }
}
