/*
 * Exercises the schedule assessment on its own, without an activity. Each test writes a
 * schedule.xml into the library, runs one assessment through assess, and inspects the
 * ScheduleChangeNotifyEvent and the other events the recorder caught, along with the next alarm in
 * the shadow AlarmManager. Location comes from simulated GPS fixes fed to a started GeoManager.
 * The ad exchange tests launch a separate Java process that serves a prepared folder and logs the
 * impressions it receives. Schedule times are minutes relative to a fixed now, so windows,
 * priorities and the next check time can be asserted exactly.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import ads.geo.Ad;
import ads.geo.AdspaceExchangeManager;
import ads.geo.ImpressionDispatcher;
import app.database.DatabaseHelper;
import h.a.a.faults.FaultManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.ConnectionPool;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import signage.player.common.events.EventRecorder;
import signage.player.common.events.NextScheduleCheckEvent;
import signage.player.common.events.OverrideAction;
import signage.player.common.events.ScheduleChangeNotifyEvent;
import signage.player.common.events.ScheduleCheckEvent;
import signage.player.common.events.ScheduleDefaultChangeNotifyEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleManagerTest {
  /**
   * Same pattern as the fromdt and todt attributes, whole seconds only.
   */
  private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  /**
   * A closed GeoJSON square from longitude -0.2 to 0.0 and latitude 51.4 to 51.6, its first corner
   * repeated to close the ring; the point 51.5, -0.1 lies inside it and 48.85, 2.35 outside.
   */
  private static final String FENCE = "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\","
      + "\"coordinates\":[[[-0.2,51.4],[0.0,51.4],[0.0,51.6],[-0.2,51.6],[-0.2,51.4]]]}}";

  private final Context context = RuntimeEnvironment.getApplication();
  private final EventRecorder events = new EventRecorder();
  /**
   * Truncated to whole seconds in setUp because the schedule text drops milliseconds; otherwise
   * now.plusMinutes(10) in millis would not equal the alarm time parsed back from that text.
   */
  private LocalDateTime now;

  @Before
  public void setUp() throws Exception {
    XmdsTestSupport.reset(context);
    // these tests look behind the licence check
    XmdsClient.setLicenced(context, true);
    events.register();
    // Granted before GeoManager starts, so the fixes that locate simulates can reach it.
    shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    new GeoManager(context).start();
    now = LocalDateTime.now().withMillisOfSecond(0);
    // Writes every file the schedules below name, so only missing.png and absent.jpg, used by the
    // dependant test, are absent from the library.
    for (String file : new String[]{"1.xlf", "2.xlf", "3.xlf", "4.xlf", "7.xlf", "10.xlf", "20.xlf", "present.png"}) {
      put(file, "<layout/>");
    }
  }

  @After
  public void tearDown() {
    events.unregister();
  }

  private void put(String name, String content) throws Exception {
    FileManager.getInstance(context).commitText(context, name, content);
  }

  private String at(int minutes) {
    return FORMAT.print(now.plusMinutes(minutes));
  }

  /** A layout item from minutes `from` to minutes `to` from now, with more attributes. */
  private String layout(int file, int from, int to, String more) {
    // The schedule id equals the file number and every item lasts 60 s, so ids map straight back
    // to layouts.
    return "<layout file=\"" + file + "\" fromdt=\"" + at(from) + "\" todt=\"" + at(to) + "\" scheduleid=\"" + file
        + "\" duration=\"60\" " + more + "/>";
  }

  private void schedule(String... items) throws Exception {
    // Layout 10 is the default in every schedule these tests write.
    put("schedule.xml", "<schedule><default file=\"10\"/>" + String.join("", items) + "</schedule>");
  }

  private ScheduleChangeNotifyEvent assess(ArrayList<ScheduleItem> items, ArrayList<ScheduleItem> overlays, ArrayList<OverrideAction> overrides, AdspaceExchangeManager exchange) {
    // Only events posted by this assessment are searched, from index from onward; the first change
    // event is returned, or null when none was posted, as after an invalid schedule.
    int from = events.events.size();
    new ScheduleManager(context, exchange).assessSchedule(items, overlays, overrides, 0);
    for (Object event : events.events.subList(from, events.events.size())) {
      if (event instanceof ScheduleChangeNotifyEvent) {
        return (ScheduleChangeNotifyEvent) event;
      }
    }
    return null;
  }

  private ScheduleChangeNotifyEvent assess() {
    // Empty current items, overlays and overrides, and no ad exchange.
    return assess(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null);
  }

  private static List<Integer> ids(List<ScheduleItem> items) {
    return items.stream().map(si -> si.layoutId).collect(Collectors.toList());
  }

  private void locate(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // updates come at most every 2 s
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // The 3 s idle lets this fix clear the update interval since the previous one; the time stamps
    // are set afterwards so the fix is fresh when delivered.
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    // Idling delivers the fix to the registered listeners.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private long alarmAt() {
    // Trigger time of the earliest alarm still scheduled.
    return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
  }

  @Test
  public void scheduleInTheLibraryGivesRotationDefaultOverlayCommandAndNextAlarm() throws Exception {
    File stamp = new File(context.getCacheDir(), "stamp.txt");
    // The command below runs the shell line stored under command_ plus its code, appending ran to
    // the stamp file.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("command_stamp", "echo ran >> " + stamp).commit();
    // Inside the fence, so geo-aware layout 3 qualifies.
    locate(51.5, -0.1);
    // Layout 1 ended an hour ago and layout 2 starts in 10 minutes, so of the three only 3 is in
    // window now, despite 2's higher priority.
    schedule(layout(1, -120, -60, "priority=\"0\""),
        layout(2, 10, 120, "priority=\"2\""),
        layout(3, -60, 30, "priority=\"0\" isGeoAware=\"1\" geoLocation='" + FENCE + "'"),
        "<overlays><overlay file=\"20\" fromdt=\"" + at(-60) + "\" todt=\"" + at(120) + "\" priority=\"0\" scheduleid=\"20\"/></overlays>",
        "<command code=\"stamp\" date=\"" + at(0) + "\"/>");

    ScheduleChangeNotifyEvent change = assess();

    assertEquals(List.of(3), ids(change.items));
    assertEquals(List.of(20), ids(change.overlays));
    assertEquals(10, events.last(ScheduleDefaultChangeNotifyEvent.class).item.layoutId);
    // Waits for the command's output, then 300 ms more, so the single line checked below shows it
    // ran once and not repeatedly.
    XmdsTestSupport.waitFor(() -> stamp.length() > 0);
    Thread.sleep(300);
    assertEquals(List.of("ran"), Files.readAllLines(stamp.toPath()));
    // the nearest window edge is layout 2's start
    long edge = now.plusMinutes(10).toDateTime().getMillis();
    // Layout 2 starts at +10 minutes, before layout 3 ends at +30 and the overlay at +120, so the
    // alarm and the NextScheduleCheckEvent both name now plus 10 minutes.
    assertEquals(edge, alarmAt());
    assertEquals(edge, events.last(NextScheduleCheckEvent.class).getTime().toDateTime().getMillis());

    // the alarm makes the display assess its schedule again
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    // A check raised by the alarm is not forced.
    assertFalse(events.last(ScheduleCheckEvent.class).isForce());

    // out of the fence, layout 3 leaves the rotation
    locate(48.85, 2.35);
    // Passing the earlier items as the current ones lets the assessment drop 3 once the fix lies
    // outside the fence, leaving the rotation empty.
    assertEquals(List.of(), ids(assess(change.items, change.overlays, new ArrayList<>(), null).items));
  }

  @Test
  public void notLicencedTheScheduleIsTheSplashOnly() throws Exception {
    // Overrides the licence set in setUp.
    XmdsClient.setLicenced(context, false);
    schedule(layout(1, -60, 60, "priority=\"0\""));

    ScheduleChangeNotifyEvent change = assess();

    // The rotation becomes one splash item with layout id 0 in place of the scheduled layout 1.
    assertEquals(List.of(0), ids(change.items));
    assertEquals("splash", change.items.get(0).type);
  }

  @Test
  public void highestPriorityAndShareOfVoiceAreInterleavedOverAnHour() throws Exception {
    // Layouts 1 and 2 have priority 2; 3 and 4 have priority 0, but 4 carries a share of voice of
    // 120 s with 30 s plays.
    schedule(layout(1, -60, 60, "priority=\"2\""), layout(2, -60, 60, "priority=\"2\""), layout(3, -60, 60, "priority=\"0\""),
        "<layout file=\"4\" fromdt=\"" + at(-60) + "\" todt=\"" + at(60) + "\" scheduleid=\"4\" priority=\"0\" duration=\"30\" shareOfVoice=\"120\"/>");

    List<Integer> rotation = ids(assess().items);

    // 4 plays of 30 s fill the share; 3480 s are left for 58 plays of 1 and 2, the priority 2 layouts
    assertEquals(List.of(1, 4, 2, 1, 2), rotation.subList(0, 5));
    assertEquals(4, Collections.frequency(rotation, 4));
    assertEquals(29, Collections.frequency(rotation, 1));
    assertEquals(29, Collections.frequency(rotation, 2));
    // Layout 3, priority 0 with no share of voice, is left out by the higher-priority pair.
    assertFalse(rotation.contains(3));
  }

  @Test
  public void itemsWithMissingDependantsAreDroppedAndMissingGlobalDependantsInterrupt() throws Exception {
    // Layout 1 names a missing file in its dependents attribute and is dropped; layout 2's
    // dependents element names a file that exists, so it stays; the schedule-wide dependants
    // element names an absent file, which marks the change as interrupted.
    schedule(layout(1, -60, 60, "priority=\"0\" dependents=\"missing.png\""),
        "<layout file=\"2\" fromdt=\"" + at(-60) + "\" todt=\"" + at(60) + "\" scheduleid=\"2\" priority=\"0\"><dependents><file>present.png</file></dependents></layout>",
        "<dependants><file>absent.jpg</file></dependants>");

    ScheduleChangeNotifyEvent change = assess();

    assertEquals(List.of(2), ids(change.items));
    assertTrue(change.interrupted);
  }

  @Test
  public void overridesReplaceTheRotationUntilTheyExpire() throws Exception {
    schedule(layout(1, -60, 60, "priority=\"0\""));
    // A replace override showing layout 7; the second queues layout 4 with a date a minute ago and
    // a duration of 1, so it has run out; the third is flagged excluded.
    OverrideAction current = new OverrideAction("replace", 7, 60, false);
    OverrideAction expired = new OverrideAction("queue", 4, 1, false);
    expired.date = LocalDateTime.now().minusMinutes(1);
    OverrideAction excluded = new OverrideAction("queue", 2, 0, false);
    excluded.excluded = true;
    ArrayList<OverrideAction> overrides = new ArrayList<>(List.of(current, expired, excluded));
    long before = System.currentTimeMillis();

    ScheduleChangeNotifyEvent change = assess(new ArrayList<>(), new ArrayList<>(), overrides, null);

    assertEquals(List.of(7), ids(change.items));
    assertEquals(current.groupId, change.items.get(0).groupId);
    // The expired override is removed from the caller's list in place, while the excluded one
    // stays there though it does not play.
    assertEquals(List.of(current, excluded), overrides);
    // the next check is 10 s away while an override plays
    long alarm = alarmAt();
    // The bounds bracket the call, since the alarm was set at some moment between before and this
    // check.
    assertTrue(alarm >= before + 10000 && alarm <= System.currentTimeMillis() + 10000);
  }

  @Test
  public void anInvalidScheduleKeepsTheLastOne() throws Exception {
    schedule(layout(1, -60, 60, "priority=\"0\""),
        "<overlays><overlay file=\"20\" fromdt=\"" + at(-60) + "\" todt=\"" + at(60) + "\" priority=\"0\" scheduleid=\"20\"/></overlays>");
    ScheduleChangeNotifyEvent change = assess();
    // A truncated schedule.xml that cannot be parsed.
    put("schedule.xml", "<schedule><layout file=\"2\"");

    // No change event comes from the broken file, so the items from the first assessment stay in
    // force.
    assertNull(assess(change.items, change.overlays, new ArrayList<>(), null));
    assertTrue(events.last(NextScheduleCheckEvent.class) != null);
  }

  /** Starts the ad exchange stand-in on the folder and points the settings at it. */
  private Process startExchange(File folder) throws Exception {
    // Runs the exchange's single Java source file with the current JVM, which compiles and starts
    // it; its first line of output names the URL it listens on.
    Process standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        new File("stubs/adexchange/AdExchangeStandIn.java").getAbsolutePath(), folder.getPath()).start();
    String url = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().replace("listening on ", "");
    // Turns the exchange on at that URL, with a hardware key identifying this display.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("adspaceEnabled", true).putString("adspaceExchangeUrl", url)
        .putString("hardwareKey", "display1").commit();
    // The caller must destroy the returned process, which the tests do in finally.
    return standIn;
  }

  @Test
  public void anAdSlotFromTheExchangeJoinsTheRotationAndItsImpressionIsRecorded() throws Exception {
    File folder = new File(context.getCacheDir(), "exchange");
    new File(folder, "media").mkdirs();
    Files.write(new File(folder, "media/ad.png").toPath(), new byte[]{1, 2, 3});
    // A share of voice of 60 over ads averaging 15 gives 60 / 15 = 4 ad slots, the count asserted
    // below.
    Files.write(new File(folder, "headers.properties").toPath(), "sov=60\navgDuration=15\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(folder, "prefetch.json").toPath(), "[\"{base}/media/ad.png\"]".getBytes(StandardCharsets.UTF_8));
    // A single inline ad with one impression URL and a 1920 by 1080 PNG, the size acquireAd asks
    // for later.
    Files.write(new File(folder, "request.xml").toPath(), ("<VAST version=\"2.0\"><Ad id=\"a1\"><InLine><AdTitle>Ad</AdTitle>"
        + "<Impression>{base}/impression?ad=a1</Impression><Creatives><Creative id=\"c1\"><Linear><Duration>00:00:15.000</Duration>"
        + "<MediaFiles><MediaFile type=\"image/png\" width=\"1920\" height=\"1080\">{base}/media/ad.png</MediaFile></MediaFiles>"
        + "</Linear></Creative></Creatives></InLine></Ad></VAST>").getBytes(StandardCharsets.UTF_8));
    Process standIn = startExchange(folder);
    try {
      schedule(layout(1, -60, 60, "priority=\"0\""));
      FaultManager.init(context);
      AdspaceExchangeManager exchange = new AdspaceExchangeManager(context);

      List<ScheduleItem> rotation = assess(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), exchange).items;

      // Ad slots are marked by getAdSpace among the ordinary layout items of the rotation.
      assertEquals(4, rotation.stream().filter(ScheduleItem::getAdSpace).count());
      // the layout built for the slot takes the ad, and the widget showing it sends its impressions
      Ad ad = exchange.acquireAd(1920, 1080);
      for (String impression : ad.impressionUrls) {
        new ImpressionDispatcher(context, impression, LocalDateTime.now()).run();
      }
      File log = new File(folder, "impressions.log");
      // The exchange logs each impression it receives, and the dispatcher has added a t parameter
      // to the URL.
      assertTrue(log.exists() && Files.readAllLines(log.toPath()).get(0).contains("/impression?ad=a1&t="));
    } finally {
      standIn.destroy();
    }
  }

  @Test
  public void aQueuedImpressionGoesWithTheNextOneAndTheSharedDatabaseStaysOpen() throws Exception {
    File folder = new File(context.getCacheDir(), "exchange");
    folder.mkdirs();
    Process standIn = startExchange(folder);
    try {
      // The exchange URL ends in /vast/device; stripping that gives the base the impression paths
      // hang off.
      String base = AppSettings.getAdspaceExchangeUrl().replace("/vast/device", "");
      // another user holds the shared database meanwhile, as a stat submission does while it sends
      SQLiteDatabase shared = DatabaseHelper.getInstance(context).getWritableDatabase();
      ContentValues queued = new ContentValues();
      queued.put("url", base + "/impression?ad=queued");
      // A row in adspaceex is an impression queued from an earlier send, waiting its turn.
      shared.insert("adspaceex", null, queued);

      new ImpressionDispatcher(context, base + "/impression?ad=fresh", LocalDateTime.now()).run();

      List<String> sent = Files.readAllLines(new File(folder, "impressions.log").toPath());
      // The fresh impression goes first and the queued one after, leaving the table empty;
      // querying through the shared handle also shows the dispatcher did not close the database
      // under the other user.
      assertTrue(sent.get(0).contains("ad=fresh&t=") && sent.get(1).contains("ad=queued"));
      assertEquals(0, DatabaseUtils.queryNumEntries(shared, "adspaceex"));
    } finally {
      standIn.destroy();
    }
  }

  @Test
  public void errorReportsToTheExchangeReleaseTheirConnections() throws Exception {
    File folder = new File(context.getCacheDir(), "exchange");
    new File(folder, "media").mkdirs();
    Files.write(new File(folder, "media/pixel.gif").toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a'});
    // a wrapper without a tag URI is reported (302) to its error URLs, each answered with a pixel
    Files.write(new File(folder, "request.xml").toPath(), ("<VAST version=\"2.0\"><Ad id=\"a1\"><Wrapper>"
        + "<Error>{base}/media/pixel.gif?err=[ERRORCODE]</Error><Error>{base}/media/pixel.gif?e=[ERRORCODE]</Error>"
        + "</Wrapper></Ad></VAST>").getBytes(StandardCharsets.UTF_8));
    Process standIn = startExchange(folder);
    try {
      // Forcing a refresh fetches the wrapper and sends both of its error reports.
      new AdspaceExchangeManager(context).refreshAds(true);

      // The pool is read through a client built from XmdsClient's builder; it must hold
      // connections, and all of them idle means no report left its response open.
      ConnectionPool pool = XmdsClient.httpClientBuilder().build().connectionPool();
      assertTrue(pool.connectionCount() > 0);
      assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    } finally {
      standIn.destroy();
    }
  }
}
