package uk.org.galrivio.workaround;

import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import signage.player.common.events.ScheduleDurationEvent;
import signage.player.common.events.WebHookDurationActionEvent;
import signage.player.common.events.WebHookTriggerActionEvent;

/**
 * The local web server, on 127.0.0.1 only. Under the web prefix it serves the library folder to
 * the web widgets, and takes these requests (GET or form POST):
 * <ul>
 * <li>{prefix}status: OK while it runs (the heart beat asks)</li>
 * <li>{prefix}trigger?trigger=CODE[&amp;id=SOURCE_ID]: WebHookTriggerActionEvent (id 0 = any source)</li>
 * <li>{prefix}duration/extend|set|expire?region=NAME[&amp;duration=SECONDS]: WebHookDurationActionEvent</li>
 * <li>{prefix}layoutDuration?layoutId=ID&amp;regionId=ID&amp;region=NAME&amp;duration=SECONDS:
 * ScheduleDurationEvent, the layout ending that many seconds from now</li>
 * </ul>
 */
public class LocalWebServer extends NanoHTTPD {
    private final String prefix;
    private final File root;

    /** @param prefix the path served under, with a slash at each end, as AppSettings.getWebPrefix gives it */
    public LocalWebServer(int port, String prefix, File root) {
        super("127.0.0.1", port);
        this.prefix = prefix;
        this.root = root;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (!uri.startsWith(prefix)) {
            return notFound();
        }
        String path = uri.substring(prefix.length());

        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
            }
            Map<String, String> params = session.getParms();

            if (path.equals("status")) {
                return ok();
            }
            if (path.equals("trigger")) {
                String code = params.get("trigger");
                if (code == null || code.isEmpty()) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "trigger missing");
                }
                EventBus.getDefault().post(new WebHookTriggerActionEvent(code, intParam(params, "id")));
                return ok();
            }
            if (path.startsWith("duration/")) {
                EventBus.getDefault().post(new WebHookDurationActionEvent(params.get("region"), path.substring("duration/".length()), intParam(params, "duration")));
                return ok();
            }
            if (path.equals("layoutDuration")) {
                long time = SystemClock.uptimeMillis() + intParam(params, "duration") * 1000L;
                EventBus.getDefault().post(new ScheduleDurationEvent(time, intParam(params, "layoutId"), params.get("regionId"), params.get("region")));
                return ok();
            }
            return serveFile(path);
        } catch (NumberFormatException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "not a number: " + e.getMessage());
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private Response serveFile(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        // Only files inside the library folder are served.
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            return notFound();
        }
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
    }

    private static int intParam(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private static Response ok() {
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
