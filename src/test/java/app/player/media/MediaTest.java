/*
 * Checks which class Media.create builds for each widget type. Under the "html" render every
 * listed type gets its own class, while "videoin" and "clock" both become HtmlMedia. Under the
 * "native" render a "clock" throws. Once the exoPlayerEnabled preference is false, native video
 * types fall back to the non-ExoPlayer classes.
 */
package app.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.xmds.XmdsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaTest {
    @Test
    public void createPicksTheClassForEachType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class chosen depends on stored preferences such as exoPlayerEnabled, so the test
        // starts from the state XmdsTestSupport.reset leaves.
        XmdsTestSupport.reset(context);
        Object[][] expected = {
                {"image", ImageElement.class}, {"video", ExoVideoMedia.class}, {"localvideo", ExoLocalVideoMedia.class},
                {"hls", HlsMedia.class}, {"text", TextWidget.class}, {"webpage", WebPageMedia.class}, {"flash", FlashMedia.class},
                {"ticker", TickerWidget.class}, {"embedded", EmbeddedMedia.class}, {"datasetview", DataSetMedia.class},
                {"shellcommand", ShellCommandWidget.class}, {"audio", AudioMedia.class}, {"htmlpackage", HtmlPackageMedia.class},
                // no device video input here, so "videoin" is only taken by the html renderer
                {"videoin", HtmlMedia.class}, {"clock", HtmlMedia.class}};
        for (Object[] pair : expected) {
            // The type string is the assertion message, so a failure names the type whose class
            // was wrong.
            assertEquals(pair[0].toString(), pair[1], Media.create("html", (String) pair[0]).getClass());
        }
        // Any Exception passes; the test does not pin down its type.
        assertThrows(Exception.class, () -> Media.create("native", "clock"));

        // commit() writes the preference before the next create. The classes that create picks
        // then change for the same type strings, so create reads the setting on each call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("exoPlayerEnabled", false).commit();
        assertEquals(VideoWidget.class, Media.create("native", "video").getClass());
        assertEquals(LocalVideoElement.class, Media.create("native", "localvideo").getClass());
    }
}
