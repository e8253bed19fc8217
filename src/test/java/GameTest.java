/*
 * Plays whole single-player games through key presses on an emulated handset and checks the canvas
 * state and board after each step. Each test starts at the main menu; newGame picks mode and setup
 * through the menus, and aim and fireAt steer the crosshair. Handset.press returns once its keys
 * are handled, so assertions can follow a press at once, but the computer's turn moves on by
 * itself, so tests poll for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6-12: single-player games on the board, from setup to the end. */
public class GameTest {

    private Handset phone;
    private BattleGameCanvas canvas;
    private Scenario board;

    @Before
    public void startAtMenu() throws Exception {
        phone = Handset.start().toMenu();
    }

    /** New Game, Single Player, Classic or Salvo, Manual or Auto Setup. */
    private void newGame(boolean salvo, boolean auto) throws Exception {
        // DOWN moves off the first choice to pick Salvo, and below to pick Auto Setup.
        phone.press(Handset.FIRE, Handset.FIRE);
        if (salvo) {
            phone.press(Handset.DOWN);
        }
        phone.press(Handset.FIRE);
        if (auto) {
            phone.press(Handset.DOWN);
        }
        phone.press(Handset.FIRE);
        canvas = phone.waitForScreen(BattleGameCanvas.class);
        board = canvas.board;
        // Auto setup goes straight to the player's first shot, while manual setup stops at the
        // first unit's introduction.
        assertEquals(auto ? BattleGameCanvas.PLAYER_TURN : BattleGameCanvas.SETUP_INTRO, canvas.state);
    }

    /** Moves the crosshair, or the unit being deployed, from the top left corner to x,y. */
    private void aim(int x, int y) throws Exception {
        // Pressing LEFT and UP Grid.COLUMNS times each pulls the cursor back to the corner, so aim
        // works wherever the last move left it.
        for (int i = 0; i < Grid.COLUMNS; i++) {
            phone.press(Handset.LEFT, Handset.UP);
        }
        for (int i = 0; i < x; i++) {
            phone.press(Handset.RIGHT);
        }
        for (int i = 0; i < y; i++) {
            phone.press(Canvas.KEY_NUM8);
        }
    }

    private void fireAt(int x, int y) throws Exception {
        aim(x, y);
        phone.press(Handset.FIRE);
        // A press that didn't reach the cell or wasn't accepted fails here rather than in a later
        // assertion.
        assertTrue(board.isEnemyCellHit(x, y));
    }

    /** The first enemy cell, from the top left, that holds a unit or not, and is not fired at. */
    private int[] enemyCell(boolean unit) {
        for (int y = 0; y < Grid.ROWS; y++) {
            for (int x = 0; x < Grid.COLUMNS; x++) {
                // A state of 0 or more is a unit's index and a negative one is an empty cell, so
                // one scan finds sure hits or sure misses; null means none is left, which ends the
                // loop in the winning test.
                if (!board.isEnemyCellHit(x, y) && (board.getEnemyCellState(x, y) >= 0) == unit) {
                    return new int[] { x, y };
                }
            }
        }
        return null;
    }

    private int cellsFired(boolean enemy) {
        int fired = 0;
        for (int x = 0; x < Grid.COLUMNS; x++) {
            for (int y = 0; y < Grid.ROWS; y++) {
                fired += (enemy ? board.isEnemyCellHit(x, y) : board.isPlayerCellHit(x, y)) ? 1 : 0;
            }
        }
        return fired;
    }

    private void waitForState(int state) throws Exception {
        // The computer's turn needs no key press, so this polls for up to 20 seconds instead of
        // asserting at once.
        Handset.waitFor(() -> canvas.state == state, 20);
    }

    @Test
    public void classicHitEarnsAnotherShotAndAMissHandsTheTurnToTheComputer() throws Exception {
        newGame(false, true);
        int[] unit = enemyCell(true);
        fireAt(unit[0], unit[1]);
        assertEquals(BattleGameCanvas.PLAYER_TURN, canvas.state);
        assertEquals(1, board.getEnemyHitCount());

        int[] water = enemyCell(false);
        fireAt(water[0], water[1]);
        waitForState(BattleGameCanvas.ENEMY_TURN);
        // This FIRE falls in the computer's turn; the count of 2 shows it fired nothing at the
        // enemy board.
        phone.press(Handset.FIRE);
        assertEquals("no shot in the computer's turn", 2, cellsFired(true));
        waitForState(BattleGameCanvas.PLAYER_TURN);
        assertTrue(cellsFired(false) >= 1);
        // The computer keeps shooting after each hit and stops at its first miss, so all its shots
        // but the last are hits: 3 cells fired means 2 hits.
        assertEquals(cellsFired(false) - 1, board.getPlayerHitCount());
    }

    @Test
    public void salvoGivesOneShotPerUnitStanding() throws Exception {
        newGame(true, true);
        int[] unit = enemyCell(true);
        fireAt(unit[0], unit[1]);
        // Five units stand, so Salvo allows five shots: the hit above plus these four misses, with
        // the turn still the player's before each.
        for (int shot = 2; shot <= 5; shot++) {
            assertEquals(BattleGameCanvas.PLAYER_TURN, canvas.state);
            int[] cell = enemyCell(false);
            fireAt(cell[0], cell[1]);
        }
        waitForState(BattleGameCanvas.ENEMY_TURN);
        waitForState(BattleGameCanvas.PLAYER_TURN);
        assertEquals(5, cellsFired(false));
    }

    @Test
    public void manualSetupDeploysLargestFirstOnTheRightTerrain() throws Exception {
        newGame(false, false);
        phone.press(Handset.SOFT_LEFT);
        assertEquals(BattleGameCanvas.SETUP_PLACE, canvas.state);
        phone.press(Handset.FIRE);
        assertEquals("the bear can't stand on water", -1, board.getPlayerCellState(0, 0));
        aim(6, 0);
        phone.press(Handset.FIRE);
        // The bear is three columns by two rows, so from 6,0 it covers columns 6 to 8 of rows 0
        // and 1; 8,1 is its far corner.
        assertEquals(0, board.getPlayerCellState(8, 1));

        phone.press(Handset.FIRE, Handset.FIRE);
        assertEquals("the walrus can't stand on land or on the bear", -1, board.getPlayerCellState(1, 0));
        aim(0, 0);
        phone.press(Handset.FIRE);
        // The walrus lies four cells along row 0 from 0,0, so 3,0 is its last cell.
        assertEquals(1, board.getPlayerCellState(3, 0));

        // Snowman, penguin and elf follow as types 2 to 4; each is at least two columns wide, so
        // the cell right of its spot must hold its index.
        int[][] places = { { 4, 2 }, { 0, 1 }, { 4, 3 } };
        for (int i = 0; i < places.length; i++) {
            assertEquals(BattleGameCanvas.SETUP_INTRO, canvas.state);
            phone.press(Handset.SOFT_LEFT);
            aim(places[i][0], places[i][1]);
            phone.press(Handset.SOFT_LEFT);
            assertEquals(2 + i, board.getPlayerCellState(places[i][0] + 1, places[i][1]));
        }
        assertEquals(BattleGameCanvas.PLAYER_TURN, canvas.state);
    }

    @Test
    public void infoShowsTheStatisticsAndBackReturnsToTheGame() throws Exception {
        newGame(false, true);
        int[] before = phone.pixels();
        phone.press(Handset.SOFT_LEFT);
        assertTrue(canvas.showInfo);
        assertFalse(java.util.Arrays.equals(before, phone.pixels()));
        phone.press(Handset.SOFT_RIGHT);
        assertFalse(canvas.showInfo);
        assertSame(canvas, phone.current());
        assertEquals(BattleGameCanvas.PLAYER_TURN, canvas.state);
    }

    @Test
    public void beatingTheEnemyTeamWinsAndReturnsToTheMenu() throws Exception {
        newGame(false, true);
        // In Classic every hit keeps the turn, so the player clears the enemy team without the
        // computer firing.
        for (int[] unit = enemyCell(true); unit != null; unit = enemyCell(true)) {
            fireAt(unit[0], unit[1]);
        }
        assertEquals(BattleGameCanvas.GAME_OVER, canvas.state);
        assertTrue(canvas.message.startsWith("You win!"));
        MainMenu menu = phone.waitForScreen(MainMenu.class);
        assertFalse(menu.resumeAvailable);
    }

    @Test
    public void losingTheLastUnitLosesTheGame() throws Exception {
        newGame(false, true);
        for (int x = 0; x < Grid.COLUMNS; x++) {
            for (int y = 0; y < Grid.ROWS; y++) {
                int unit = board.getPlayerCellState(x, y);
                // Cells are visited column by column, so an elf lying along a row has its left
                // cell hit and its right cell skipped, leaving that one cell for the computer to
                // find.
                if (unit >= 0 && !(unit == 4 && board.isPlayerCellHit(x - 1, y))) {
                    board.fireAtPlayer(x, y);
                }
            }
        }
        // The player fires at water only to pass the turn; waiting for either state keeps the loop
        // from hanging once the game ends.
        while (canvas.state != BattleGameCanvas.GAME_OVER) {
            waitFor(BattleGameCanvas.PLAYER_TURN, BattleGameCanvas.GAME_OVER);
            if (canvas.state == BattleGameCanvas.PLAYER_TURN) {
                int[] water = enemyCell(false);
                fireAt(water[0], water[1]);
                waitFor(BattleGameCanvas.ENEMY_TURN, BattleGameCanvas.GAME_OVER);
            }
        }
        assertTrue(board.allPlayerShipsSunk());
        assertTrue(canvas.message.startsWith("You lose!"));
    }

    private void waitFor(int state, int otherState) throws Exception {
        Handset.waitFor(() -> canvas.state == state || canvas.state == otherState, 20);
    }

    @Test
    public void leavingAGameLetsTheMenuResumeIt() throws Exception {
        newGame(false, true);
        int[] unit = enemyCell(true);
        fireAt(unit[0], unit[1]);
        phone.press(Handset.SOFT_RIGHT);
        MainMenu menu = phone.waitForScreen(MainMenu.class);
        assertTrue(menu.resumeAvailable);

        // DOWN then FIRE picks the entry below the first, which resumes the game.
        phone.press(Handset.DOWN, Handset.FIRE);
        assertSame(canvas, phone.waitForScreen(BattleGameCanvas.class));
        assertSame(board, canvas.board);
        assertEquals(BattleGameCanvas.PLAYER_TURN, canvas.state);
        assertTrue(board.isEnemyCellHit(unit[0], unit[1]));
    }
}
