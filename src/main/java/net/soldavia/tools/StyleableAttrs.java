package net.soldavia.tools;

import net.soldavia.selfielapse.R;

public final class StyleableAttrs {
    /**
     * Positions within STYLEABLE_OPENER_CLOSER, used as indexes into the TypedArray obtained from
     * it.
     */
    public final static int INDEX_FIRST = 0;
    public final static int INDEX_SECOND = 1;

    /**
     * Order matters: index 0 is read as the target view id and index 1 as the secondary view id.
     */
    public final static int[] STYLEABLE_OPENER_CLOSER = new int[] {
            R.attr.targetView,
            R.attr.secondaryView

    };

    static {
        int[] styleableAttrs = {2130772189, 2130772190};
        int[] theme = {16843039, 16843040, 16843062, 16843063, 16843064, 16843068, 16843071, 16843072};
        int[] preferenceFragment = {16843074, 16843075};
        (new int[1])[0] = 2130772293;
        (new int[1])[0] = 16842803;
    }
}
