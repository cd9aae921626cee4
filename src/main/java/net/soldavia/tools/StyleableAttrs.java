/*
 * Lists the custom attributes that the group toggle reads; each INDEX constant is its attribute's
 * position in the array.
 */
package net.soldavia.tools;

import net.soldavia.selfielapse.R;

public final class StyleableAttrs {
    public final static int INDEX_FIRST = 0;
    public final static int INDEX_SECOND = 1;

    public final static int[] STYLEABLE_OPENER_CLOSER = new int[] {
            R.attr.targetView,
            R.attr.secondaryView

    };
}
