/*
 * Holds a widget's options as string pairs parsed from DOM nodes. Typed getters fall back to a
 * caller default when a value is missing, empty or unparsable. buildAnimation turns the stored
 * mode, duration and direction keys into an AnimatorSet for transitions in or out.
 */
package app.player.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import h.a.a.faults.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.Bounds;

public class MediaOptions {
    private final String logTag = "XFA:MediaOption";
    /**
     * Hashtable rejects null keys and values, so put with null throws. After clear the map is
     * null, so no other method may be called afterwards.
     */
    private Hashtable<String, String> values;

    public MediaOptions() {
        values = new Hashtable<String, String>();
    }

    /**
     * Reads only the first node of the list and turns each element child into its own options,
     * skipping text nodes. duration is fixed at 0, loop and volume come from attributes (empty
     * when absent), and the uri is the element text. An empty list gives an empty result.
     */
    public static ArrayList<MediaOptions> parseAudioList(NodeList audios)
    {
        ArrayList<MediaOptions> optionsList = new ArrayList<>();
        // Iterate over our audio nodes
        if (audios.getLength() > 0) {
            NodeList audioNodes = audios.item(0).getChildNodes();
            int len = audioNodes.getLength();
            for (int j = 0; j < len; j++) {
                Node node = audioNodes.item(j);

                if (node instanceof Element) {
                    Element element = (Element) node;
                    // Create the options for this audio node
                    MediaOptions audioOptions = new MediaOptions();
                    audioOptions.put("duration", "0");
                    audioOptions.put("loop", element.getAttribute("loop"));
                    audioOptions.put("volume", element.getAttribute("volume"));
                    audioOptions.put("uri", element.getTextContent());
                    optionsList.add(audioOptions);
                }
            }
        }
        return optionsList;
    }

    /**
     * Each element's tag name becomes the key and its text the value. rawNodes are applied second,
     * so a tag present in both keeps the raw value.
     */
    public static MediaOptions parseMerged(NodeList optionNodes, NodeList rawNodes) {
        MediaOptions options = new MediaOptions();
        for (int i = 0; i < optionNodes.getLength(); i++) {
            Node currentNode = optionNodes.item(i);
            if (currentNode instanceof Element) {
                Element element = (Element) currentNode;
                options.put(element.getTagName(), element.getTextContent());
            }
        }
        for (int j = 0; j < rawNodes.getLength(); j++) {
            Node currentNode = rawNodes.item(j);
            if (currentNode instanceof Element) {
                Element element = (Element) currentNode;
                options.put(element.getTagName(), element.getTextContent());
            }
        }
        return options;
    }

    /**
     * Scans the children of each node and keeps only elements whose grandparent is named "region".
     * For example, region/options/loop is kept, while the same element under another parent is
     * ignored.
     */
    public static MediaOptions parseRegionOptions(NodeList regionOptions) {
        MediaOptions options = new MediaOptions();
        for (int i = 0; i < regionOptions.getLength(); i++) {
            Node currentNode = regionOptions.item(i);
            NodeList optionNodes = currentNode.getChildNodes();
            for (int j = 0; j < optionNodes.getLength(); j++) {
                Node potentialNode = optionNodes.item(j);
                if(potentialNode instanceof Element) {
                    Element element = (Element) potentialNode;
                    if(element.getParentNode().getParentNode().getNodeName().equals("region"))
                        options.put(element.getTagName(), element.getTextContent());
                }
            }
        }
        return options;
    }

    public void put(String key, String value)
    {
        // Removing before putting gives the same result as a plain overwrite.
        if (values.get(key) != null) {
            values.remove(key);
        }
        values.put(key, value);
    }

    public void clear(){
        values.clear();
        values = null;
    }

    /**
     * For example, "1.5" gives 1.5, while "abc", an empty value or a missing key gives the
     * default.
     */
    public float getFloat(String key, float defaultValue) {
        String testVal = values.get(key);
        if (Strings.isNullOrEmpty(testVal))
            return defaultValue;

        float result;

        try {
            result = Float.parseFloat(testVal);
        } catch (NumberFormatException nfe) {
            result = defaultValue;
        }

        return result;
    }

    public int getInt(String key, int defaultValue) {
        String testVal = values.get(key);
        if (Strings.isNullOrEmpty(testVal))
            return defaultValue;

        int result;

        try {
            result = Integer.parseInt(testVal);
        } catch (NumberFormatException nfe) {
            result = defaultValue;
        }

        return result;
    }
    /**
     * Returns the raw value with no default, so it may be null or empty.
     */
    public String getValue(String key){
        return values.get(key);
    }

    public String getString(String key, String defaultValue) {
        String testVal = values.get(key);
        if (Strings.isNullOrEmpty(testVal))
            return defaultValue;

        return testVal;
    }

    /**
     * Only fadein, fadeout and fly count, compared ignoring case; a missing key gives false.
     */
    public boolean isAnimated(String propertyName){
        String animationMode = getString(propertyName, "");
        return animationMode.equalsIgnoreCase("fadeout") ||
                animationMode.equalsIgnoreCase("fadein") ||
                animationMode.equalsIgnoreCase("fly");

    }

    public AnimatorSet animateIn(Bounds myBounds, View targetView, Bounds mediaBounds) throws Exception
    {
        return buildAnimation(myBounds, targetView, mediaBounds, "transIn", "transInDuration", "transInDirection");
    }

    /**
     * The end position comes from mediaBounds, or from the view's current geometry when that is
     * null. The duration key defaults to 2000 ms. A mode value outside the three known ones
     * throws.
     */
    public AnimatorSet buildAnimation(Bounds myBounds, View mediaView, Bounds mediaBounds, String mode, String duration, String direction) throws Exception
    {
        ObjectAnimator animator;
        String fullDirection;
        char dir;
        String animationMode = getString(mode, null);
        int toWidth, toHeight, toLeft, toTop;
        if (mediaBounds == null) {
            toWidth = mediaView.getWidth();
            toHeight = mediaView.getHeight();
            toLeft = (int) mediaView.getX();
            toTop = (int) mediaView.getY();
        } else {
            toWidth = mediaBounds.getWidth();
            toHeight = mediaBounds.getHeight();
            toLeft = mediaBounds.left;
            toTop = mediaBounds.top;
        }

        AnimatorSet transition = new AnimatorSet();

        transition.setDuration(getInt(duration, 2000));

        if (animationMode.equalsIgnoreCase("fadeout")) {
            animator = ObjectAnimator.ofFloat(mediaView, "alpha", 0f);
            transition.playTogether(animator);
        } else if (animationMode.equalsIgnoreCase("fadein")) {
            animator = ObjectAnimator.ofFloat(mediaView, "alpha", 1f);
            transition.playTogether(animator);

            if (mode.equals("transIn")) {
                // Fading in on transIn starts fully transparent and first places the view at its
                // target bounds.
                mediaView.setAlpha(0f);
                AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(
                        toWidth,
                        toHeight,
                        toLeft,
                        toTop
                );
                // Reset our own bounds
                mediaView.setLayoutParams(newParams);
            }

        } else if (animationMode.equalsIgnoreCase("fly")) {
            // Each character of the direction adds one animator, with E as the default. For
            // example, "NW" moves both y and x at the same time.
            fullDirection = getString(direction, "E");
            for (int i = 0, dirLen = fullDirection.length(); i < dirLen; i++) {
                dir = fullDirection.charAt(i);
                // transIn starts 10 px beyond myBounds and ends at the target. N starts below
                // (height + 10), S starts above, W starts to the right, and anything else starts
                // to the left. For example, with height 1080, N runs y from 1090 to toTop.
                if (mode.equals("transIn")){
                    if (dir == 'N') {
                        // Flying in from north, our target at the end of the animation is the actual element position
                        animator = ObjectAnimator.ofFloat(mediaView, "y", myBounds.getHeight() + 10, toTop);
                        Logger.tag(logTag).debug("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", myBounds.getHeight() + 10, toTop, mediaView.getWidth(), mediaView.getHeight(), mediaView.getX(), mediaView.getY());
                    } else if (dir == 'S') {
                        animator = ObjectAnimator.ofFloat(mediaView, "y", -10 - myBounds.getHeight(), toTop);
                        Logger.tag(logTag).debug("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -10 - myBounds.getHeight(), toTop, mediaView.getWidth(), mediaView.getHeight(), mediaView.getX(), mediaView.getY());
                    } else if (dir == 'W') {
                        animator = ObjectAnimator.ofFloat(mediaView, "x", myBounds.getWidth() + 10, toLeft);
                    } else {
                        animator = ObjectAnimator.ofFloat(mediaView, "x", -10 - myBounds.getWidth(), toLeft);
                    }
                } else {
                    // transOut gives only an end value, starting from where the view is now. N
                    // leaves upward, S downward, W to the left, and anything else to the right.
                    if (dir == 'N')
                        animator = ObjectAnimator.ofFloat(mediaView, "y", -10 - myBounds.getHeight());
                    else if (dir == 'S')
                        animator = ObjectAnimator.ofFloat(mediaView, "y", myBounds.getHeight() + 10);
                    else if (dir == 'W')
                        animator = ObjectAnimator.ofFloat(mediaView, "x", -10 - myBounds.getWidth());
                    else
                        animator = ObjectAnimator.ofFloat(mediaView, "x", myBounds.getWidth() + 10);
                }
                transition.playTogether(animator);
            }

        } else {
            // Reached for a stored mode that is none of fadein, fadeout or fly.
            throw new Exception("Unable to construct known Animation.");
        }
        return transition;
    }
}
