/*
 * Passes Android system UI visibility changes to the player: the bars count as shown only when the
 * flags are exactly 0, and as hidden only when they are exactly 1 or 2; any other value, such as
 * 3, is only logged.
 */
package app.display;

import android.view.View;

import g5.Logger;
import uk.org.galrivio.player.Player;

public final class PlayerUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final Player player;

    public PlayerUiVisibilityListener(Player player) {
        this.player = player;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        Logger.getLogger("XFA:Player").debug("setOnSystemUiVisibilityChangeListener: %s", visibility);
        // 0: system bars visible; 1 or 2: low profile or hidden navigation
        if (visibility == 0) {
            player.setSystemUiVisible(true, true);
        } else if (visibility == 1 || visibility == 2) {
            player.setSystemUiVisible(false, true);
        }
    }
}
