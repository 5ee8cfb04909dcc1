package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the player in Robolectric, its host, through its launch intent, and does the host's part while it runs: runs the main
 * looper, starts and binds (robolectric.bindRealServices) the services it asks for, delivers the alarms it sets and opens
 * the media it plays, as a device would. Prints the log as it goes and, at the end, what is on screen, with a PNG of it.
 * Not a test: run it with the README's start command.
 *
 * System properties: launcher.cms (CMS address), launcher.key (CMS key), launcher.seconds (how long
 * to run), launcher.png (where to write the screen), launcher.display (display name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerLauncher {
  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.setProperty("robolectric.bindRealServices", "true");
    Result result = JUnitCore.runClasses(PlayerLauncher.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    // The media framework opens every file the player plays (Robolectric's MediaPlayer plays each for a minute, silently).
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("serverAddress", System.getProperty("launcher.cms", ""))
        .putString("serverKey", System.getProperty("launcher.key", ""))
        .putString("displayName", System.getProperty("launcher.display", "Robolectric"))
        .commit();

    // As a device's home screen does: the activity that the manifest declares as the package's launcher.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(PlayerLauncher.<Activity>componentClass(launch), launch).setup();
    long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 60) * 1000;
    while (System.currentTimeMillis() < end) {
      long tick = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      startServices(app);
      controller = startActivity(controller);
      deliverAlarms(app);
      Thread.sleep(Math.max(0, 100 - (System.currentTimeMillis() - tick)));
    }

    View root = controller.get().getWindow().getDecorView();
    System.out.println("=== Screen of " + controller.get().getClass().getSimpleName());
    describe(root, "");
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    String png = System.getProperty("launcher.png", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("=== Screen drawn to " + png);
    controller.pause().stop().destroy();
  }

  /** Brings up an activity of the program that the one in front started, as the device would. */
  private static ActivityController<? extends Activity> startActivity(ActivityController<? extends Activity> front) throws Exception {
    Intent intent = shadowOf(front.get()).getNextStartedActivity();
    if (intent == null || intent.getComponent() == null) {
      return front;
    }
    System.out.println("=== Started " + intent.getComponent().getClassName());
    return Robolectric.buildActivity(PlayerLauncher.<Activity>componentClass(intent), intent).setup();
  }

  private void startServices(Application app) throws Exception {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Robolectric.buildService(PlayerLauncher.<Service>componentClass(intent), intent).create().startCommand(0, 1);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> Class<? extends T> componentClass(Intent intent) throws ClassNotFoundException {
    return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
  }

  private static void deliverAlarms(Application app) {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
      boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
      long now = rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
      if (alarm.triggerAtTime <= now) {
        alarms.fireAlarm(alarm);
      }
    }
  }

  private static void describe(View view, String indent) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
    }
    line.append(" [").append(at[0]).append(',').append(at[1]).append(' ')
        .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
    if (view.getVisibility() != View.VISIBLE) {
      line.append(" hidden");
    }
    if (view instanceof TextView) {
      line.append(" text=\"").append(((TextView) view).getText()).append('"');
    }
    if (view instanceof ImageView) {
      Drawable drawable = ((ImageView) view).getDrawable();
      line.append(drawable == null ? " no image" : " image " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
    }
    if (view instanceof WebView) {
      ShadowWebView web = shadowOf((WebView) view);
      line.append(" url=").append(web.getLastLoadedUrl());
      if (web.getLastLoadDataWithBaseURL() != null) {
        line.append(" html=").append(web.getLastLoadDataWithBaseURL().data);
      }
    }
    if (view instanceof VideoView) {
      line.append(" video=").append(shadowOf((VideoView) view).getVideoURIString());
    }
    System.out.println(line);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        describe(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
