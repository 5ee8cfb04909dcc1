package uk.org.galrivio.player;

import android.app.Activity;

/**
 * INTERIM, until issue 8 brings src/main/java/uk/org/galrivio/player/Player.java into the build:
 * Layout, Region and the media need the activity they play in, and Player.java needs nearly every
 * other class first. This is that activity with only the member Layout reads. Delete src/interim
 * (and its line in pom.xml) when Player.java and DisplayManager.java compile.
 */
public class Player extends Activity {
    protected DisplayManager displayManager;
}
