/**
 * A team member on the battle map. Its type sets its size, its terrain and its name.
 * Orientation 0 lays its length along the columns, 1 along the rows.
 */
public final class Ship {

    public static final String[] NAMES = { "Polar Bear", "Walrus", "Snowman", "Penguin", "Elf" };
    public static final String[] DESCRIPTIONS = {
        "The heavyweight of the team. Big, strong and hard to miss, it takes six snowballs to beat.",
        "A swimmer that guards the icy waters, four squares of blubber and tusks.",
        "Three balls of snow stacked high, it never leaves the land.",
        "A quick swimmer that hides in the water.",
        "Small and sneaky, the elf lurks on land.",
    };
    private static final int[] LENGTHS  = { 3, 4, 3, 2, 2 };
    private static final int[] BREADTHS = { 2, 1, 1, 1, 1 };
    /** Swimmers stand on water, every other type on land. */
    public static final boolean[] SWIMMERS = { false, true, false, true, false };

    public int shipType;
    public int length;
    public int orientation = 0;
    public int x = 0;
    public int y = 0;
    private int hits = 0;

    public Ship(int shipType) {
        this.shipType = shipType;
        this.length = LENGTHS[shipType];
    }

    /** Rebuilds a ship from toBytes(). */
    public Ship(byte[] data) {
        this(data[0]);
        x = data[1];
        y = data[2];
        orientation = data[3];
    }

    public byte[] toBytes() {
        return new byte[] { (byte) shipType, (byte) x, (byte) y, (byte) orientation };
    }

    /** Columns covered. */
    public int width() {
        return (orientation == 0) ? length : BREADTHS[shipType];
    }

    /** Rows covered. */
    public int height() {
        return (orientation == 0) ? BREADTHS[shipType] : length;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean occupies(int cellX, int cellY) {
        return cellX >= x && cellX < x + width() && cellY >= y && cellY < y + height();
    }

    public void registerHit() {
        hits++;
    }

    public boolean isSunk() {
        return hits >= width() * height();
    }

    public void reset() {
        hits = 0;
    }

    public boolean isSpecial() {
        return SWIMMERS[shipType];
    }
}
