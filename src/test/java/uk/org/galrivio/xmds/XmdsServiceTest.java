/*
 * Runs XmdsService collections and the smaller XMDS requests against a local CMS from
 * XmdsTestSupport.startCms. The CMS serves files from a temporary folder and saves what it
 * receives under its "received" subfolder. The class registers itself on the default EventBus to
 * count ScheduleCheckEvent and XmrReconfigureEvent posts, and reads the log table and the received
 * files to see what was reported. setUp writes the CMS content (key, display settings, schedule,
 * two layouts and an image) and points the preferences at the server, so each test starts from the
 * same empty library.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.database.DatabaseHelper;
import app.database.StatRecord;
import h.a.a.exceptions.ExchangeException;
import h.a.a.faults.LogReportHandler;
import h.a.a.faults.Logger;
import signage.player.common.events.ScheduleCheckEvent;
import signage.player.common.events.XmrReconfigureEvent;
import uk.org.galrivio.acra.CmsSenderFactory;
import uk.org.galrivio.player.FileManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmdsServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Path cms;
    private HttpServer server;
    /**
     * Filled by the onEvent methods below, which EventBus calls once the test object is registered
     * in setUp.
     */
    private final List<ScheduleCheckEvent> checks = new ArrayList<>();
    private final List<XmrReconfigureEvent> pushChannels = new ArrayList<>();

    public void onEvent(ScheduleCheckEvent event) {
        checks.add(event);
    }

    public void onEvent(XmrReconfigureEvent event) {
        pushChannels.add(event);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        XmdsTestSupport.reset(context);
        Logger.setHandler(new LogReportHandler(context));
        EventBus.getDefault().register(this);

        cms = tmp.getRoot().toPath();
        // The key file ends in a newline while the preference below holds "secret" alone; the
        // collection test succeeds with this pair.
        Files.writeString(cms.resolve("serverkey.txt"), "secret\n");
        // Supplies the collect interval of 60, a push channel and a "reboot" command, each checked
        // after the first collection.
        Files.writeString(cms.resolve("display.xml"), "<display><collectInterval>60</collectInterval><xmrChannel>display-1</xmrChannel><auditEnabled type=\"checkbox\">0</auditEnabled><commands><reboot><commandString>reboot now</commandString><validationString/></reboot></commands></display>");
        // Layout 1 is the default; layout 2 is scheduled with id 7 over a range that covers the
        // test run.
        Files.writeString(cms.resolve("schedule.xml"), "<schedule><default file=\"1\"/><layout file=\"2\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"7\"/></schedule>");
        Files.writeString(cms.resolve("1.xlf"), "<layout width=\"1920\" height=\"1080\"/>");
        // Layout 2 has code "lobby" and a media item whose uri is image.png, which makes the image
        // a required file.
        Files.writeString(cms.resolve("2.xlf"), "<layout code=\"lobby\" width=\"1920\" height=\"1080\"><region id=\"r\"><media id=\"m\" type=\"image\"><options><uri>image.png</uri></options></media></region></layout>");
        Files.write(cms.resolve("image.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        server = XmdsTestSupport.startCms(cms);

        // The address uses the port of the running server; a test that restarts the server must
        // write it again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("serverKey", "secret").putString("hardwareKey", "hw1").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void collect() throws Exception {
        // Starts the service once and waits up to 20 seconds for its worker thread. A timeout is
        // not reported here, so an unfinished collection shows up as failed assertions.
        XmdsService service = Robolectric.buildService(XmdsService.class).create().startCommand(0, 1).get();
        service.worker.join(20000);
    }

    private void assertInLibrary(String... names) throws Exception {
        for (String name : names) {
            // The library copy must match the CMS copy byte for byte; schedule.xml is exempt from
            // the validity check below.
            assertArrayEquals(name, Files.readAllBytes(cms.resolve(name)), Files.readAllBytes(FileManager.getFile(context, name).toPath()));
            assertTrue(name, name.equals("schedule.xml") || FileManager.getInstance(context).isFileValid(context, name));
        }
    }

    private String received(String name) {
        try {
            Path file = cms.resolve("received").resolve(name);
            // A missing file reads as "", so contains checks on it are simply false.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Is the message in the log table, or sent on from it to the CMS? */
    private boolean reported(String message) {
        return logMessages().contains(message) || received("log.xml").contains(message);
    }

    /**
     * Returns every message row, each followed by a newline, in query order.
     */
    private String logMessages() {
        StringBuilder messages = new StringBuilder();
        try (Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT message FROM log", null)) {
            while (c.moveToNext()) {
                messages.append(c.getString(0)).append('\n');
            }
        }
        return messages.toString();
    }

    @Test
    public void collectionFillsLibraryAndReportsBack() throws Exception {
        Logger.forTag("Test").error("the projector is off");
        // The stat is later reported with layoutid 2, the layout scheduled with id 7.
        StatRecord stat = new StatRecord(context, 7, 2);
        stat.setFromDate(LocalDateTime.now().minusSeconds(30));
        stat.setToDate(LocalDateTime.now());
        ErrorReporter.submit(stat);
        // Either row may already have been sent on by the time both are written.
        XmdsTestSupport.waitFor(() -> reported("projector") && (XmdsTestSupport.count(context, "stat") == 1 || received("stats.xml").contains("layoutid=\"2\"")));

        collect();

        assertInLibrary("schedule.xml", "1.xlf", "2.xlf", "image.png");
        assertEquals(60, AppSettings.getCollectInterval());
        assertEquals("reboot now", AppSettings.getCommand("reboot"));
        // The layout code "lobby" resolves to layout 2.
        assertEquals(2, FileManager.getInstance(context).getIntByName("lobby"));
        // This first collection posts exactly one schedule check and one push channel
        // reconfiguration.
        assertEquals(1, checks.size());
        assertEquals(1, pushChannels.size());
        // The inventory sent to the CMS lists the image as complete.
        assertTrue(received("inventory.xml").contains("id=\"image.png\" complete=\"1\""));
        // The stat row is removed once it has been sent, so the table ends empty.
        XmdsTestSupport.waitFor(() -> XmdsTestSupport.count(context, "stat") == 0);
        assertTrue(received("log.xml").contains("the projector is off"));
        assertTrue(received("stats.xml").contains("layoutid=\"2\" mediaid=\"\""));

        // The second collection downloads only the file whose content changed.
        for (String layout : new String[]{"1.xlf", "2.xlf"}) {
            // Stamps a known modification time on both layouts; unchanged values after the next
            // collection show the files were not rewritten.
            FileManager.getFile(context, layout).setLastModified(1000000L);
        }
        // New bytes for the image, so its checksum no longer matches the library copy.
        Files.write(cms.resolve("image.png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 4, 5, 6, 7});
        collect();

        assertInLibrary("image.png");
        // Still one: the second collection, with the same push channel, posts no further
        // reconfiguration.
        assertEquals(1, pushChannels.size());
        assertEquals(1000000L, FileManager.getFile(context, "1.xlf").lastModified());
        assertEquals(1000000L, FileManager.getFile(context, "2.xlf").lastModified());
    }

    @Test
    public void statusScreenshotAndCrashReachTheCms() throws Exception {
        // These three requests are called directly, and the test reads their results without
        // waiting.
        new LocationRequest(context, "statusDialog", "Playing 2").run();
        Path shot = tmp.newFile("shot.jpg").toPath();
        Files.write(shot, new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2});
        new ScreenshotUpload(context, shot.toString()).run();
        CrashReportData crash = new CrashReportData();
        crash.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        // A null config is passed to create; the crash's stack trace is expected in the CMS's
        // log.xml.
        new CmsSenderFactory().create(context, null).send(context, crash);

        // The status arrives as one JSON object line, keyed by the name given to the request.
        assertEquals("{\"statusDialog\":\"Playing 2\"}\n", received("status.txt"));
        assertArrayEquals(Files.readAllBytes(shot), Files.readAllBytes(cms.resolve("received/screenshot.jpg")));
        assertTrue(received("log.xml").contains("IllegalStateException: boom"));
    }

    @Test
    public void widgetResourceAndFeedAreFetchedOnDemand() throws Exception {
        Files.createDirectories(cms.resolve("resources"));
        // The resource is served from resources/ on the CMS, named from layout 2, region "r" and
        // media "m".
        Files.writeString(cms.resolve("resources/2_r_m.html"), "<html><!-- DURATION=12 --></html>");
        // The request is queued rather than run, so the test polls until the file is valid in the
        // library.
        ErrorReporter.enqueue(new GetFileRequest(context, 2, "r", "m", "2_r_m.html"));
        XmdsTestSupport.waitFor(() -> FileManager.getInstance(context).isFileValid(context, "2_r_m.html"));

        try {
            // feed.xml is not in the CMS folder, so the server answers 404 and executeNow throws.
            ErrorReporter.executeNow(new FileDownloadTask(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml", "feed.xml"));
            throw new AssertionError("a missing feed was downloaded");
        } catch (ExchangeException expected) {
            assertTrue(expected.getMessage().contains("HTTP 404"));
        }
        // A failed download leaves no file under the target name.
        assertFalse(FileManager.getFile(context, "feed.xml").exists());
    }

    @Test
    public void unreachableCmsOrRejectedKeyStopsTheCollection() throws Exception {
        // With the server stopped, the collection cannot connect and must store nothing.
        server.stop(0);
        collect();
        assertFalse(FileManager.getFile(context, "schedule.xml").exists());

        // A new server means a new port, so the address is written again, together with a wrong
        // key.
        server = XmdsTestSupport.startCms(cms);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("serverKey", "guess").commit();
        collect();
        assertFalse(FileManager.getFile(context, "schedule.xml").exists());
        // Covers both failed collections: neither of them posts a schedule check.
        assertTrue(checks.isEmpty());
        // The key error is logged asynchronously, hence the wait; the collection failure message
        // must be logged as well.
        XmdsTestSupport.waitFor(() -> logMessages().contains("Server key incorrect"));
        assertTrue(logMessages().contains("collection from http://127.0.0.1:"));
    }

    @Test
    public void fileWithWrongChecksumIsNotKept() throws Exception {
        // The CMS's answer to GetFile comes back damaged.
        XmdsClient.httpClient = XmdsClient.httpClient.newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().header("SOAPAction").contains("#GetFile")) {
                return response;
            }
            // string() reads the whole body once, so a new body is built from the edited text.
            String damaged = response.body().string().replaceFirst("<result>[^<]*</result>", "<result>ZGFtYWdlZA==</result>");
            return response.newBuilder().body(ResponseBody.create(damaged, MediaType.get("text/xml"))).build();
        }).build();

        collect();

        // The damaged image is not kept, and 1.xlf fails validation too.
        assertFalse(FileManager.getFile(context, "image.png").exists());
        assertFalse(FileManager.getInstance(context).isFileValid(context, "1.xlf"));
        // The inventory reports the image as incomplete.
        assertTrue(received("inventory.xml").contains("id=\"image.png\" complete=\"0\""));
        // The schedule check is still posted once, even though the downloads failed.
        assertEquals(1, checks.size());
        XmdsTestSupport.waitFor(() -> reported("Checksum mismatch for image.png"));
    }
}
