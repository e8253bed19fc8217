import java.util.Random;

/**
 * One team's battle map: 12 columns by 10 rows of water (~) and land (.), the same terrain for
 * both teams. It records which unit stands on each cell and every shot fired at it.
 */
public final class Grid {

    public static final int COLUMNS = 12;
    public static final int ROWS = 10;

    private static final String[] TERRAIN = {
        "~~~~~~......",
        "~~~~~.......",
        "~~~~........",
        "~~~.....~~~~",
        "~.......~~~~",
        "........~~~~",
        "....~~...~~~",
        "...~~~~.....",
        "...~~~~.....",
        "....~~......",
    };

    private static Random random = new Random();

    /** Index of the unit standing on each cell, -1 for none. */
    private int[][] cells = new int[COLUMNS][ROWS];
    /** Type of the unit standing on each cell. */
    private int[][] types = new int[COLUMNS][ROWS];
    private boolean[][] fired = new boolean[COLUMNS][ROWS];
    /** The shots of the current turn. */
    private boolean[][] marks = new boolean[COLUMNS][ROWS];

    public Grid() {
        clear();
    }

    /** 0..max-1 from the shared sequence, 0 for a max of 0. */
    public static int nextRandom(int max) {
        if (max <= 0) {
            return 0;
        }
        return random.nextInt(max);
    }

    /** Starts a new random sequence. */
    public static void reset() {
        random = new Random();
    }

    public static boolean isWater(int x, int y) {
        return TERRAIN[y].charAt(x) == '~';
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < COLUMNS && y < ROWS;
    }

    public void clear() {
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                cells[x][y] = -1;
                fired[x][y] = false;
                marks[x][y] = false;
            }
        }
    }

    /**
     * True when the ship, in its orientation, fits at x,y on the map, on its own terrain and over
     * no registered unit. Nothing is registered.
     */
    public boolean placeShip(Ship ship, int x, int y) {
        if (!inside(x, y) || !inside(x + ship.width() - 1, y + ship.height() - 1)) {
            return false;
        }
        for (int i = x; i < x + ship.width(); i++) {
            for (int j = y; j < y + ship.height(); j++) {
                if (cells[i][j] >= 0 || isWater(i, j) != ship.isSpecial()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Marks the cells covered by the ship at its position with its index. */
    public void registerShip(Ship ship, int index) {
        for (int i = ship.x; i < ship.x + ship.width(); i++) {
            for (int j = ship.y; j < ship.y + ship.height(); j++) {
                if (inside(i, j)) {
                    cells[i][j] = index;
                    types[i][j] = ship.shipType;
                }
            }
        }
    }

    /** The index of the unit on the cell, negative for none and outside the map. */
    public int getCellState(int x, int y) {
        return inside(x, y) ? cells[x][y] : -1;
    }

    /** Records a shot; returns the index of the unit hit, or a negative number. */
    public int fire(int x, int y) {
        if (!inside(x, y)) {
            return -1;
        }
        fired[x][y] = true;
        marks[x][y] = true;
        return cells[x][y];
    }

    /** True when the cell has been fired at, and outside the map. */
    public boolean isHit(int x, int y) {
        return !inside(x, y) || fired[x][y];
    }

    /** True when the cell has been fired at and holds no unit. */
    public boolean isMiss(int x, int y) {
        return inside(x, y) && fired[x][y] && cells[x][y] < 0;
    }

    public boolean isMarked(int x, int y) {
        return inside(x, y) && marks[x][y];
    }

    public void resetMarks() {
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                marks[x][y] = false;
            }
        }
    }

    public int hitCount() {
        return countHits(-1);
    }

    /** Cells of units of the given type that have been hit; -1 counts every type. */
    public int countHits(int shipType) {
        int count = 0;
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (fired[x][y] && cells[x][y] >= 0 && (shipType < 0 || types[x][y] == shipType)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Shots that hit nothing on the terrain that units of the given type stand on. */
    public int countMisses(int shipType) {
        int count = 0;
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (isMiss(x, y) && isWater(x, y) == Ship.SWIMMERS[shipType]) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Every land cell has been fired at. */
    public boolean allNormalHit() {
        return countOpen(true, false) == 0;
    }

    /** Every water cell has been fired at. */
    public boolean allSpecialHit() {
        return countOpen(false, true) == 0;
    }

    private boolean isOpen(int x, int y, boolean skipWater, boolean skipLand) {
        return !fired[x][y] && !(isWater(x, y) ? skipWater : skipLand);
    }

    private int countOpen(boolean skipWater, boolean skipLand) {
        int count = 0;
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (isOpen(x, y, skipWater, skipLand)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Writes a random cell not yet fired at into target[0], target[1], leaving out water when
     * specialSunk and land when normalSunk, unless that leaves no cell.
     */
    public void pickTarget(int[] target, Ship[] ships, boolean specialSunk, boolean normalSunk) {
        int count = countOpen(specialSunk, normalSunk);
        if (count == 0) {
            specialSunk = false;
            normalSunk = false;
            count = countOpen(false, false);
        }
        int pick = nextRandom(count);
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (isOpen(x, y, specialSunk, normalSunk) && pick-- == 0) {
                    target[0] = x;
                    target[1] = y;
                    return;
                }
            }
        }
    }

    /** Prints the map: unit indexes, X for a hit, o for a miss. */
    public void print() {
        for (int y = 0; y < ROWS; y++) {
            StringBuffer row = new StringBuffer();
            for (int x = 0; x < COLUMNS; x++) {
                if (cells[x][y] >= 0) {
                    row.append(fired[x][y] ? 'X' : (char) ('0' + cells[x][y]));
                } else {
                    row.append(fired[x][y] ? 'o' : TERRAIN[y].charAt(x));
                }
            }
            System.out.println(row.toString());
        }
    }
}
