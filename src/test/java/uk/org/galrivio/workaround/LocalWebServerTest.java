/*
 * Starts LocalWebServer on a library folder under the "/lib/" prefix and sends it real HTTP
 * requests, using EventRecorder to catch the event each request posts. The tests cover the trigger
 * web hook, the two duration requests and static file serving. Bad parameters must give 400, and
 * paths outside the prefix or the library must give 404.
 */
package uk.org.galrivio.workaround;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import signage.player.common.events.EventRecorder;
import signage.player.common.events.ScheduleDurationEvent;
import signage.player.common.events.WebHookDurationActionEvent;
import signage.player.common.events.WebHookTriggerActionEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalWebServerTest {
    private EventRecorder recorder;
    private LocalWebServer server;

    @Before
    public void setUp() throws Exception {
        // The recorder is registered before the server starts and unregistered in tearDown, so
        // events from one test do not carry into the next.
        recorder = new EventRecorder().register();
        File library = new File(RuntimeEnvironment.getApplication().getFilesDir(), "library");
        library.mkdirs();
        Files.writeString(new File(library, "widget.js").toPath(), "var x = 1;");
        // Written into the library's parent folder, outside the served library; the traversal case
        // below must not reach it.
        Files.writeString(new File(library.getParentFile(), "secret.txt").toPath(), "secret");
        // The port the server actually listens on is read back through getListeningPort in
        // request.
        server = new LocalWebServer(0, "/lib/", library);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        recorder.unregister();
    }

    /**
     * Sends a GET, or a POST with form as a UTF-8 body when form is not null. It returns the
     * status code and body joined by a space, e.g. "200 OK" or "404 Not Found".
     */
    private String request(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
        // are read from the error stream.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void webHookReachesTriggerEventWithItsCode() throws Exception {
        assertEquals("200 OK", request("/lib/trigger?trigger=door&id=3", null));
        WebHookTriggerActionEvent event = recorder.last(WebHookTriggerActionEvent.class);
        assertEquals("door", event.getTriggerCode());
        assertEquals(3, event.getSourceId());
        // Without a trigger parameter the request is rejected; only the three-digit status code is
        // compared.
        assertEquals(400, Integer.parseInt(request("/lib/trigger", null).substring(0, 3)));
    }

    @Test
    public void durationRequestsReachTheirEvents() throws Exception {
        // The region and duration come from the form body, and the action "extend" from the path.
        assertEquals("200 OK", request("/lib/duration/extend", "region=main&duration=30"));
        WebHookDurationActionEvent hook = recorder.last(WebHookDurationActionEvent.class);
        assertEquals("main/extend/30", hook.getRegionName() + "/" + hook.getAction() + "/" + hook.getDuration());

        assertEquals("200 OK", request("/lib/layoutDuration?layoutId=5&regionId=2&region=main&duration=10", null));
        ScheduleDurationEvent duration = recorder.last(ScheduleDurationEvent.class);
        // Expects 10 seconds (10000 ms) ahead of uptime; exact equality holds only while the
        // Robolectric clock does not move between the request and this line.
        assertEquals(SystemClock.uptimeMillis() + 10000, duration.getTime());
        assertEquals("5/2/main", duration.getLayoutId() + "/" + duration.getRegionId() + "/" + duration.getRegionName());
        // A non-numeric duration must be rejected rather than parsed.
        assertEquals(400, Integer.parseInt(request("/lib/layoutDuration?duration=ten", null).substring(0, 3)));
    }

    @Test
    public void servesLibraryFilesOnlyUnderThePrefix() throws Exception {
        assertEquals("200 var x = 1;", request("/lib/widget.js", null));
        assertEquals("404 Not Found", request("/lib/missing.js", null));
        // The file exists, but without the "/lib/" prefix it must not be served.
        assertEquals("404 Not Found", request("/widget.js", null));
        // "%2e%2e" is an encoded "..", aimed at secret.txt one level above the library.
        assertEquals("404 Not Found", request("/lib/%2e%2e/secret.txt", null));
    }
}
