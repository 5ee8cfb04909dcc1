/*
 * Collects, in document order, the element children of a node whose name equals the tag exactly.
 * Text and comment nodes and deeper descendants are skipped, and no match gives an empty list.
 */
package uk.org.galrivio.workaround;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the direct child elements of a node by tag name.
 */
public class NodeFinder {
  public static ArrayList<Element> findByTag(String tag, Element root) {
    ArrayList<Element> found = new ArrayList<>();
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
        found.add((Element) child);
      }
    }
    return found;
  }
}
