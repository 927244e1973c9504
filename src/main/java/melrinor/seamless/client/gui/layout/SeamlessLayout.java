/*
 * Static helpers for placing GUI elements: a width inside a fixed outer margin, horizontal
 * centering, clamping, and a split of a content area into two regions. The split puts the two
 * regions side by side on wide screens and stacks them one above the other below a fixed screen
 * width. Results are immutable Rect values bundled in a TwoColumnLayout.
 */
package melrinor.seamless.client.gui.layout;

public final class SeamlessLayout {

    public static final int HEADER_TITLE_Y = 20;
    public static final int HEADER_SUBTITLE_Y = 34;

    public static final int OUTER_MARGIN = 20;
    public static final int CONTENT_TOP_Y = 40;
    public static final int FOOTER_BACK_Y_OFFSET = 29;

    public static final int PANEL_PADDING_LG = 24;
    public static final int PANEL_PADDING_MD = 16;

    public static final int GAP_MD = 12;
    public static final int GAP_SM = 8;

    public static final int TWO_COLUMN_MIN_SCREEN_WIDTH = 820;

    private SeamlessLayout() {
    }

    public static int clamp(int value, int min, int max) {
        // If min exceeds max, the result is min, because Math.max is applied last.
        return Math.max(min, Math.min(max, value));
    }

    public static int centeredX(int screenWidth, int elementWidth) {
        // Integer division rounds toward zero. For example, (641 - 300) / 2 = 170. The result is
        // negative when the element is wider than the screen.
        return (screenWidth - elementWidth) / 2;
    }

    /**
     * Safe content width based on {@link #OUTER_MARGIN} on both sides.
     */
    public static int safeWidth(int screenWidth) {
        // Screens narrower than twice the margin give 0 rather than a negative width.
        return Math.max(0, screenWidth - (OUTER_MARGIN * 2));
    }

    public static int contentWidthClamped(int screenWidth, int maxWidth) {
        // For example, a screen width of 1000 and a max of 700 gives min(960, 700) = 700.
        return Math.min(safeWidth(screenWidth), maxWidth);
    }

    public static final class Rect {
        public final int x;
        public final int y;
        public final int w;
        public final int h;

        public Rect(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Two-column layout with automatic stacking if the screen is too narrow.
     */
    public static final class TwoColumnLayout {
        public final boolean stacked;
        public final Rect leftOrTop;
        public final Rect rightOrBottom;

        public TwoColumnLayout(boolean stacked, Rect leftOrTop, Rect rightOrBottom) {
            this.stacked = stacked;
            this.leftOrTop = leftOrTop;
            this.rightOrBottom = rightOrBottom;
        }
    }

    public static TwoColumnLayout twoColumnOrStack(
            int screenWidth,
            int contentTopY,
            int contentHeight,
            int maxTotalWidth,
            int gap
    ) {
        int totalWidth = contentWidthClamped(screenWidth, maxTotalWidth);
        int x = centeredX(screenWidth, totalWidth);

        // The stacking decision uses the raw screen width, not the clamped totalWidth.
        boolean stacked = screenWidth < TWO_COLUMN_MIN_SCREEN_WIDTH;
        if (stacked) {
            int w = totalWidth;
            // The bottom region takes what remains, so the two heights plus the gap always equal
            // contentHeight. For example, 301 with a gap of 12 gives a top of 144 and a bottom of
            // 145.
            int hEach = (contentHeight - gap) / 2;
            Rect top = new Rect(x, contentTopY, w, hEach);
            Rect bottom = new Rect(x, contentTopY + hEach + gap, w, contentHeight - hEach - gap);
            return new TwoColumnLayout(true, top, bottom);
        }

        // Both columns get the same width. If totalWidth - gap is odd, one pixel at the right edge
        // stays unused. For example, 701 with a gap of 12 gives two 344-wide columns ending at x +
        // 700.
        int colW = (totalWidth - gap) / 2;
        Rect left = new Rect(x, contentTopY, colW, contentHeight);
        Rect right = new Rect(x + colW + gap, contentTopY, colW, contentHeight);
        return new TwoColumnLayout(false, left, right);
    }
}
