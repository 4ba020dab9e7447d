/**
 * The size of one map cell in pixels.
 */
public final class Layout {

    /**
     * MapView shifts by 4 and masks with 15, so both sizes must stay 16.
     */
    static final int cellWidth = 16;
    static final int cellHeight = 16;
}
