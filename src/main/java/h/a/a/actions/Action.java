/*
 * Turns XML elements into Action records, one per parsable element, giving each action from one
 * call the same hit area and interactive flag. Callers then match points with hitTest and rank
 * actions by their source string with getSourceLevel.
 */
package h.a.a.actions;

import com.google.common.base.Strings;

import h.a.a.faults.Logger;

import java.util.ArrayList;

import org.w3c.dom.Element;

import uk.org.galrivio.player.Bounds;

public class Action {
    public int id;
    public String actionType;
    public String triggerType;
    public String triggerCode;
    public int widgetId;
    public int sourceId;
    public String source;
    public int targetId;
    public String target;
    public String layoutCode;
    public boolean processed;
    public boolean interactive;
    public Bounds hitArea;

    /**
     * Zero bounds make every resulting action hit any point, as hitTest treats zero width and
     * height as matching everywhere.
     */
    public static ArrayList<Action> fromNodeList(final ArrayList<Element> list) {
        return fromNodeListWithBounds(list, 0, 0, 0, 0, false);
    }

    public static ArrayList<Action> fromNodeListWithBounds(final ArrayList<Element> nodes, int top, int left, int width, int height, boolean interactive) {
        final ArrayList<Action> actions = new ArrayList<>();

        for (final Element node : nodes) {
            // A failing node is logged and skipped, so the result may be shorter than the input.
            try {
                Action action = new Action();
                // getAttribute returns an empty string for a missing attribute, so a missing or
                // non-numeric id throws and drops the node.
                action.id = Integer.parseInt(node.getAttribute("id"));
                action.actionType = node.getAttribute("actionType");
                action.triggerType = node.getAttribute("triggerType");
                action.triggerCode = node.getAttribute("triggerCode");
                // Absent or empty optional ids default to 0; non-numeric ones still throw.
                action.widgetId = !Strings.isNullOrEmpty(node.getAttribute("widgetId")) ? Integer.parseInt(node.getAttribute("widgetId")) : 0;
                action.sourceId = !Strings.isNullOrEmpty(node.getAttribute("sourceId")) ? Integer.parseInt(node.getAttribute("sourceId")) : 0;
                action.source = node.getAttribute("source");
                action.targetId = !Strings.isNullOrEmpty(node.getAttribute("targetId")) ? Integer.parseInt(node.getAttribute("targetId")) : 0;
                action.target = node.getAttribute("target");
                action.layoutCode = node.getAttribute("layoutCode");
                action.processed = false;
                action.interactive = interactive;
                action.hitArea = new Bounds(top, left, width, height);
                actions.add(action);
            } catch (Exception e) {
                Logger.forTag("XFA:Action").write("createFromNodeList: failed to create action from node, e = %s", e.getMessage());
            }
        }

        return actions;
    }

    public int getSourceLevel() {
      // Anything but these three strings, including an empty one, gives 4.
      switch (source) {
          case "layout":
              return 3;
          case "region":
              return 2;
          case "widget":
              return 1;
          default:
              return 4;
      }
  }

    public boolean hitTest(float x, float y) {
        // A null area never matches; otherwise a zero-size area matches everywhere and any other
        // defers to contains.
        return hitArea != null && (hitArea.width == 0 && hitArea.height == 0 || hitArea.contains(x, y));
    }
}
