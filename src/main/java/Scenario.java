/*
 * Loads a game setup from a text resource of key=value lines and holds both sides of one game: an
 * enemy and a player ship array and a Grid for each. Ship indices tie ships to grids: placement
 * registers each ship on its grid under its array index, and firing uses the index the grid
 * returns to record damage on that ship. Queries count ships, hits and misses per type for
 * display. The player layout can be serialized and read back on another device as its enemy
 * layout. Methods that loop over ships expect the resource to have declared both ship lists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents a player's scenario
 */
public final class Scenario {

    /**
     * Mode values stored in gamePlayType; setGamePlayType accepts only values up to SALVO_MODE.
     */
    public static int NORMAL_MODE = 0;
    public static int SALVO_MODE  = 1;

    private String scenarioName = "";
    public  String description  = "";

    /**
     * A ship's position in these arrays is the index its grid stores and returns from fire.
     * loadEnemyShips may replace enemyShips as a whole.
     */
    private Ship[] enemyShips;
    private Ship[] playerShips;

    public Grid enemyGrid;
    public Grid playerGrid;
    /**
     * Set from the whoshootsfirst key; within this class it is only read by toString.
     */
    private boolean playerShootsFirst = true;
    public  int     gamePlayType = NORMAL_MODE;

    /**
     * Creates a new instance of Scenario
     */
    public Scenario(String scenarioResource) {
        // The text is split into lines and parsed first, so the ship arrays exist before the empty
        // grids are created.
        String scenarioText = readResource(scenarioResource);
        if (scenarioText != null) {
            parseScenario(splitString("\n", scenarioText));
            enemyGrid  = new Grid();
            playerGrid = new Grid();
        } else {
            System.out.println("Error: Unable to load scenario " + scenarioResource);
        }
    }

    /**
     * Clears both grids and each ship's damage but keeps the ship arrays and their types, so the
     * same setup can be played again.
     */
    public final void resetGrids() {
        enemyGrid.clear();
        playerGrid.clear();
        for (int i = 0; i < enemyShips.length; i++) {
            enemyShips[i].reset();
        }
        for (int i = 0; i < playerShips.length; i++) {
            playerShips[i].reset();
        }
    }

    public final void clearEnemyGrid() {
        enemyGrid.clear();
    }

    public final void resetRandom() {
        // Grid.reset is static, so its effect is not limited to this scenario's grids.
        Grid.reset();
    }

    public final void setGamePlayType(int gamePlayType) {
        // 0 and 1 are stored, 2 is ignored; negative values also pass this check.
        if (gamePlayType <= SALVO_MODE) {
            this.gamePlayType = gamePlayType;
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // PLAYER API
    // ---------------------------------------------------------------------------------------------------------

    public final int getPlayerShipCount() {
        return playerShips.length;
    }

    public final int countPlayerShipsOfType(int shipType) {
        int count = 0;
        for (int i = 0; i < playerShips.length; i++) {
            if (playerShips[i].shipType == shipType) {
                count++;
            }
        }
        return count;
    }

    /**
     * An out-of-range index yields null instead of an exception.
     */
    public final Ship getPlayerShip(int index) {
        try {
            return playerShips[index];
        } catch (Exception e) {
            // Do nothing
        }
        return null;
    }

    /**
     * Adds Ship.length for matching ships, while sumPlayerShipAreas adds width * height; for a 2
     * by 3 ship the area adds 6.
     */
    public final int sumPlayerShipSizes(int shipType) {
        int sum = 0;
        for (int i = 0; i < playerShips.length; i++) {
            if (playerShips[i].shipType == shipType) {
                sum += playerShips[i].length;
            }
        }
        return sum;
    }

    public final int sumPlayerShipAreas(int shipType) {
        int sum = 0;
        for (int i = 0; i < playerShips.length; i++) {
            if (playerShips[i].shipType == shipType) {
                sum += playerShips[i].width() * playerShips[i].height();
            }
        }
        return sum;
    }

    public final int getPlayerCellState(int x, int y) {
        return playerGrid.getCellState(x, y);
    }

    public final boolean isPlayerCellHit(int x, int y) {
        return playerGrid.isHit(x, y);
    }

    public final boolean isPlayerCellMiss(int x, int y) {
        return playerGrid.isMiss(x, y);
    }

    public final boolean isEnemyCellShot(int x, int y) {
        return enemyGrid.isHit(x, y);
    }

    /**
     * True only if a sunk ship covers (x, y); a hit on a ship still afloat gives false.
     */
    public final boolean isSunkPlayerShipAt(int x, int y) {
        for (int i = 0; i < playerShips.length; i++) {
            if (playerShips[i].isSunk()) {
                if (playerShips[i].occupies(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each sunk flag is cleared when the grid already reports every cell of that kind hit. For
     * example, all normal ships sunk and allNormalHit() true gives normalSunk false. A flag passes
     * to pickTarget as true only when the ships are sunk but the grid does not report all their
     * cells hit.
     */
    public final void pickEnemyTarget(int[] target) {
        boolean specialSunk = allSpecialShipsSunk();
        boolean normalSunk  = allNormalShipsSunk();
        if (normalSunk && playerGrid.allNormalHit()) {
            normalSunk = false;
        }
        if (specialSunk && playerGrid.allSpecialHit()) {
            specialSunk = false;
        }
        playerGrid.pickTarget(target, playerShips, specialSunk, normalSunk);
    }

    /**
     * Each ship keeps drawing random positions until playerGrid.placeShip accepts one. The
     * accepted position is stored on the ship, and the ship is registered under its index i so
     * fire can name it. The loop ends only when a position fits.
     */
    public final void placePlayerShips() {
        System.out.println("Populating player grid");
        
        for (int i = 0; i < playerShips.length; i++) {
            int x = Grid.nextRandom(Grid.COLUMNS);
            int y = Grid.nextRandom(Grid.ROWS);
            int orientation = Grid.nextRandom(0);
            playerShips[i].orientation = orientation;
            while (!playerGrid.placeShip(playerShips[i], x, y)) {
                x = Grid.nextRandom(Grid.COLUMNS);
                y = Grid.nextRandom(Grid.ROWS);
                orientation = Grid.nextRandom(0);
            }
            playerShips[i].setPosition(x,y);
            playerGrid.registerShip(playerShips[i],i);
        }
        playerGrid.print();
    }

    /**
     * Only tests the placement through placeShip. movePlayerShip is what stores the position and
     * registers the ship, mirroring the order used in placePlayerShips.
     */
    public final boolean placePlayerShip(int index, int x, int y, int orientation) {
        playerShips[index].orientation = orientation;
        return playerGrid.placeShip(playerShips[index], x, y);
    }

    public final void movePlayerShip(int index, int x, int y, int orientation) {
        playerShips[index].setPosition(x, y);
        playerShips[index].orientation = orientation;
        playerGrid.registerShip(playerShips[index],index);
    }

    public final int fireAtEnemy(int x, int y) {
        // The grid returns the index the ship was registered under. A value of 0 or more records a
        // hit on that ship; a negative value is passed back unchanged.
        int index = enemyGrid.fire(x, y);
        if (index >= 0) {
            enemyShips[index].registerHit();
        }
        return index;
    }

    public final int fireAtPlayer(int x, int y) {
        int index = playerGrid.fire(x, y);
        if (index >= 0) {
            playerShips[index].registerHit();
        }
        return index;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Cross API
    // ---------------------------------------------------------------------------------------------------------

    public final boolean isEnemyCellMarked(int x, int y) {
        return enemyGrid.isMarked(x, y);
    }

    public final boolean isPlayerCellMarked(int x, int y) {
        return playerGrid.isMarked(x, y);
    }

    public final int getEnemyHitCount() {
        return enemyGrid.hitCount();
    }

    public final int getPlayerHitCount() {
        return playerGrid.hitCount();
    }

    public final int countEnemyHitsOfType(int shipType) {
        return enemyGrid.countHits(shipType);
    }

    public final int countEnemyMissesOfType(int shipType) {
        return enemyGrid.countMisses(shipType);
    }

    public final int countPlayerHitsOfType(int shipType) {
        return playerGrid.countHits(shipType);
    }

    public final int countPlayerMissesOfType(int shipType) {
        return playerGrid.countMisses(shipType);
    }

    public final void resetPlayerMarks() {
        playerGrid.resetMarks();
    }

    public final void resetEnemyMarks() {
        enemyGrid.resetMarks();
    }

    public final int getEnemyShipsRemaining() {
        // In salvo mode this counts the player's ships still afloat; in normal mode it is always
        // 1. getPlayerShipsRemaining mirrors it over the enemy ships.
        if (gamePlayType == SALVO_MODE) {
            int remaining = 0;
            for (int i = 0; i < playerShips.length; i++) {
                if (!playerShips[i].isSunk()) {
                    remaining++;
                }
            }
            return remaining;
        }
        return 1;
    }

    public final int getPlayerShipsRemaining() {
        if (gamePlayType == SALVO_MODE) {
            int remaining = 0;
            for (int i = 0; i < enemyShips.length; i++) {
                if (!enemyShips[i].isSunk()) {
                    remaining++;
                }
            }
            return remaining;
        }
        return 1;
    }

    public final boolean allPlayerShipsSunk() {
        for (int i = 0; i < playerShips.length; i++) {
            if (!playerShips[i].isSunk()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ships where isSpecial() is false are skipped; with no special ships at all the result is
     * true.
     */
    private boolean allSpecialShipsSunk() {
        for (int i = 0; i < playerShips.length; i++) {
            if (playerShips[i].isSpecial()) {
                if (!playerShips[i].isSunk()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean allNormalShipsSunk() {
        for (int i = 0; i < playerShips.length; i++) {
            if (!playerShips[i].isSpecial()) {
                if (!playerShips[i].isSunk()) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Enemy API
    // ---------------------------------------------------------------------------------------------------------

    public final byte[] serializePlayerShips() {
        // Layout: an int count, then for each ship an int byte length followed by Ship.toBytes.
        // loadEnemyShips reads the same layout. On an exception, the bytes written so far are
        // returned.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytesOut);
        try {
            dos.writeInt(playerShips.length);
            for (int i = 0; i < playerShips.length; i++) {
                byte[] bytes = playerShips[i].toBytes();
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }
        } catch (Exception e) {
            System.out.println("playerShipsToByteArray: " + e.toString());
        }
        return bytesOut.toByteArray();
    }

    public final int getEnemyShipCount() {
        return enemyShips.length;
    }

    public final int countEnemyShipsOfType(int shipType) {
        int count = 0;
        for (int i = 0; i < enemyShips.length; i++) {
            if (enemyShips[i].shipType == shipType) {
                count++;
            }
        }
        return count;
    }

    public final Ship getEnemyShip(int index) {
        try {
            return enemyShips[index];
        } catch (Exception e) {
            // Do nothing
        }
        return null;
    }

    public final int sumEnemyShipSizes(int shipType) {
        int sum = 0;
        for (int i = 0; i < enemyShips.length; i++) {
            if (enemyShips[i].shipType == shipType) {
                sum += enemyShips[i].length;
            }
        }
        return sum;
    }

    public final int sumEnemyShipAreas(int shipType) {
        int sum = 0;
        for (int i = 0; i < enemyShips.length; i++) {
            if (enemyShips[i].shipType == shipType) {
                sum += enemyShips[i].width() * enemyShips[i].height();
            }
        }
        return sum;
    }

    public final int getEnemyCellState(int x, int y) {
        return enemyGrid.getCellState(x, y);
    }

    public final boolean isEnemyCellHit(int x, int y) {
        return enemyGrid.isHit(x, y);
    }

    public final boolean allEnemyShipsSunk() {
        for (int i = 0; i < enemyShips.length; i++) {
            if (!enemyShips[i].isSunk()) {
                return false;
            }
        }
        return true;
    }

    public final void placeEnemyShips() {
        System.out.println("Populating enemy grid");
        for (int i = 0; i < enemyShips.length; i++) {
            int x = Grid.nextRandom(Grid.COLUMNS);
            int y = Grid.nextRandom(Grid.ROWS);
            enemyShips[i].orientation = 0;
            while (!enemyGrid.placeShip(enemyShips[i], x, y)) {
                x = Grid.nextRandom(Grid.COLUMNS);
                y = Grid.nextRandom(Grid.ROWS);
            }
            enemyShips[i].setPosition(x,y);
            enemyGrid.registerShip(enemyShips[i],i);
        }
        enemyGrid.print();
    }

    public final void loadEnemyShips(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        System.out.println("enemyShipsFromByteArray: Parsing enemy ship data");
        try {
            int shipCount = dis.readInt();
            // Each ship needs at least its 4-byte length field, so a count above available / 4
            // cannot fit. With 12 bytes left, at most 3 ships pass.
            if (shipCount < 0 || shipCount > dis.available() / 4) {
                System.out.println("enemyShipsFromByteArray: Invalid ship count " + shipCount);
                return;
            }
            Ship[] ships = new Ship[shipCount];
            for (int i = 0; i < shipCount; i++) {
                int length = dis.readInt();
                // The length is checked against the bytes left before allocating, so a bad length
                // cannot force a large array.
                if (length < 0 || length > dis.available()) {
                    System.out.println("enemyShipsFromByteArray: Ship data length mismatch");
                    return;
                }
                byte[] bytes = new byte[length];
                int bytesRead = dis.read(bytes);
                if (bytesRead != length) {
                    System.out.println("enemyShipsFromByteArray: Ship data length mismatch");
                    return;
                } else {
                    ships[i] = new Ship(bytes);
                }
            }
            // The layout replaces the enemy ships only once every ship in it has parsed.
            enemyShips = ships;
            // Ships are registered without the placeShip check that the placement methods use.
            for (int i = 0; i < shipCount; i++) {
                enemyGrid.registerShip(enemyShips[i],i);
            }
            enemyGrid.print();
        } catch (Exception e) {
            System.out.println("enemyShipsFromByteArray: " + e.toString());
        }
    }

    public final void dumpGrids() {
        System.out.println("*** ENEMY GRID ***************************************************");
        enemyGrid.print();
        System.out.println("*** PLAYER GRID **************************************************");
        playerGrid.print();
    }

    // ---------------------------------------------------------------------------------------------------------
    // UTILITY METHODS
    // ---------------------------------------------------------------------------------------------------------

    private void parseScenario(Vector keyValuePairs) {
        int shipListLength = 0;
        String shipList = null;

        for (int i = 0; i < keyValuePairs.size(); i++) {
            String line = ((String) keyValuePairs.elementAt(i)).trim();
            if (line != null) {
                if ((line.length() != 0) && (!line.startsWith("#"))) {

                    int sepIndex = line.indexOf("=");
                    if (sepIndex >= 0) {
                        String varName  = line.substring(0, sepIndex).toLowerCase().trim();
                        String varValue = line.substring(sepIndex + 1).trim();
                        System.out.println("Parsing var " + i + ": " + varName + "=" + varValue);
                        if (varName.equals("scenarioname")) {
                            // The first and last characters are dropped, which strips surrounding
                            // quotes: "Alpha" becomes Alpha.
                            scenarioName = varValue.substring(1, varValue.length() - 1);
                        } else if (varName.equals("scenariodescription")) {
                            // Converting escape characters to new line;
                            description = varValue.substring(1, varValue.length() - 1);
                            StringBuffer sb = new StringBuffer();
                            for (int j = 0; j < description.length(); j++) {
                                // A backslash followed by n becomes a newline; a backslash at the
                                // very end is kept as is.
                                if ((description.charAt(j) == '\\') && (j + 1 < description.length()) && (description.charAt(j + 1) == 'n')) {
                                    sb.append("\n");
                                    j++;
                                } else {
                                    sb.append(description.charAt(j));
                                }
                            }
                            description = sb.toString();
                        } else if (varName.equals("whoshootsfirst")) {
                            // Any value other than player, in any case, sets playerShootsFirst to
                            // false.
                            if (varValue.toLowerCase().equals("player")) {
                                playerShootsFirst = true;
                            } else {
                                playerShootsFirst = false;
                            }
                        } else if (varName.equals("gamemode")) {
                            // Any value other than normal selects SALVO_MODE.
                            if (varValue.toLowerCase().equals("normal")) {
                                gamePlayType = NORMAL_MODE;
                            } else {
                                gamePlayType = SALVO_MODE;
                            }
                        } else if (varName.equals("enemyships") || varName.equals("playerships")) {
                            // A repeated enemyships or playerships line replaces the earlier
                            // array.
                            boolean isEnemy = varName.equals("enemyships");
                            Vector values = splitString(",", varValue);
                            if (isEnemy) {
                                enemyShips = new Ship[values.size()];
                            } else {
                                playerShips = new Ship[values.size()];
                            }
                            int curShip = 0;
                            while (!values.isEmpty()) {
                                String value = (String) values.firstElement();
                                // Entries are not trimmed, so the list must have no spaces after
                                // commas. A non-numeric entry throws NumberFormatException out of
                                // the constructor.
                                int shipType = Integer.parseInt(value);
                                values.removeElementAt(0);
                                if (isEnemy) {
                                    enemyShips[curShip++] = new Ship(shipType);
                                } else {
                                    playerShips[curShip++] = new Ship(shipType);
                                }
                            }
                            System.gc();
                        }
                    } else {
                        System.out.println("parseScenario: Invalid setting " + line);
                    }
                }
            }
        }

    }

    public final String toString() {
        return ("Scenario: " + scenarioName + "\n") +
               ("Description: " + description + "\n") +
               ("Player Shoots First: " + playerShootsFirst + "\n") +
               ("Game Play Type: " + gamePlayType + "\n") +
               ("Enemy Ships: " + enemyShips.length + "\n") +
               ("Player Ships: " + playerShips.length + "\n");
    }

    /**
     * Reads one byte per char, so each byte becomes a char from 0 to 255 and multi-byte characters
     * are split. A missing resource yields an empty string.
     */
    private String readResource(String fileName) {
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(fileName);
            if (is != null) {
                int val;
                while ((val = is.read()) != -1) {
                    sb.append((char) val);
                }

                is.close();
            }
        } catch (Exception e) {
            System.out.println("Unable to load text resource: " + fileName);
            return "";
        }
        return sb.toString();
    }

    /**
     * Trace for "1,2,3": "1" is cut off and "2,3" remains, then "2" and "3" remains; no separator
     * is left, so "3" is added. A trailing separator adds nothing, but ",a" yields an empty first
     * token. The loop also stops once termCount, started at the trimmed length, drops to zero.
     */
    private static Vector splitString(String separator, String source) {
        Vector tokens = new Vector();
        int termCount = source.trim().length();

        for (int term = termCount; term != 0; term = termCount) {
            int i = source.indexOf(separator);
            if (i >= 0) {
                tokens.addElement(source.substring(0, i));
                source = source.substring(i + separator.length(), source.length());
                termCount--;
            } else {
                if (source.length() > 0) {
                    tokens.addElement(source);
                }
                break;
            }
        }
        return tokens;
    }

}
