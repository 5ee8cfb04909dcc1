package uk.org.galrivio.player;

/**
 * A rectangle on screen: top, left, width and height in pixels.
 */
public class Bounds {
  public int top;
  public int left;
  public int width;
  public int height;

  public Bounds(int top, int left, int width, int height) {
    this.top = top;
    this.left = left;
    this.width = width;
    this.height = height;
  }

  public Bounds(Bounds other) {
    this(other.top, other.left, other.width, other.height);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getLeft() {
    return left;
  }

  /**
   * Tests whether a point (x horizontal, y vertical) lies inside.
   */
  public boolean contains(float x, float y) {
    return x >= left && x < left + width && y >= top && y < top + height;
  }

  public String describe() {
    return width + "x" + height + " at " + left + "," + top;
  }
}
