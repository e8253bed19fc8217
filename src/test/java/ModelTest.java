/*
 * Checks the game model with no screen: scenario parsing, placement rules, shots and their
 * tallies, the layout sent between handsets, and where the computer aims. Each test builds fresh
 * Scenario objects from the scenario files, moves or places units directly and fires with
 * fireAtPlayer, then reads the board back. Targeting tests either make a new TargetingAi per
 * choice or drive one through a whole game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The game model: scenario files, placement, shots and the computer's targeting. */
public class ModelTest {

    /** Player units of the scenario files, by index: bear, walrus, snowman, penguin, elf. */
    private static final int BEAR = 0, WALRUS = 1, SNOWMAN = 2, PENGUIN = 3, ELF = 4;

    @Test
    public void scenarioFilesParse() {
        Scenario classic = new Scenario("/scenarios/normal.txt");
        Scenario salvo = new Scenario("/scenarios/salvo.txt");
        assertEquals(Scenario.NORMAL_MODE, classic.gamePlayType);
        assertEquals(Scenario.SALVO_MODE, salvo.gamePlayType);
        assertTrue(classic.toString().startsWith("Scenario: Classic Game\n"));
        for (Scenario scenario : new Scenario[] { classic, salvo }) {
            assertEquals(5, scenario.getEnemyShipCount());
            assertEquals(5, scenario.getPlayerShipCount());
            assertEquals(1, scenario.countPlayerShipsOfType(PENGUIN));
        }
    }

    @Test
    public void placementKeepsUnitsOnTheirTerrainInsideTheMapAndApart() {
        Scenario scenario = new Scenario("/scenarios/normal.txt");
        assertFalse("land unit on water", scenario.placePlayerShip(BEAR, 0, 0, 0));
        assertTrue(scenario.placePlayerShip(BEAR, 6, 0, 0));
        // The bear is three columns by two rows, so at 6,0 it covers columns 6 to 8 of rows 0 and
        // 1, which the snowman at 7,1 would overlap.
        scenario.movePlayerShip(BEAR, 6, 0, 0);
        assertFalse("overlap", scenario.placePlayerShip(SNOWMAN, 7, 1, 0));
        assertTrue(scenario.placePlayerShip(SNOWMAN, 9, 1, 0));
        assertFalse("past the right edge", scenario.placePlayerShip(SNOWMAN, 10, 1, 0));
        assertFalse("past the bottom edge", scenario.placePlayerShip(BEAR, 4, 9, 0));
        assertFalse("off the map", scenario.placePlayerShip(ELF, -1, 5, 0));
        assertFalse("swimmer on land", scenario.placePlayerShip(WALRUS, 4, 5, 0));
        assertTrue(scenario.placePlayerShip(WALRUS, 0, 0, 0));
        // Orientation 1 lays the walrus's four cells down the rows.
        assertTrue("standing is vertical", scenario.placePlayerShip(WALRUS, 0, 0, 1));
        assertFalse(scenario.placePlayerShip(WALRUS, 8, 3, 1));
    }

    @Test
    public void shotsHitSinkAndMiss() {
        Scenario scenario = new Scenario("/scenarios/normal.txt");
        // The elf covers 6,0 and 7,0; it sinks once its hits reach its width times height, here 2.
        scenario.movePlayerShip(ELF, 6, 0, 0);
        assertEquals(ELF, scenario.fireAtPlayer(6, 0));
        assertFalse(scenario.getPlayerShip(ELF).isSunk());
        assertFalse(scenario.isSunkPlayerShipAt(6, 0));
        assertEquals(ELF, scenario.fireAtPlayer(7, 0));
        assertTrue(scenario.getPlayerShip(ELF).isSunk());
        assertTrue(scenario.isSunkPlayerShipAt(6, 0));

        // A negative result means no unit was hit.
        assertTrue(scenario.fireAtPlayer(0, 0) < 0);
        assertTrue(scenario.isPlayerCellMiss(0, 0));
        assertFalse(scenario.isPlayerCellMiss(6, 0));
        assertEquals(2, scenario.getPlayerHitCount());
        assertEquals(2, scenario.countPlayerHitsOfType(ELF));
        assertEquals("a miss on water", 1, scenario.countPlayerMissesOfType(PENGUIN));
        assertEquals(0, scenario.countPlayerMissesOfType(ELF));
    }

    @Test
    public void layoutCrossesToTheOtherHandset() {
        Scenario mine = new Scenario("/scenarios/normal.txt");
        Scenario theirs = new Scenario("/scenarios/normal.txt");
        mine.placePlayerShips();
        theirs.loadEnemyShips(mine.serializePlayerShips());
        for (int x = 0; x < Grid.COLUMNS; x++) {
            for (int y = 0; y < Grid.ROWS; y++) {
                assertEquals(mine.getPlayerCellState(x, y), theirs.getEnemyCellState(x, y));
            }
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(mine.getPlayerShip(i).shipType, theirs.getEnemyShip(i).shipType);
        }

        Scenario cut = new Scenario("/scenarios/normal.txt");
        // Arrays.copyOf to 30 cuts the bytes, or pads them with zeros if shorter; either way the
        // enemy team must still have its one penguin.
        cut.loadEnemyShips(Arrays.copyOf(mine.serializePlayerShips(), 30));
        assertEquals("a layout cut short leaves the team whole", 1, cut.countEnemyShipsOfType(PENGUIN));
    }

    @Test
    public void computerAimsNextToAnIsolatedHit() {
        Scenario scenario = new Scenario("/scenarios/normal.txt");
        // The bear at 3,4 covers columns 3 to 5 of rows 4 and 5; one hit at 4,4 leaves any of its
        // four neighbours as a target.
        scenario.movePlayerShip(BEAR, 3, 4, 0);
        scenario.fireAtPlayer(4, 4);
        assertTarget(scenario, Arrays.asList("4,3", "4,5", "3,4", "5,4"));
    }

    @Test
    public void computerExtendsARunOfHits() {
        Scenario scenario = new Scenario("/scenarios/normal.txt");
        scenario.movePlayerShip(BEAR, 3, 4, 0);
        scenario.fireAtPlayer(3, 4);
        scenario.fireAtPlayer(4, 4);
        // Hits at 3,4 and 4,4 form a run along row 4, so only the cells at its two ends are
        // candidates.
        assertTarget(scenario, Arrays.asList("2,4", "5,4"));
        // 2,4 lies outside the bear and misses, closing that end and leaving 5,4.
        scenario.fireAtPlayer(2, 4);
        assertTarget(scenario, Arrays.asList("5,4"));
    }

    private static void assertTarget(Scenario scenario, List<String> expected) {
        // Twenty fresh AIs, so a random choice outside the set shows up; the message names the
        // cell chosen.
        for (int i = 0; i < 20; i++) {
            TargetingAi ai = new TargetingAi(scenario);
            ai.chooseTarget();
            assertTrue(ai.targetX + "," + ai.targetY, expected.contains(ai.targetX + "," + ai.targetY));
        }
    }

    @Test
    public void computerNeverAimsTwiceOrOffTheMapAndBeatsTheTeam() {
        // The shot cap of one per cell fails the loop if the AI ever stalls or repeats a cell.
        for (int mode = Scenario.NORMAL_MODE; mode <= Scenario.SALVO_MODE; mode++) {
            Scenario scenario = new Scenario("/scenarios/normal.txt");
            scenario.setGamePlayType(mode);
            scenario.placePlayerShips();
            TargetingAi ai = new TargetingAi(scenario);
            int shots = 0;
            while (!scenario.allPlayerShipsSunk()) {
                ai.chooseTarget();
                assertFalse("fired at " + ai.targetX + "," + ai.targetY, scenario.isPlayerCellHit(ai.targetX, ai.targetY));
                scenario.fireAtPlayer(ai.targetX, ai.targetY);
                assertTrue(++shots <= Grid.COLUMNS * Grid.ROWS);
            }
        }
    }

    @Test
    public void randomShotsLeaveOutTheTerrainOfABeatenGroup() {
        Scenario scenario = new Scenario("/scenarios/normal.txt");
        scenario.placePlayerShips();
        // Every unit standing on water is sunk first, so only land units remain.
        for (int x = 0; x < Grid.COLUMNS; x++) {
            for (int y = 0; y < Grid.ROWS; y++) {
                if (Grid.isWater(x, y) && scenario.getPlayerCellState(x, y) >= 0) {
                    scenario.fireAtPlayer(x, y);
                }
            }
        }
        TargetingAi ai = new TargetingAi(scenario);
        // Shots stop at the first hit, since after a hit the AI aims next to it rather than at
        // random.
        for (int shot = 0; shot < 30; shot++) {
            ai.chooseTarget();
            assertFalse(Grid.isWater(ai.targetX, ai.targetY));
            if (scenario.fireAtPlayer(ai.targetX, ai.targetY) >= 0) {
                break;
            }
        }
    }
}
