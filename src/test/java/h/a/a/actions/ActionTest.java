/*
 * Parses a region element with three action nodes and checks which ones
 * Action.fromNodeListWithBounds keeps. It then checks how the kept action hit-tests points against
 * the bounds passed in (100, 200, 300, 50).
 */
package h.a.a.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import uk.org.galrivio.workaround.NodeFinder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionTest {
  private static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
  }

  @Test
  public void actionsHitTestInsideTheirBounds() throws Exception {
    // The candidates are id 7 directly under the region, id 8 nested inside a media element, and
    // id 'x', which is not a number.
    Element region = parse("<region><action id='7' actionType='next' triggerType='touch' source='region'/>"
        + "<media><action id='8'/></media><action id='x'/></region>");

    // Only the region's own actions, and a node with a bad id is skipped.
    ArrayList<Action> actions = Action.fromNodeListWithBounds(NodeFinder.findByTag("action", region), 100, 200, 300, 50, true);
    assertEquals(1, actions.size());

    Action action = actions.get(0);
    // An action whose source is 'region' is expected to report source level 2.
    assertEquals(2, action.getSourceLevel());
    assertTrue(action.hitTest(250, 120));
    // Each of the two misses differs from the hit at 250,120 in one coordinate only: first the x,
    // then the y.
    assertFalse(action.hitTest(150, 120));
    assertFalse(action.hitTest(250, 160));
  }
}
