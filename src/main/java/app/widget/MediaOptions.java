package app.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.display.Bounds;

import com.google.common.base.Strings;

import logging.Logger;

import java.util.Hashtable;

/**
 * MediaOptions provides access to the options in a media widget object.
 */
public final class MediaOptions {
    /**
     * Hashtable rejects null keys and values, so setOption with a null value throws. preDestroy
     * clears this table and sets it to null.
     */
    public Hashtable<String, String> values = new Hashtable<>();

    public final AnimatorSet buildTransIn(Bounds parentBounds, View widgetView, Bounds widgetBounds) throws Exception {
        return buildAnimation(parentBounds, widgetView, widgetBounds, "transIn", "transInDuration", "transInDirection");
    }

    /**
     * Build a Animation object based on the options set.
     *
     * @param parentBounds The width/height of the parent/region (required for off-screen starts)
     * @param widgetView   The view to animate
     * @param widgetBounds - position to which the view must be animated (null for current position of the view)
     * @param animationOption  "transIn"
     * @param durationOption   "transInDuration"
     * @param directionOption  "transInDirection"
     * @return the animation of the type given in animationOption
     * @throws Exception if the animation option is missing or unknown.
     */
    public final AnimatorSet buildAnimation(Bounds parentBounds, View widgetView, Bounds widgetBounds, String animationOption,
                                       String durationOption, String directionOption) throws Exception {
        // An empty value counts as missing and throws the same as no option.
        String transition = getOptionOr(animationOption, null);
        if (transition == null) {
            Logger.forTag("XFA:MediaOption").debug("animationSelector: animation not found. %s", animationOption);
            throw new Exception("Animation not found");
        }

        int targetWidth, targetHeight, targetLeft, targetTop;

        // Without target bounds, the view's current size and position are used, truncated to whole
        // pixels.
        if (widgetBounds == null) {
            targetWidth = widgetView.getWidth();
            targetHeight = widgetView.getHeight();
            targetLeft = (int) widgetView.getX();
            targetTop = (int) widgetView.getY();
        } else {
            targetWidth = widgetBounds.width;
            targetHeight = widgetBounds.height;
            targetLeft = widgetBounds.left;
            targetTop = widgetBounds.top;
        }

        AnimatorSet animations = new AnimatorSet();
        // In milliseconds. It is 2000 when the option is missing or not a number.
        int duration = getIntOption(2000, durationOption);

        // set duration
        animations.setDuration(duration);

        if (transition.equalsIgnoreCase("fadeout")) {
            animations.playTogether(
                    ObjectAnimator.ofFloat(widgetView, "alpha", 0f));

        } else if (transition.equalsIgnoreCase("fadein")) {
            animations.playTogether(
                    ObjectAnimator.ofFloat(widgetView, "alpha", 1f));

            // if this is a transIn, make sure the view in invisible at the start of the
            // animation, otherwise we get a flash
            if (animationOption.equals("transIn")) {
                // The view is hidden and placed at its target before fading in, so it does not
                // show at full opacity first.
                widgetView.setAlpha(0f);
                widgetView.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, targetLeft, targetTop));
            }
        } else if (transition.equalsIgnoreCase("fly")) {

            // cater for compass based and edge based fly animations
            String direction = getOptionOr(directionOption, "E");

            // Each letter adds its own animator to the set, so "NE" moves on both axes. Letters
            // other than N, S and W act as E.
            for (int i = 0; i < direction.length(); i++) {
                char c = direction.charAt(i);
                ObjectAnimator transformAnimator;

                // Any option other than "transIn" is treated as a transOut.
                if (animationOption.equals("transIn")) {
                    if (c == 'N') {
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "y", parentBounds.height + 10, targetTop);
                        Logger.forTag("XFA:MediaOption").debug("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", parentBounds.height + 10, targetTop, widgetView.getWidth(), widgetView.getHeight(), widgetView.getX(), widgetView.getY());

                    } else if (c == 'S') {
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "y", (-10 - parentBounds.height), targetTop);
                        Logger.forTag("XFA:MediaOption").debug("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", (-10 - parentBounds.height), targetTop, widgetView.getWidth(), widgetView.getHeight(), widgetView.getX(), widgetView.getY());

                    } else if (c == 'W') {
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "x", parentBounds.width + 10, targetLeft);

                    } else { //E
                        // Starts 10 pixels past the edge. For example, a parent 1920 wide starts
                        // at -1930 and moves to targetLeft.
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "x", (-10 - parentBounds.width), targetLeft);

                    }
                } else { // transOut
                    if (c == 'N') {
                        // A transOut gives only the end value, so it starts from the view's
                        // current position.
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "y", (-10 - parentBounds.height));

                    } else if (c == 'S') {
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "y", parentBounds.height + 10);

                    } else if (c == 'W') {
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "x", (-10 - parentBounds.width));

                    } else { //E
                        transformAnimator = ObjectAnimator.ofFloat(widgetView, "x", parentBounds.width + 10);
                    }
                }

                // set the fly animation
                animations.playTogether(transformAnimator);
            }
        } else {
            throw new Exception("Unable to construct known Animation.");
        }

        return animations;
    }

    /**
     * Get the given option as integer, return the adefault if we fail
     *
     * @param adefault The default
     * @param key      The key to lookup
     * @return The integer value from the hashtable
     */
    public final int getIntOption(int adefault, String key) {
        String value = values.get(key);
        // For example, "abc" or an empty value gives the default.
        if (Strings.isNullOrEmpty(value)) {
            return adefault;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return adefault;
        }
    }

    /**
     * Get the given option as string
     *
     * @param key the option to look up
     * @return the value of the option
     */
    public final String getOption(String key) {
        return values.get(key);
    }

    /**
     * Get the stored Option to return if it exists or aDefault when the key could not be found.
     *
     * @param key     Option key to return
     * @param aDefault Default to return if we fail
     * @return The option value or aDefault if no option was stored
     */
    public final String getOptionOr(String key, String aDefault) {
        String s = values.get(key);
        // An empty string is treated the same as a missing key.
        if (Strings.isNullOrEmpty(s)) {
            return aDefault;
        }

        return s;
    }

    /**
     * Get the stored Option as a boolean
     *
     * @param key the stored option to return
     * @return the option value
     */
    public final boolean getBoolOption(String key) {
        String value = values.get(key);
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }

        // Accepts "true" in any case or exactly "1". Values like "yes" or "0" give false.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * Is the given value a transition?
     *
     * @param animationOption switch for transIn or transOut
     * @return true if the option animationOption is a transition, false otherwise
     */
    public final boolean isTransition(String animationOption) {
        String animation = getOptionOr(animationOption, "");
        // Only these three names count, in any case.
        return (animation.equalsIgnoreCase("fadeout")
                || animation.equalsIgnoreCase("fadein")
                || animation.equalsIgnoreCase("fly"));
    }

    public final void setOption(String key, String value) {
        if (values.get(key) != null) {
            values.remove(key);
        }

        values.put(key, value);
    }
}
