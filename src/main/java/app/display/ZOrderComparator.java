/*
 * Sorts regions by ascending zIndex, using Integer.compare so that large values of opposite sign
 * cannot overflow the way a subtraction could.
 */
package app.display;

import java.util.Comparator;

public final class ZOrderComparator implements Comparator<Region> {
    @Override
    public final int compare(final Region first, final Region second) {
        return Integer.compare(first.zIndex, second.zIndex);
    }
}
