/*
 * Builds layouts from XLF text written into the player's file store, starts them in the Player's
 * AbsoluteLayout container, and checks view placement, scaling, timing, statistics and audio. Time
 * passes only through advance(), which moves the main looper's clock. setUp resets stored state,
 * marks the player licenced, turns ExoPlayer off in favour of the standard VideoView, and starts a
 * MediaManager. This class is registered on the default EventBus: it collects LayoutExpiredEvents
 * and forwards each MediaEvent to that MediaManager, which writes the stat rows some tests count.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.greenrobot.event.EventBus;
import app.database.DatabaseHelper;
import signage.player.common.events.LayoutExpiredEvent;
import signage.player.common.events.MediaEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutTest {
    /**
     * Format arguments are id, top, left and inner XML. Every region is 960x540 in layout units, a
     * quarter of the 1920x1080 layout.
     */
    private static final String REGION = "<region id='%s' width='960' height='540' top='%s' left='%s'>%s</region>";
    /**
     * Format arguments are id, type, duration in seconds and the options XML.
     */
    private static final String MEDIA = "<media id='%s' type='%s' render='native' duration='%s'><options>%s</options></media>";
    /**
     * The same media tag with enableStat='1'. The layout itself carries enableStat='0', so only
     * these widgets should write stats.
     */
    private static final String STAT_MEDIA = MEDIA.replace("<media", "<media enableStat='1'");

    private Player player;
    private AbsoluteLayout container;
    private MediaManager stats;
    private final List<LayoutExpiredEvent> expired = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        player = Robolectric.buildActivity(Player.class).setup().get();
        XmdsTestSupport.reset(player);
        // these tests look behind the licence check
        XmdsClient.setLicenced(player, true);
        // The container views are looked up from this content view, and every layout is built into
        // them.
        player.setContentView(R.layout.player);
        container = player.findViewById(R.id.activity_layout_container);
        PreferenceManager.getDefaultSharedPreferences(player).edit().putBoolean("exoPlayerEnabled", false).putBoolean("useStandardVideoView", true).commit();
        XmdsClient.getXmdsVersion(player, true);
        // The stat writer has to exist before this object registers, because onEvent(MediaEvent)
        // hands events to it.
        stats = new MediaManager(player);
        stats.start();
        EventBus.getDefault().register(this);
    }

    public void onEvent(LayoutExpiredEvent event) {
        expired.add(event);
    }

    public void onEvent(MediaEvent event) {
        stats.onMediaEvent(event);
    }

    /** A 1920x1080 layout (without statistics) on a display of the size given. */
    private Layout build(Bounds display, String regions) throws Exception {
        // Every layout is written as 5.xlf. Widget files follow the pattern layout_region_media,
        // as 5_2_20.html and 5_3_30.xml do below.
        write("5.xlf", ("<layout width='1920' height='1080' bgcolor='#000' background='bg.png' enableStat='0'>" + regions + "</layout>").getBytes(StandardCharsets.UTF_8));
        Layout layout = new Layout(player, display, ScheduleItem.createLayout(5), container);
        layout.constructFromFile();
        return layout;
    }

    private void write(String name, byte[] content) throws Exception {
        // The content goes to a ".part" file first, and commitFile then brings it in under its
        // final name.
        File part = FileManager.getFile(player, name + ".part");
        Files.write(part.toPath(), content);
        FileManager.getInstance(player).commitFile(player, name, part, null);
    }

    private void image(String name, int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        write(name, png.toByteArray());
    }

    /**
     * Keeps the container's child order. Tests rely on this: the background ImageView comes before
     * the widget images.
     */
    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i)))
                found.add(type.cast(container.getChildAt(i)));
        }
        return found;
    }

    /**
     * The default size is a 960x540 region at scale 0.5, which is 480x270.
     */
    private static void assertAt(View view, int left, int top) {
        assertAt(view, left + "," + top + " 480x270");
    }

    private static void assertAt(View view, String place) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        assertEquals(place, params.x + "," + params.y + " " + params.width + "x" + params.height);
    }

    private static void advance(int seconds) {
        // idleFor runs every timer that falls due within the given seconds, so widget durations
        // elapse without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void layoutPlaysFourRegionsAtTheirScaledPlaces() throws Exception {
        assertEquals(0, XmdsTestSupport.count(player, "stat"));
        image("bg.png", 64, 36);
        image("a.png", 32, 18);
        image("b.png", 16, 9);
        write("v.mp4", new byte[] {1, 2, 3});
        write("5_2_20.html", "<p>Hello</p>".getBytes(StandardCharsets.UTF_8));
        List<WebView> thirdPartyCookies = new ArrayList<>();
        // Swaps the shadow's static cookie manager for one that records each WebView allowed
        // third-party cookies.
        XmdsTestSupport.setStatic(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView view, boolean accept) {
                if (accept)
                    thirdPartyCookies.add(view);
            }
        });
        // Scale 0.5, centred 230 from the top
        Layout layout = build(new Bounds(0, 0, 960, 1000), String.format(REGION, 1, 0, 0, String.format(STAT_MEDIA, 10, "image", 5, "<uri>a.png</uri><scaleType>stretch</scaleType>")
                        + String.format(MEDIA, 11, "image", 5, "<uri>b.png</uri><scaleType>stretch</scaleType>"))
                + String.format(REGION, 2, 0, 960, String.format(MEDIA, 20, "text", 10, ""))
                + String.format(REGION, 3, 540, 0, String.format(MEDIA, 30, "webpage", 15, "<uri>http%3A%2F%2F127.0.0.1%3A1%2Fpage</uri>"))
                + String.format(REGION, 4, 540, 960, String.format(MEDIA, 40, "video", 20, "<uri>v.mp4</uri><scaleType>stretch</scaleType>")));
        // Every file the widgets name has been written, so the layout reports ready before start.
        assertTrue(layout.isReady());
        layout.start();
        // Index 0 of regions is the background region (see the maxRegions test), so get(1) is
        // region id 1.
        Region images = layout.regions.get(1);

        // Image loading is waited for while the looper idles. Two ImageViews means the background
        // plus the first widget image.
        XmdsTestSupport.waitIdling(() -> views(ImageView.class).size() == 2);
        ImageView background = views(ImageView.class).get(0);
        ImageView first = views(ImageView.class).get(1);
        // A 1920-wide background at scale 0.5 is 960 wide, and the bitmap's own 64x36 size plays
        // no part.
        assertEquals(960, background.getLayoutParams().width);
        // Region 1 at layout 0,0 lands at 0×0.5 = 0 and 0×0.5 + 230 = 230. The 230 is (1000 −
        // 1080×0.5) / 2.
        assertAt(first, 0, 230);
        // A width of 32 shows a.png (32x18) is on screen rather than b.png (16x9).
        assertEquals(32, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

        List<WebView> webViews = views(WebView.class);
        // Region 2's left of 960 scales to 480, and its top stays at the 230 offset.
        assertAt(webViews.get(0), 480, 230);
        // The text widget is served from the cache URL prefix with the scaled region width
        // appended as a query.
        assertEquals(AppSettings.getCacheUrlPrefix() + "5_2_20.html?width=480", shadowOf(webViews.get(0)).getLastLoadedUrl());
        // Region 3's top of 540 becomes 540×0.5 + 230 = 500.
        assertAt(webViews.get(1), 0, 500);
        // The CMS-encoded URI is decoded (%3A to ':', %2F to '/') before ?width=480 is added.
        assertEquals("http://127.0.0.1:1/page?width=480", shadowOf(webViews.get(1)).getLastLoadedUrl());
        // Both WebViews were allowed third-party cookies, in container order, and no other view
        // was.
        assertEquals(webViews, thirdPartyCookies);

        VideoView video = views(VideoView.class).get(0);
        assertEquals("file://" + FileManager.getFile(player, "v.mp4").getAbsolutePath(), shadowOf(video).getVideoURIString());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Gives the data source a 20-second duration so the prepared callback has media info to
        // read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(mediaPlayer).setDataSource(DataSource.toDataSource("v.mp4"));
        // Preparation is triggered by hand, and the video's position is checked only after it.
        shadowOf(video).getOnPreparedListener().onPrepared(mediaPlayer);
        assertAt(video, 480, 500);

        // Widget 10 lasts 5 seconds, so the region moves to b.png at index 1 and is not yet
        // finished.
        advance(5);
        XmdsTestSupport.waitIdling(() -> views(ImageView.class).size() == 2 && ((BitmapDrawable) views(ImageView.class).get(1).getDrawable()).getBitmap().getWidth() == 16);
        assertEquals(1, images.getCurrentIndex());
        assertFalse(images.isFinished());

        // At 10 seconds both 5-second images have played, so region 1 has finished and wrapped to
        // index 0. The 10-second text region is done, and the 15-second webpage is not.
        advance(5);
        assertTrue(images.isFinished());
        assertEquals(0, images.getCurrentIndex());
        assertTrue(layout.regions.get(2).isFinished());
        assertFalse(layout.regions.get(3).isFinished());
        assertTrue(expired.isEmpty());

        // At 20 seconds the 20-second video ends. Only now, with every region finished, is the
        // single expiry for layout 5 posted.
        advance(10);
        assertTrue(layout.regions.get(4).isFinished());
        assertEquals(1, expired.size());
        assertEquals(5, expired.get(0).getLayoutId());

        // a.png (stats on) has played twice, b.png (stats off) once
        XmdsTestSupport.waitFor(() -> XmdsTestSupport.count(player, "stat") == 2);
        // DISTINCT returning one row means every stat row belongs to media 10 on layout 5. b.png
        // and the other widgets wrote none.
        try (Cursor rows = DatabaseHelper.getInstance(player).getReadableDatabase().rawQuery("SELECT DISTINCT type, layoutid, mediaid FROM stat", null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("media 5 10", rows.getString(0) + " " + rows.getInt(1) + " " + rows.getString(2));
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void audioWidgetAndAudioChildPlayThroughMediaPlayerUntilTheLayoutStops() throws Exception {
        image("bg.png", 64, 36);
        image("a.png", 32, 18);
        write("tone.wav", new byte[] {1, 2, 3});
        List<ShadowMediaPlayer> audio = new ArrayList<>();
        // Every data source reports 60 seconds, and the create listener captures each MediaPlayer
        // shadow as it is made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> audio.add(shadow));
        // Region 1 holds a 10-second audio widget. Region 2 loops a 5-second image whose <audio>
        // child plays tone.wav at volume 50 without looping.
        Layout layout = build(new Bounds(0, 0, 1920, 1080), String.format(REGION, 1, 0, 0, String.format(MEDIA, 10, "audio", 10, "<uri>tone.wav</uri>"))
                + String.format(REGION, 2, 0, 960, "<options><loop>1</loop></options>" + String.format(MEDIA, 20, "image", 5, "<uri>a.png</uri>").replace("</media>", "<audio><uri loop='0' volume='50'>tone.wav</uri></audio></media>")));
        layout.start();

        // Waits for both players and both ImageViews, the background and a.png.
        XmdsTestSupport.waitIdling(() -> audio.size() == 2 && views(ImageView.class).size() == 2);
        DataSource tone = DataSource.toDataSource("file://" + FileManager.getFile(player, "tone.wav").getAbsolutePath());
        List<Float> volumes = new ArrayList<>();
        for (ShadowMediaPlayer playing : audio) {
            assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
            assertEquals(tone, playing.getDataSource());
            volumes.add(playing.getLeftVolume());
        }
        // the widget at full volume, the child at the volume its <uri> gives
        assertTrue(volumes.toString(), volumes.contains(1f) && volumes.contains(50f));

        // the image plays again (its region loops) and so does its child
        advance(5);
        // The replay created a third MediaPlayer, so each play of the child gets a new player.
        assertEquals(3, audio.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.get(2).getState());

        // Stopping the layout ends all three players, including the ones from earlier plays.
        layout.stop(true);
        for (ShadowMediaPlayer stopped : audio) {
            assertEquals(ShadowMediaPlayer.State.END, stopped.getState());
        }
    }

    @Test
    public void aWidgetsDelayKeepsItsRegionThatManySecondsLonger() throws Exception {
        image("bg.png", 64, 36);
        image("a.png", 32, 18);
        Layout layout = build(new Bounds(0, 0, 1920, 1080), String.format(REGION, 1, 0, 0, String.format(MEDIA, 10, "image", 5, "<uri>a.png</uri>"))
                + String.format(REGION, 2, 0, 960, String.format(MEDIA, 20, "image", 20, "<uri>a.png</uri>")));
        Region region = layout.regions.get(1);
        // The delay is set before start. The 5-second widget plus 2 seconds of delay should finish
        // the region at 7 seconds, which lies between the 6 and the 8 checked below.
        region.findWidget(10).setDelay(2);
        layout.start();
        advance(6);
        assertFalse(region.isFinished());
        advance(2);
        assertTrue(region.isFinished());
    }

    /**
     * With useMultipleDecoders on, the looping 5-second video region gets a new VideoView when the
     * video plays again.
     */
    @Test
    public void aVideoPlayedAgainWaitsUntilItsNewViewIsPrepared() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(player).edit().putBoolean("useMultipleDecoders", true).commit();
        image("bg.png", 64, 36);
        image("a.png", 32, 18);
        write("v.mp4", new byte[] {1, 2, 3});
        build(new Bounds(0, 0, 1920, 1080), String.format(REGION, 1, 0, 0, "<options><loop>1</loop></options>" + String.format(MEDIA, 10, "video", 5, "<uri>v.mp4</uri>"))
                + String.format(REGION, 2, 0, 960, String.format(MEDIA, 20, "image", 20, "<uri>a.png</uri>"))).start();
        VideoView first = views(VideoView.class).get(0);
        MediaPlayer mediaPlayer = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        shadowOf(mediaPlayer).setDataSource(DataSource.toDataSource("v.mp4"));
        // Only the first view is prepared by hand. The second never is, so it must stay paused.
        shadowOf(first).getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(first.isPlaying());

        advance(5);
        VideoView second = views(VideoView.class).get(0);
        assertTrue(first != second);
        assertFalse(second.isPlaying());
    }

    @Test
    public void widgetsTakenAgainFromTheDrawerKeepTheirAddresses() throws Exception {
        // Both a stored xmdsVersion of 3 and the forced re-read come before the layout is built.
        PreferenceManager.getDefaultSharedPreferences(player).edit().putInt("xmdsVersion", 3).commit();
        XmdsClient.getXmdsVersion(player, true);
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which the ticker URI reads back
        // through getAddress().getPort().
        HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feed.createContext("/feed", exchange -> {
            fetched.incrementAndGet();
            byte[] rss = "<rss><channel><item><title>One</title></item></channel></rss>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        feed.start();
        try {
            // a feed address as the CMS encodes it, and a page address given as it is
            Layout layout = build(new Bounds(0, 0, 960, 1000), String.format(REGION, 3, 540, 0, "") + "<drawer id='9'>"
                    + String.format(MEDIA, 30, "ticker", 10, "<uri>http%3A%2F%2F127.0.0.1%3A" + feed.getAddress().getPort() + "%2Ffeed</uri>").replace("</media>", "<raw><template>[Title]</template></raw></media>")
                    + String.format(MEDIA, 31, "webpage", 10, "<uri>http://127.0.0.1:1/page?q=a%20b+c</uri>") + "</drawer>");
            // Each pass takes widget 31, then widget 30, from drawer 9 into region 3.
            for (int taken = 1; taken <= 2; taken++) {
                layout.attachWidget(3, 31);
                // The page URI's own encoding (a%20b+c) is kept, and width is appended with '&'
                // because a query already exists.
                assertEquals("http://127.0.0.1:1/page?q=a%20b+c&width=480", shadowOf(views(WebView.class).get(0)).getLastLoadedUrl());
                layout.attachWidget(3, 30);
                // The fetch count equals the pass number, so the second attach fetched the feed
                // again instead of reusing 5_3_30.xml.
                assertEquals(taken, fetched.get());
                // the feed is due again
                FileManager.getFile(player, "5_3_30.xml").setLastModified(System.currentTimeMillis() - 600000);
            }
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it listening.
            feed.stop(0);
        }
    }

    @Test
    public void defaultLayoutPlaysFromTheBundledAssets() throws Exception {
        // The bundled default layout and its images are copied into the store, so Layout.create
        // finds them without a schedule.
        for (String asset : new String[] {"0.xlf", "logo.png", "splash.png"}) {
            FileManager.getInstance(player).copyAsset(player, asset);
        }
        Layout layout = Layout.create(player, new Bounds(0, 0, 1920, 1080), container);
        assertTrue(layout.isDefaultLayout() && layout.isReady());
        layout.start();
        XmdsTestSupport.waitIdling(() -> views(ImageView.class).size() == 2);
        assertAt(views(ImageView.class).get(0), "0,0 1920x1080");
        // The 640x360 image is centred: (1920 − 640) / 2 = 640 and (1080 − 360) / 2 = 360.
        assertAt(views(ImageView.class).get(1), "640,360 640x360");
    }

    @Test
    public void notLicencedTheDefaultLayoutCarriesTheNotice() throws Exception {
        XmdsClient.setLicenced(player, false);
        PreferenceManager.getDefaultSharedPreferences(player).edit().putInt("xmdsVersion", 3).commit();
        XmdsClient.getXmdsVersion(player, true);
        for (String asset : new String[] {"0.xlf", "logo.png", "splash.png"}) {
            FileManager.getInstance(player).copyAsset(player, asset);
        }
        Layout.create(player, new Bounds(0, 0, 1920, 1080), container).start();

        WebView notice = views(WebView.class).get(0);
        // a band across the middle (addLicenceNotice gives the widget last + 1 as its left)
        AbsoluteLayout.LayoutParams band = (AbsoluteLayout.LayoutParams) notice.getLayoutParams();
        // A band 100 high is centred vertically: (1080 − 100) / 2 = 440.
        assertEquals("440 1920x100", band.y + " " + band.width + "x" + band.height);
        String page = shadowOf(notice).getLastLoadedUrl().replaceAll("^file://|\\?.*$", "");
        assertTrue(new String(Files.readAllBytes(new File(page).toPath()), StandardCharsets.UTF_8).contains("This Player is not licenced."));
    }

    @Test
    public void legacyTextAndTickerBuildTheirPagesFromTheTemplate() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(player).edit().putInt("xmdsVersion", 3).commit();
        XmdsClient.getXmdsVersion(player, true);
        byte[] feed = "<rss><channel><item><title>One</title></item><item><title>Two</title></item></channel></rss>".getBytes(StandardCharsets.UTF_8);
        // The feed files are written ahead, so both tickers build from them.
        write("5_3_30.xml", feed);
        write("5_4_40.xml", feed);
        // %% stands for a literal percent in String.format. The template's escaped <b> becomes
        // markup in each item.
        String ticker = "<media id='%s' type='ticker' render='native' duration='10'><options><uri>http%%3A%%2F%%2F127.0.0.1%%3A1%%2Ffeed</uri>%s</options><raw><template>&lt;b&gt;[Title]&lt;/b&gt;</template></raw></media>";
        build(new Bounds(0, 0, 960, 1000), String.format(REGION, 2, 0, 960, "<media id='20' type='text' render='native' duration='10'><raw><text>&lt;p&gt;Hi&lt;/p&gt;</text></raw></media>")
                + String.format(REGION, 3, 540, 0, String.format(ticker, 30, ""))
                + String.format(REGION, 4, 540, 960, String.format(ticker, 40, "<durationIsPerItem>1</durationIsPerItem><numItems>1</numItems>"))).start();

        String tickerPage = new String(Files.readAllBytes(FileManager.getFile(player, "5_3_30.html").toPath()), StandardCharsets.UTF_8);
        // Each feed item becomes one XiboRssItem div, with [Title] replaced by the item's title.
        assertTrue(tickerPage, tickerPage.contains("<div class=\"XiboRssItem\"><b>One</b></div><div class=\"XiboRssItem\"><b>Two</b></div>"));
        // 10 seconds for each item shown: one of the feed's two
        tickerPage = new String(Files.readAllBytes(FileManager.getFile(player, "5_4_40.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(tickerPage, tickerPage.contains("duration: 10,") && tickerPage.contains("durationIsPerItem: true"));

        File page = FileManager.getFile(player, "5_2_20.html");
        // The text page is loaded from its file with the scaled width of 480.
        assertEquals("file://" + page.getAbsolutePath() + "?width=480", shadowOf(views(WebView.class).get(0)).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // The page is sized to the scaled region (480x270), holds the decoded text, and loads the
        // render script from the storage directory.
        assertTrue(html, html.contains("width: 480px; height: 270px;") && html.contains("<div id=\"innerContent\"><p>Hi</p></div>") && html.contains("durationIsPerItem: false") && html.contains(FileManager.getStorageDir(player) + "/legacy_xibo-text-render.js"));
    }

    @Test
    public void exoPlayerVideoGetsItsViewAndLetsGoOfItWhenStopped() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(player).edit().putBoolean("exoPlayerEnabled", true).commit();
        write("v.mp4", new byte[] {1, 2, 3});
        Layout layout = build(new Bounds(0, 0, 960, 1000), String.format(REGION, 4, 540, 960, String.format(MEDIA, 40, "video", 20, "<uri>v.mp4</uri>")));
        layout.start();
        // ExoPlayer video shows through a TextureView added on start and removed when the layout
        // stops.
        assertEquals(1, views(TextureView.class).size());
        layout.stop(true);
        assertEquals(0, views(TextureView.class).size());
    }

    @Test
    public void layoutWithoutRegionsIsRefusedAndItsFileRemoved() throws Exception {
        try {
            build(new Bounds(0, 0, 960, 1000), "");
            fail();
        } catch (Exception e) {
            // A layout with no regions is refused with this message, and its 5.xlf is deleted.
            assertEquals("Unable to create layout", e.getMessage());
        }
        assertFalse(FileManager.getFile(player, "5.xlf").exists());
    }

    @Test
    public void aRegionLimitBuildsAsManyRegionsAsItAllows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(player).edit().putString("maxRegions", "2").commit();
        Layout layout = build(new Bounds(0, 0, 1920, 1080), String.format(REGION, 1, 0, 0, "") + String.format(REGION, 2, 0, 960, "") + String.format(REGION, 3, 540, 0, ""));
        // A limit of 2 keeps regions 1 and 2 and drops region 3. The background region is listed
        // first and is not counted.
        assertEquals("[background, 1, 2]", layout.regions.stream().map(region -> region.regionId).collect(Collectors.toList()).toString());
    }

    @Test
    public void layoutIsCentredSidewaysAndResizedWithItsRegions() throws Exception {
        image("a.png", 32, 18);
        // the device takes external sources
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(new Intent("php.intent.action.EXTERNAL_SOURCE_VIEW"), new ResolveInfo());
        // A 1000x540 display: scale 0.5, 20 spare columns each side
        Layout layout = build(new Bounds(0, 0, 1000, 540), String.format(REGION, 1, 540, 960, String.format(MEDIA, 10, "image", 10, "<uri>a.png</uri><scaleType>stretch</scaleType>"))
                + String.format(REGION, 2, 0, 0, String.format(MEDIA, 20, "videoin", 10, "")));
        Region region = layout.regions.get(1);
        // Region 1 at layout 960,540: 960×0.5 + 20 = 500 and 540×0.5 = 270.
        assertEquals("480x270 at 500,270", region.getBounds().describe());
        assertEquals("960x540 at 20,0", layout.getBounds().describe());

        layout.start();
        Intent source = shadowOf(player.getApplication()).getBroadcastIntents().get(0);
        // The external-source broadcast carries region 2's screen place, shifted by the 20 spare
        // columns.
        assertEquals("20,0 480x270", source.getIntExtra("x_position", -1) + "," + source.getIntExtra("y_position", -1) + " " + source.getIntExtra("width", -1) + "x" + source.getIntExtra("height", -1));
        XmdsTestSupport.waitIdling(() -> !views(ImageView.class).isEmpty());
        // Resizing to 1920x1080 makes the scale 1 with no margin, and the region and its ImageView
        // follow.
        layout.resizeTo(new Bounds(0, 0, 1920, 1080));
        assertEquals("960x540 at 960,540", region.getBounds().describe());
        assertAt(views(ImageView.class).get(0), "960,540 960x540");
    }

    @Test
    public void missingFilesAndUnknownTypesAreSkippedAndAnExpiringLayoutEnds() throws Exception {
        image("bg.png", 64, 36);
        image("a.png", 32, 18);
        Layout layout = build(new Bounds(0, 0, 1920, 1080), String.format(REGION, 1, 0, 0, String.format(MEDIA, 10, "image", 30, "<uri>gone.png</uri>") + String.format(MEDIA, 12, "clock", 30, "")
                        + String.format(MEDIA, 11, "image", 30, "<uri>a.png</uri>"))
                + String.format(REGION, 2, 0, 960, String.format(MEDIA, 20, "image", 30, "<uri>gone.png</uri>")));
        Region playing = layout.regions.get(1);
        Region empty = layout.regions.get(2);
        // The clock cannot be built under the native render, so it is left out and two widgets
        // remain.
        assertEquals(2, playing.getMediaCount());
        assertTrue(playing.isReady());
        assertFalse(empty.isReady());
        // One region with no playable widget makes the whole layout not ready.
        assertFalse(layout.isReady());

        layout.start();
        XmdsTestSupport.waitIdling(() -> views(ImageView.class).size() == 2);
        // The missing gone.png is passed over, so playback starts at a.png (index 1).
        assertEquals(1, playing.getCurrentIndex());
        assertTrue(empty.isFinished());
        assertFalse(playing.isFinished());

        layout.markExpiring();
        // Once marked expiring, the region finishes after 10 seconds, well before a.png's 30,
        // still on index 1, and one expiry is posted.
        advance(10);
        assertTrue(playing.isFinished());
        assertEquals(1, playing.getCurrentIndex());
        assertEquals(1, expired.size());
    }
}
