/*
 * Wraps an AbsoluteLayout and decides whether a child tag refers to an excluded id, checking three
 * single id fields plus a list of further ids.
 */
package app.display;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public final class LayoutChildFilter {
    public AbsoluteLayout layout;
    public int excludedIdA;
    public int excludedIdB;
    public int excludedIdC;
    public ArrayList<Integer> excludedIds = new ArrayList<>();

    public LayoutChildFilter(AbsoluteLayout absoluteLayout) {
        this.layout = absoluteLayout;
    }

    public final int getChildCount() {
        return this.layout.getChildCount();
    }

    /**
     * Reads the text before the first underscore as an int id. For example, "12_stub" gives 12,
     * which is excluded if any field or list entry equals 12. Text that doesn't parse, such as
     * "stub" or "", counts as not excluded. str must be non-null because split runs outside the
     * try.
     */
    public final boolean isNotExcluded(String str) {
        String[] split = str.split("_");
        try {
            int parseInt = Integer.parseInt(split[0]);
            if (parseInt != this.excludedIdA && parseInt != this.excludedIdB && parseInt != this.excludedIdC && !this.excludedIds.contains(Integer.valueOf(parseInt))) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return true;
        }
    }
}
