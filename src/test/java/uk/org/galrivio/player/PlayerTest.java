/*
 * Boots the launcher activity under Robolectric against a local HTTP server that acts as the CMS,
 * then checks what the running player does. The cases cover opening the wizard when no address is
 * set, key and menu shortcuts, playing scheduled and default layouts in turn, heart beat recovery,
 * region scaling and push messages. Each test resets shared state through XmdsTestSupport and gets
 * a fresh server folder, and tearDown closes the activity and the server. Simulated time moves
 * only when a test idles the main looper, so runFor advances that clock and also gives background
 * threads real time to catch up.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import signage.player.common.events.EventRecorder;
import signage.player.common.events.HeartBeatEvent;
import signage.player.common.events.RegionScaleEvent;
import signage.player.common.events.ScheduleDurationEvent;
import signage.player.common.events.XmrReconfigureEvent;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.workaround.LocalWebServer;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsTestSupport;
import uk.org.galrivio.xmr.XmrMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTest.Program.class)
public class PlayerTest {
  /** The program's own Application, once the event bus that an earlier test left is cleared. */
  public static class Program extends Xibo {
    @Override
    public void onCreate() {
      // Clearing happens before super.onCreate so that whatever the application registers there
      // lands on a new bus; a reflection failure is rethrown unchecked because onCreate cannot
      // throw checked exceptions.
      try {
        XmdsTestSupport.setStatic(EventBus.class, "defaultInstance", null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      super.onCreate();
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by start; stays null when a test never starts the activity, which tearDown checks before
   * closing it.
   */
  private ActivityController<? extends Player> controller;
  private HttpServer cms;
  private Path folder;

  @Before
  public void setUp() throws Exception {
    XmdsTestSupport.reset(app);
    // The folder is handed to the CMS server; the screenshot test later looks for the uploaded
    // image under its received subfolder.
    folder = Files.createTempDirectory("cms");
    Files.writeString(folder.resolve("serverkey.txt"), "key\n");
    cms = XmdsTestSupport.startCms(folder);
  }

  @After
  public void tearDown() {
    if (controller != null) {
      // Runs the rest of the lifecycle so the activity and its display manager stop before the
      // next test; stop(0) closes the server without waiting for open exchanges.
      controller.pause().stop().destroy();
    }
    cms.stop(0);
  }

  private Player start(String cmsAddress, String key) throws Exception {
    // commit writes the settings before returning, ahead of the activity's creation below, which
    // reads them.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", cmsAddress).putString("serverKey", key)
        .putString("actionBarDisplayDuration", "3600").commit();
    // The activity a device starts: the one the manifest declares as the package's launcher.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup runs create, start, post-create and resume and makes the activity visible, so the
    // player is running on return; the class is loaded by name so the test follows whatever
    // activity the manifest names as launcher.
    controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Player.class), launch).setup();
    return controller.get();
  }

  private String cmsAddress() {
    // Built from the port the server actually bound, with a trailing slash.
    return "http://127.0.0.1:" + cms.getAddress().getPort() + "/";
  }

  /**
   * Polls until the condition holds, at most seconds * 10 rounds; each round advances the main
   * looper 100 ms and sleeps 10 ms of real time for worker threads, so runFor(20, ...) covers 20 s
   * of looper time in about 2 s of sleep. The final assert fails the test if the condition never
   * became true.
   */
  private static void runFor(int seconds, BooleanSupplier until) throws InterruptedException {
    for (int i = 0; i < seconds * 10 && !until.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    assertTrue(until.getAsBoolean());
  }

  private void library(String name, String content) throws Exception {
    // Writes the text into the player's file library, where the schedule and layouts below are
    // read from.
    FileManager.getInstance(app).commitText(app, name, content);
  }

  @Test
  public void withoutCmsAddressTheWizardOpens() throws Exception {
    // An empty address sends the player to the wizard and leaves the display manager stopped.
    Player player = start("", "");
    assertEquals(CmsConnectActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    assertTrue(!player.displayManager.isRunning());
  }

  @Test
  public void keysAndMenuOpenTheScreens() throws Exception {
    Player player = start(cmsAddress(), "key");

    player.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
    // Dialogs are added through fragment transactions that run on the looper, so it must idle
    // before the tag lookup can find them.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(player.getFragmentManager().findFragmentByTag("InfoScreenDialog"));

    player.onKeyUp(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
    shadowOf(Looper.getMainLooper()).idle();
    SettingsPasswordDialog password = (SettingsPasswordDialog) player.getFragmentManager().findFragmentByTag("SettingsPasswordDialog");
    assertEquals(R.id.settings, password.getItemId());
    // Answering the password dialog with the server key opens the settings screen the dialog was
    // raised for.
    player.onDialogResult(password, "key");
    assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

    // With the server key emptied, the C key starts the wizard at once, with no password dialog
    // and no looper idle in between.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverKey", "").commit();
    player.onKeyUp(KeyEvent.KEYCODE_C, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C));
    assertEquals(CmsConnectActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

    shadowOf(player).clickMenuItem(R.id.about);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(player.getFragmentManager().findFragmentByTag("AboutScreenDialog"));
  }

  /** Layouts 1 to 3 (each an image shown for the seconds given) in the library, and a schedule of the first two, with 3 the default. */
  private void schedule(int seconds) throws Exception {
    // Licensing is turned on first; without it the schedule becomes the splash only, as
    // ScheduleManagerTest shows.
    XmdsClient.setLicenced(app, true);
    // Both entries run from 2000 to 2100 at equal priority, so during any test run both are in
    // window and share the rotation.
    library("schedule.xml", "<schedule><default file='3'/><layout file='1' fromdt='2000-01-01 00:00:00' todt='2100-01-01 00:00:00' priority='0' scheduleid='1'/>"
        + "<layout file='2' fromdt='2000-01-01 00:00:00' todt='2100-01-01 00:00:00' priority='0' scheduleid='2'/></schedule>");
    for (int id = 1; id <= 3; id++) {
      // Each layout is one full-screen region whose single image stays for the given seconds; the
      // layout id equals the file number.
      library(id + ".xlf", "<layout width='1920' height='1080' bgcolor='#000000'><region id='1' width='1920' height='1080' top='0' left='0'>"
          + "<media id='" + id + "' type='image' render='native' duration='" + seconds + "'><options><uri>logo.png</uri></options></media></region></layout>");
    }
  }

  @Test
  public void scheduledLayoutsPlayInTurn() throws Exception {
    schedule(5);
    Player player = start(cmsAddress(), "");
    LayoutController playing = player.displayManager.layoutManager;

    // With 5 s per layout, 20 s of looper time is ample for each switch: 1, then 2, then back to 1
    // once the rotation wraps.
    runFor(20, () -> playing.getCurrentLayoutId() == 1);
    assertTrue(player.layoutController.getStatusText().contains("Layout: 1 (playing)"));
    runFor(20, () -> playing.getCurrentLayoutId() == 2);
    runFor(20, () -> playing.getCurrentLayoutId() == 1);
  }

  @Test
  public void theDefaultLayoutPlaysWhenNothingScheduledCan() throws Exception {
    schedule(5);
    // Replacing layouts 1 and 2 with layouts that have no regions leaves nothing scheduled that
    // can play, so the default 3 takes over.
    library("1.xlf", "<layout width='1920' height='1080'/>");
    library("2.xlf", "<layout width='1920' height='1080'/>");
    Player player = start(cmsAddress(), "");
    runFor(20, () -> player.displayManager.layoutManager.getCurrentLayoutId() == 3);
  }

  @Test
  public void layoutsAreSwitchedBackAndCutShort() throws Exception {
    // 300 s per image keeps layouts from changing on their own within the short waits below.
    schedule(300);
    Player player = start(cmsAddress(), "");
    LayoutController playing = player.displayManager.layoutManager;
    runFor(20, () -> playing.getCurrentLayoutId() == 1);

    playing.switchLayout(2);
    runFor(5, () -> playing.getCurrentLayoutId() == 2);
    playing.previousLayout();
    runFor(5, () -> playing.getCurrentLayoutId() == 1);

    // A duration for the layout that plays cuts it short at that time, not at its own end.
    EventBus.getDefault().post(new ScheduleDurationEvent(SystemClock.uptimeMillis() + 3000, 1, "1", "1"));
    // After 1 s of the 3 s the cut is not yet due, so layout 1 still plays; within the next 10 s
    // the cut passes and the rotation moves on to 2, long before the 300 s end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, playing.getCurrentLayoutId());
    runFor(10, () -> playing.getCurrentLayoutId() == 2);
  }

  private static LocalWebServer webServer(Player player) throws Exception {
    // Reads the private field by reflection; comparing the instance before and after a heart beat
    // tells whether the server was replaced.
    Field field = DisplayManager.class.getDeclaredField("webServer");
    field.setAccessible(true);
    return (LocalWebServer) field.get(player.displayManager);
  }

  @Test
  public void heartBeatReconfiguresASilentPushChannelAndRestartsAWebServerThatFailsItsPing() throws Exception {
    // Port 0 lets the system pick a free port; the socket closes when the try block ends so the
    // player's web server can bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webServerPort", "" + free.getLocalPort()).commit();
    }
    Player player = start(cmsAddress(), "key");
    runFor(5, () -> player.displayManager.isRunning());
    LocalWebServer server = webServer(player);
    // Registered before the heart beat so the reconfigure event it posts is recorded.
    EventRecorder recorder = new EventRecorder().register();

    // No push heart beat has come today, so at noon it is late.
    XmdsTestSupport.setStatic(Xibo.class, "lastXmrHeartBeat", null);
    // The clock is frozen at noon today only for the heart beat call and restored in finally, so
    // later code sees real time again.
    DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
    try {
      player.displayManager.onEventAsync(new HeartBeatEvent(HeartBeatReceiver.getInterval()));
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
    assertTrue(recorder.last(XmrReconfigureEvent.class).isHeartBeatTimeout());
    // The local web server answered its ping, so it runs on.
    assertSame(server, webServer(player));

    // Failing every request whose path ends in /status makes the web server's ping fail while
    // other requests still go through; the old server then stops and a new live one takes its
    // place.
    XmdsClient.httpClient = XmdsClient.httpClient.newBuilder().addInterceptor(chain -> {
      if (chain.request().url().encodedPath().endsWith("/status")) {
        throw new IOException("no answer");
      }
      return chain.proceed(chain.request());
    }).build();
    player.displayManager.onEventAsync(new HeartBeatEvent(HeartBeatReceiver.getInterval()));
    assertFalse(server.isAlive());
    assertTrue(webServer(player).isAlive());
  }

  @Test
  public void regionScaleShrinksTheScreenToItsShareInTheCornerGiven() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("screenDimensions", "0,0,1910,1070").commit();
    Player player = start(cmsAddress(), "key");
    // Worked example: 1910 by 1070 at 50 % is 955 by 535, and bottom-right places it at 1910 - 955
    // = 955 across and 1070 - 535 = 535 down.
    player.displayManager.onEventMainThread(new RegionScaleEvent(50, "bottom-right"));
    assertEquals("955x535 at 955,535", player.displayManager.getScreenSize().describe());
  }

  @Test
  public void pushMessagesForCollectionAndScreenshotAreActedOn() throws Exception {
    Player player = start(cmsAddress(), "key");
    runFor(5, () -> player.displayManager.isRunning());
    // Services started during startup are cleared so only the one the push message starts is seen.
    shadowOf(app).clearStartedServices();

    // A collectNow action starts XmdsService, which the next assertion checks by class name.
    new XmrMessage("display", "{\"action\":\"collectNow\"}").handle(app);
    runFor(5, () -> shadowOf(app).peekNextStartedService() != null);
    assertEquals(XmdsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // Success is seen when the screenshot arrives in the CMS folder as received/screenshot.jpg.
    new XmrMessage("display", "{\"action\":\"screenShot\"}").handle(app);
    runFor(10, () -> Files.exists(folder.resolve("received/screenshot.jpg")));
  }
}
