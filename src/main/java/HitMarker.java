/**
 * A run of hit cells found by TargetingAi: it starts at one cell and, once extended, ends at
 * another in the same column or row. The end stays -1 until the run is extended.
 */
public final class HitMarker {

    public int startX;
    public int startY;
    public int endX = -1;
    public int endY = -1;

    public HitMarker(int x, int y) {
        startX = x;
        startY = y;
    }

    public void extendTo(int x, int y) {
        endX = x;
        endY = y;
    }

    /** Number of cells in the run. */
    public int length() {
        if (endX == -1) {
            return 1;
        }
        return Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) + 1;
    }

    public String toString() {
        return "Hit " + startX + "," + startY + " to " + endX + "," + endY + " (" + length() + ")";
    }
}
