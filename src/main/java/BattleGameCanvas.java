/*
 * Runs one battle on a Scenario: the player's units are deployed one at a time, largest first,
 * then the two sides take turns of several shots until one team is beaten, and the game returns to
 * the main menu. The state field drives everything. Key presses deploy units and fire the player's
 * shots. Each tick, update() counts down delay, then enters the state waiting in next, or lets
 * TargetingAi shoot. In multiplayer, receiveData() brings in the opponent's layout and shots.
 * setBoard() must come before any painting or key handling, and loadImages() before
 * prepareBoard(). update, keyPressed, receiveData and the reset methods are synchronized, so
 * ticks, keys and messages never interleave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle board: manual setup, the player's and the opponent's turns, the statistics and the
 * end of a game, against the computer or, over Bluetooth, against another handset.
 */
public final class BattleGameCanvas extends BaseCanvas {

    /**
     * Game phases in the order a game passes through them; showBriefing relies on every phase
     * before GAME_OVER having a smaller number.
     */
    static final int SETUP_INTRO = 0;
    /**
     * Setup alternates between SETUP_INTRO, which describes the next unit, and SETUP_PLACE, where
     * the cursor moves that unit, once for each entry of deployOrder.
     */
    static final int SETUP_PLACE = 1;
    /** Multiplayer: this side is deployed and waits for the opponent's layout. */
    static final int WAITING     = 2;
    /**
     * PLAYER_TURN shows the enemy map and takes the player's shots; ENEMY_TURN shows the player's
     * own map while the computer or the other handset shoots.
     */
    static final int PLAYER_TURN = 3;
    static final int ENEMY_TURN  = 4;
    /**
     * GAME_OVER shows the result message for END_TICKS ticks or until a key is pressed; FINISHED
     * means the menu has been asked for, and keys are ignored.
     */
    static final int GAME_OVER   = 5;
    static final int FINISHED    = 6;

    /** The first byte of a message to the other handset says what follows it. */
    private static final byte MSG_LAYOUT = 0;
    /**
     * A shot message carries the column and the row as the next two bytes, so it is three bytes
     * long.
     */
    private static final byte MSG_SHOT   = 1;

    /** Ticks a shot stays on screen before the game goes on. */
    private static final int SHOT_TICKS = 5;
    /**
     * With BaseCanvas.TICK at 150 ms, SHOT_TICKS is a 750 ms pause and END_TICKS a 3000 ms one.
     */
    private static final int END_TICKS  = 20;

    /**
     * Colours of water and land cells in the prerendered map image.
     */
    private static final int WATER_COLOR = 0x2F6FC0;
    private static final int LAND_COLOR  = 0xEEF4F8;

    private BattleShips midlet;
    private GameAssets assets;
    private int screenWidth;
    private int screenHeight;

    /**
     * Holds both teams' units and shots; package-visible, like state, showInfo and message.
     */
    Scenario board;
    private TargetingAi ai;
    /**
     * Off-screen image of the whole terrain, 35 pixels per cell, drawn once by prepareBoard and
     * copied onto the screen on each paint.
     */
    private Image mapImage = null;

    int state = SETUP_INTRO;
    private boolean multiplayer = false;
    private boolean playerFirst = true;
    /**
     * Set when the opponent's layout message arrives. resetForGame leaves it as it is, so a layout
     * that arrives before startMultiplayer still counts, while startNewGame clears it.
     */
    private boolean enemyLayoutReceived = false;
    /**
     * True shows the enemy map, false the player's own; the turn starts switch it.
     */
    private boolean showEnemyMap = false;
    /**
     * While true, the statistics page is painted and update returns at once, so delays and
     * opponent shots wait.
     */
    boolean showInfo = false;
    String message = "";

    /** Player unit indexes, largest first, and how many of them are deployed. */
    private int[] deployOrder = new int[0];
    private int deployStep = 0;

    /** The crosshair on the enemy map, or the cell of the unit being deployed. */
    private int cursorX = 0;
    private int cursorY = 0;
    /** The opponent's last shot. */
    private int enemyX = -1;
    private int enemyY = -1;

    /** Shots left in the current turn, the player's or the opponent's, and fired in it. */
    private int shotsLeft = 0;
    private int shotsFired = 0;

    /** Ticks to wait, then the state to enter, or -1. */
    private int delay = 0;
    private int next = -1;

    /**
     * Stores the owner and the screen size only; setBoard and loadImages must follow before the
     * canvas is shown.
     */
    public BattleGameCanvas(BattleShips midlet, GameAssets assets, int width, int height) {
        this.midlet = midlet;
        this.assets = assets;
        screenWidth = width;
        screenHeight = height;
    }

    public void setBoard(Scenario board) {
        this.board = board;
        // A fresh TargetingAi is made for each board, so its targeting state never carries over
        // between boards.
        ai = new TargetingAi(board);

        // Insertion sort of unit indexes by covered area, largest first; the strict less-than
        // keeps equal areas in index order. Example: areas 2, 6, 2, 4 for units 0 to 3 give the
        // order 1, 3, 0, 2.
        int count = board.getPlayerShipCount();
        deployOrder = new int[count];
        for (int i = 0; i < count; i++) {
            int j = i;
            while (j > 0 && area(deployOrder[j - 1]) < area(i)) {
                deployOrder[j] = deployOrder[j - 1];
                j--;
            }
            deployOrder[j] = i;
        }
    }

    private int area(int index) {
        Ship ship = board.getPlayerShip(index);
        return ship.width() * ship.height();
    }

    public synchronized void startNewGame() {
        // A single-player game in which the player shoots first; any opponent layout left from
        // before is dropped.
        resetForGame(false, true);
        enemyLayoutReceived = false;
    }

    /**
     * Starts the setup of a game, single or multiplayer, in which this side shoots first or not.
     */
    public synchronized void resetForGame(boolean multiplayer, boolean playerFirst) {
        this.multiplayer = multiplayer;
        this.playerFirst = playerFirst;
        // deployStep 0 restarts deployment from the largest unit; the cursor returns to the top
        // left and any pending state change is cancelled.
        state = SETUP_INTRO;
        deployStep = 0;
        showEnemyMap = false;
        showInfo = false;
        cursorX = 0;
        cursorY = 0;
        enemyX = -1;
        delay = 0;
        next = -1;
    }

    /** The host shoots first. */
    public void startMultiplayer(boolean isHost) {
        resetForGame(true, isHost);
    }

    /** Auto Setup: the player's units are placed, so setup is over. */
    public synchronized void resumeAfterMenu(boolean scenarioGame) {
        // Marks every unit as deployed, so paintMap draws them all, and goes through setupDone,
        // which in multiplayer also sends the layout.
        deployStep = deployOrder.length;
        setupDone();
    }

    public void loadImages() {
        // The image must match the full map in pixels, 12*35 by 10*35 = 420 by 350, because
        // paintMap scrolls across it.
        mapImage = Image.createImage(Grid.COLUMNS * 35, Grid.ROWS * 35);
    }

    public void unloadImages() {
        mapImage = null;
        System.gc();
    }

    /** Draws the terrain into the map image and starts the board ticking. */
    public void prepareBoard() {
        // Needs mapImage from loadImages; after unloadImages it is null. Each cell is filled with
        // its terrain colour and outlined, which has to happen only once per loaded image.
        Graphics graphics = mapImage.getGraphics();
        for (int x = 0; x < Grid.COLUMNS; x++) {
            for (int y = 0; y < Grid.ROWS; y++) {
                GridPosition cell = new GridPosition(x, y);
                graphics.setColor(Grid.isWater(x, y) ? WATER_COLOR : LAND_COLOR);
                graphics.fillRect(cell.pixelX, cell.pixelY, 35, 35);
                graphics.setColor(0x9DB8CC);
                graphics.drawRect(cell.pixelX, cell.pixelY, 35, 35);
            }
        }
        // Starts the tick thread that drives update; BaseCanvas stops it again when the canvas is
        // hidden.
        start();
    }

    /** The connection is closed: a multiplayer game in progress ends. */
    public synchronized void showBriefing() {
        // Only a game still running ends here; a game already over or finished is left alone.
        if (multiplayer && state < GAME_OVER) {
            gameOver("Your opponent has left the game.");
        }
    }

    public synchronized void receiveData(byte[] data) {
        // The layout is everything after the type byte; an empty message is ignored.
        if (data.length > 0 && data[0] == MSG_LAYOUT) {
            byte[] layout = new byte[data.length - 1];
            System.arraycopy(data, 1, layout, 0, layout.length);
            board.loadEnemyShips(layout);
            enemyLayoutReceived = true;
            // If this side has already deployed and is waiting, the battle starts now; otherwise
            // setupDone finds enemyLayoutReceived set later.
            if (state == WAITING) {
                beginBattle();
            }
        } else if (data.length > 2 && data[0] == MSG_SHOT && (state == PLAYER_TURN || state == ENEMY_TURN)) {
            if (state == PLAYER_TURN) {
                startEnemyTurn();
            }
            next = -1;
            enemyShot(data[1], data[2]);
        }
        // Received data comes in outside a key press, so the screen is redrawn here.
        repaint();
    }

    private void send(byte type, byte[] payload) {
        // Prefixes the payload with the message type byte; receiveData on the other handset strips
        // it again.
        byte[] data = new byte[payload.length + 1];
        data[0] = type;
        System.arraycopy(payload, 0, data, 1, payload.length);
        midlet.bluetoothManager.send(data);
    }

    // ---------------------------------------------------------------------------------------------
    // Turns
    // ---------------------------------------------------------------------------------------------

    private void setupDone() {
        if (multiplayer) {
            // The layout goes out as soon as this side is deployed, whether or not the opponent's
            // has arrived.
            send(MSG_LAYOUT, board.serializePlayerShips());
            if (!enemyLayoutReceived) {
                // Without the opponent's layout the battle cannot start; receiveData calls
                // beginBattle when it arrives.
                state = WAITING;
                return;
            }
        }
        beginBattle();
    }

    private void beginBattle() {
        // playerFirst comes from resetForGame: the host in multiplayer, and always the player in
        // startNewGame.
        if (playerFirst) {
            startPlayerTurn();
        } else {
            startEnemyTurn();
        }
    }

    private void startPlayerTurn() {
        state = PLAYER_TURN;
        showEnemyMap = true;
        // Clears the last turn's highlights, so the marks show only the shots of this turn.
        board.resetEnemyMarks();
        // A turn has as many shots as the shooter has units still standing; for example, 3
        // standing units give 3 shots.
        shotsLeft = board.getPlayerShipsRemaining();
        shotsFired = 0;
    }

    private void startEnemyTurn() {
        state = ENEMY_TURN;
        showEnemyMap = false;
        // As in startPlayerTurn, for the player's map. enemyX -1 keeps the view on the cursor
        // until the first shot lands, and delay makes that shot wait SHOT_TICKS ticks.
        board.resetPlayerMarks();
        shotsLeft = board.getEnemyShipsRemaining();
        ai.reset();
        enemyX = -1;
        delay = SHOT_TICKS;
    }

    /** Classic: a hit earns another shot. Salvo: every shot counts. */
    private boolean turnOver(int hit) {
        // A negative result is a miss. In classic mode only misses use up shots, so with 2 shots
        // left, hit, hit, miss, miss ends the turn after four shots; in salvo mode every shot
        // counts.
        if (hit < 0 || board.gamePlayType == Scenario.SALVO_MODE) {
            shotsLeft--;
        }
        return shotsLeft <= 0;
    }

    private void after(int state) {
        // Defers the state change by SHOT_TICKS ticks so the last shot stays on screen; update
        // then enters the state.
        next = state;
        delay = SHOT_TICKS;
    }

    private void playerShot() {
        // A cell already fired at costs nothing and sends nothing.
        if (board.isEnemyCellHit(cursorX, cursorY)) {
            return;
        }
        int hit = board.fireAtEnemy(cursorX, cursorY);
        shotsFired++;
        if (multiplayer) {
            // The other handset applies the shot through receiveData as its opponent's shot.
            send(MSG_SHOT, new byte[] { (byte) cursorX, (byte) cursorY });
        }
        // Victory is checked before the turn count, so a final shot ends the game even when it
        // also used the last shot of the turn.
        if (board.allEnemyShipsSunk()) {
            gameOver("You win!\n\nAll of your opponent's team is beaten.");
        } else if (turnOver(hit)) {
            after(ENEMY_TURN);
        }
    }

    private void enemyShot(int x, int y) {
        enemyX = x;
        enemyY = y;
        int hit = board.fireAtPlayer(x, y);
        // Any non-negative result is a hit on one of the player's units, signalled by vibration.
        if (hit >= 0) {
            midlet.vibrate();
        }
        if (board.allPlayerShipsSunk()) {
            gameOver("You lose!\n\nAll of your team is beaten.");
        } else if (turnOver(hit)) {
            after(PLAYER_TURN);
        } else {
            // The turn goes on: the next opponent shot waits SHOT_TICKS ticks, which in single
            // player paces the TargetingAi.
            delay = SHOT_TICKS;
        }
    }

    private void gameOver(String text) {
        state = GAME_OVER;
        message = text;
        showInfo = false;
        // After END_TICKS ticks update calls finishGame, unless a key does so first.
        next = FINISHED;
        delay = END_TICKS;
        if (multiplayer) {
            // Leaves STATE_DISCONNECT for BattleShips.reloadScenario to act on when Multiplayer is
            // next entered.
            GameAssets.stateFlag = GameAssets.STATE_DISCONNECT;
        }
    }

    private void finishGame() {
        // The state check makes this run only once, whether the tick or a key gets here first.
        if (state == GAME_OVER) {
            state = FINISHED;
            midlet.returnToMainMenu(false);
        }
    }

    public synchronized void update() {
        // The statistics page freezes the game, including delays and opponent shots.
        if (showInfo) {
            return;
        }
        // Order matters: a running delay ends before the state in next is entered, and the
        // computer shoots only when neither is pending.
        if (delay > 0) {
            delay--;
        } else if (next == PLAYER_TURN) {
            next = -1;
            startPlayerTurn();
        } else if (next == ENEMY_TURN) {
            next = -1;
            startEnemyTurn();
        } else if (next == FINISHED) {
            next = -1;
            finishGame();
        } else if (state == ENEMY_TURN && !multiplayer) {
            // The AI writes its choice into targetX and targetY, which enemyShot then fires at.
            ai.chooseTarget();
            enemyShot(ai.targetX, ai.targetY);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Keys
    // ---------------------------------------------------------------------------------------------

    protected synchronized void keyPressed(int keyCode) {
        // Any key during the result screen ends it early.
        if (state == GAME_OVER) {
            finishGame();
            return;
        }
        if (state == FINISHED) {
            return;
        }
        if (showInfo) {
            // The same keys that leave the game otherwise close the statistics page here.
            if (keyCode == GameAssets.KEY_BACK || keyCode == -11) {
                showInfo = false;
            }
        } else if (keyCode == GameAssets.KEY_BACK || keyCode == -11) {
            leaveGame();
        } else if (keyCode == GameAssets.KEY_SELECT) {
            // During a battle the select key opens the statistics; in setup it deploys, as FIRE
            // does.
            if (state == PLAYER_TURN || state == ENEMY_TURN) {
                showInfo = true;
            } else {
                select();
            }
        } else {
            int action = getGameAction(keyCode);
            // Each direction accepts either the game action or the matching number key.
            if (action == FIRE || keyCode == KEY_NUM5) {
                select();
            } else if (action == UP || keyCode == KEY_NUM2) {
                moveCursor(0, -1);
            } else if (action == DOWN || keyCode == KEY_NUM8) {
                moveCursor(0, 1);
            } else if (action == LEFT || keyCode == KEY_NUM4) {
                moveCursor(-1, 0);
            } else if (action == RIGHT || keyCode == KEY_NUM6) {
                moveCursor(1, 0);
            }
        }
        repaint();
    }

    /** Back: a single-player game can be resumed; a multiplayer game is left. */
    private void leaveGame() {
        // Leaving a multiplayer game ends it: the connection is dropped and the flag is set for
        // the next Multiplayer entry.
        if (multiplayer) {
            state = FINISHED;
            GameAssets.stateFlag = GameAssets.STATE_DISCONNECT;
            midlet.bluetoothManager.disconnect();
            midlet.returnToMainMenu(false);
        } else {
            midlet.returnToMainMenu(true);
        }
    }

    private void select() {
        if (state == SETUP_INTRO) {
            state = SETUP_PLACE;
            // Moving by zero clamps the kept cursor to the new unit's size. Example: a unit 3
            // columns wide may start at column 12 - 3 = 9 at most, so a cursor left at 11 moves to
            // 9.
            moveCursor(0, 0);
        } else if (state == SETUP_PLACE) {
            int index = deployOrder[deployStep];
            // placePlayerShip serves as the fit test, as in paintMap; movePlayerShip then sets the
            // unit there with orientation 0. A unit that does not fit stays put, and the key does
            // nothing.
            if (board.placePlayerShip(index, cursorX, cursorY, 0)) {
                board.movePlayerShip(index, cursorX, cursorY, 0);
                // Each placed unit leads back to SETUP_INTRO for the next one; after the last,
                // setupDone starts the battle or waits for the opponent.
                deployStep++;
                if (deployStep < deployOrder.length) {
                    state = SETUP_INTRO;
                } else {
                    setupDone();
                }
            }
        } else if (state == PLAYER_TURN && next < 0) {
            playerShot();
        }
    }

    /** Moves the crosshair, or the unit being deployed, keeping it on the map. */
    private void moveCursor(int dx, int dy) {
        int maxX = Grid.COLUMNS - 1;
        int maxY = Grid.ROWS - 1;
        // While deploying, the bound leaves room for the whole unit; outside setup and the
        // player's turn the cursor does not move.
        if (state == SETUP_PLACE) {
            Ship ship = board.getPlayerShip(deployOrder[deployStep]);
            maxX = Grid.COLUMNS - ship.width();
            maxY = Grid.ROWS - ship.height();
        } else if (state != PLAYER_TURN) {
            return;
        }
        // Clamping keeps the cursor on the edge when it is pushed past it.
        cursorX = Math.max(0, Math.min(maxX, cursorX + dx));
        cursorY = Math.max(0, Math.min(maxY, cursorY + dy));
    }

    // ---------------------------------------------------------------------------------------------
    // Painting
    // ---------------------------------------------------------------------------------------------

    public void paint(Graphics graphics, int offsetX, int offsetY) {
        GameFont font = assets.descriptionFont;
        // The map fills the band between the status bar, one highlight line plus 4 pixels, and the
        // soft-key line at the bottom.
        int top = assets.highlightFont.lineHeight + 4;
        int bottom = screenHeight - assets.normalFont.lineHeight - 4;

        graphics.setColor(0x67C4FD);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (showInfo) {
            paintInfo(graphics, top);
            assets.drawSoftKey(graphics, "Back", this);
            return;
        }
        // The intro names the next unit to deploy and says how big it is and which terrain it must
        // stand on.
        if (state == SETUP_INTRO) {
            Ship ship = board.getPlayerShip(deployOrder[deployStep]);
            String text = Ship.DESCRIPTIONS[ship.shipType] + "\n\nIt covers " + ship.width() + " by "
                    + ship.height() + " squares " + (ship.isSpecial() ? "of water." : "of land.");
            paintCentered(graphics, assets.highlightFont, Ship.NAMES[ship.shipType], top);
            paintText(graphics, font, text, 10, top + assets.highlightFont.lineHeight + 10);
            assets.drawSoftKey(graphics, "Deploy");
            assets.drawSoftKey(graphics, "Menu", this);
            return;
        }

        // Painted before the status bar and the result box, so both lie on top of it.
        paintMap(graphics, top, bottom);

        graphics.setColor(0x0B3C6E);
        graphics.fillRect(0, 0, screenWidth, top);
        paintCentered(graphics, assets.highlightFont, statusText(), 2);

        if (state == GAME_OVER) {
            // The result box sits 10 pixels in from each side, is tall enough for the wrapped
            // lines plus 10 pixels, and is centred vertically.
            int width = screenWidth - 20;
            String text = font.wrap(message, width - 10);
            int height = StringUtils.split("\n", text).length * font.lineHeight + 10;
            int y = (screenHeight - height) / 2;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(10, y, width, height);
            graphics.setColor(0x0B3C6E);
            graphics.drawRect(10, y, width, height);
            paintText(graphics, font, text, 15, y + 5);
        } else if (state == SETUP_PLACE) {
            assets.drawSoftKey(graphics, "Deploy");
        } else if (state == PLAYER_TURN || state == ENEMY_TURN) {
            assets.drawSoftKey(graphics, "Info");
        }
        assets.drawSoftKey(graphics, "Menu", this);
    }

    private String statusText() {
        if (state == SETUP_PLACE) {
            return "Deploy: " + Ship.NAMES[board.getPlayerShip(deployOrder[deployStep]).shipType];
        } else if (state == WAITING) {
            return "Waiting for your opponent";
        } else if (state == ENEMY_TURN) {
            return "Opponent's turn";
        } else if (board.gamePlayType == Scenario.SALVO_MODE) {
            // In salvo mode shotsFired + shotsLeft is the turn's total; for example, 2 fired with
            // 1 left reads 2/3.
            return "Shots fired: " + shotsFired + "/" + (shotsFired + shotsLeft);
        }
        // Beaten enemy units are the total minus those still standing.
        return "Destroyed: " + (board.getEnemyShipCount() - standing(false, -1)) + "/" + board.getEnemyShipCount();
    }

    private void paintMap(Graphics graphics, int top, int bottom) {
        boolean placing = (state == SETUP_PLACE);
        int focusX = cursorX;
        int focusY = cursorY;
        // During the opponent's turn the view follows its last shot, once there is one.
        if (!showEnemyMap && !placing && enemyX >= 0) {
            focusX = enemyX;
            focusY = enemyY;
        }
        GridPosition focus = new GridPosition(focusX, focusY);
        int viewHeight = bottom - top;
        // Centres the view on the focus cell, then clamps it to the map. Example: a focus at pixel
        // 385 on a 240-pixel screen gives 385 + 17 - 120 = 282, clamped to 420 - 240 = 180.
        int viewX = Math.max(0, Math.min(focus.pixelX + 17 - screenWidth / 2, Grid.COLUMNS * 35 - screenWidth));
        int viewY = Math.max(0, Math.min(focus.pixelY + 17 - viewHeight / 2, Grid.ROWS * 35 - viewHeight));

        // Clip and translate so that map coordinates draw straight into the band; the reverse
        // translate and the full clip at the end let the status bar and soft keys draw normally.
        graphics.setClip(0, top, screenWidth, viewHeight);
        graphics.translate(-viewX, top - viewY);
        graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The player's own units, or the opponent's units once beaten.
        int count = showEnemyMap ? board.getEnemyShipCount() : deployStep;
        // deployStep limits the own map to units already placed, so during setup only those show.
        for (int i = 0; i < count; i++) {
            Ship ship = showEnemyMap ? board.getEnemyShip(i) : board.getPlayerShip(deployOrder[i]);
            if (ship != null && (!showEnemyMap || ship.isSunk())) {
                paintUnit(graphics, ship.x, ship.y, ship.width(), ship.height(), ship.isSpecial() ? 0x1B2A3A : 0x7A5230);
            }
        }

        for (int x = 0; x < Grid.COLUMNS; x++) {
            for (int y = 0; y < Grid.ROWS; y++) {
                GridPosition cell = new GridPosition(x, y);
                boolean shot = showEnemyMap ? board.isEnemyCellHit(x, y) : board.isPlayerCellHit(x, y);
                int unit = showEnemyMap ? board.getEnemyCellState(x, y) : board.getPlayerCellState(x, y);
                // A shot cell with a unit gets a red square and an empty one a grey dot; cells
                // shot this turn also get a gold frame.
                if (shot && unit >= 0) {
                    graphics.setColor(0xE01010);
                    graphics.fillRect(cell.pixelX + 5, cell.pixelY + 5, 26, 26);
                } else if (shot) {
                    graphics.setColor(0x404040);
                    graphics.fillArc(cell.pixelX + 12, cell.pixelY + 12, 11, 11, 0, 360);
                }
                if (showEnemyMap ? board.isEnemyCellMarked(x, y) : board.isPlayerCellMarked(x, y)) {
                    graphics.setColor(0xFFD700);
                    graphics.drawRect(cell.pixelX + 2, cell.pixelY + 2, 31, 31);
                }
            }
        }

        if (placing) {
            Ship ship = board.getPlayerShip(deployOrder[deployStep]);
            // The green or red preview comes from the same fit test that select uses, so the
            // colour tells whether deploying will work.
            boolean fits = board.placePlayerShip(deployOrder[deployStep], cursorX, cursorY, 0);
            paintUnit(graphics, cursorX, cursorY, ship.width(), ship.height(), fits ? 0x00B000 : 0xE00000);
        } else if (showEnemyMap ? state == PLAYER_TURN : enemyX >= 0) {
            graphics.setColor(0xFF0000);
            graphics.drawRect(focus.pixelX + 1, focus.pixelY + 1, 33, 33);
            graphics.drawRect(focus.pixelX + 2, focus.pixelY + 2, 31, 31);
            graphics.drawLine(focus.pixelX + 17, focus.pixelY + 6, focus.pixelX + 17, focus.pixelY + 28);
            graphics.drawLine(focus.pixelX + 6, focus.pixelY + 17, focus.pixelX + 28, focus.pixelY + 17);
        }

        // Undoes the earlier translate exactly.
        graphics.translate(viewX, viewY - top);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintUnit(Graphics graphics, int x, int y, int width, int height, int color) {
        GridPosition cell = new GridPosition(x, y);
        graphics.setColor(color);
        // Units are inset 3 pixels on each side of 35-pixel cells, so a 2-by-1 unit is 64 by 29
        // pixels.
        graphics.fillRoundRect(cell.pixelX + 3, cell.pixelY + 3, width * 35 - 6, height * 35 - 6, 12, 12);
    }

    /** Units of the given type, -1 for all, not yet beaten, of the player's team or the opponent's. */
    private int standing(boolean player, int shipType) {
        int count = 0;
        int total = player ? board.getPlayerShipCount() : board.getEnemyShipCount();
        for (int i = 0; i < total; i++) {
            Ship ship = player ? board.getPlayerShip(i) : board.getEnemyShip(i);
            if (!ship.isSunk() && (shipType < 0 || ship.shipType == shipType)) {
                count++;
            }
        }
        return count;
    }

    /** Per team and unit type: units standing of all, cells hit of all, shots missed on its terrain. */
    private void paintInfo(Graphics graphics, int y) {
        GameFont font = assets.descriptionFont;
        // Column starts scale with the screen width; a 240-pixel screen gives 4, 108, 156 and 204.
        int[] columns = { 4, screenWidth * 9 / 20, screenWidth * 13 / 20, screenWidth * 17 / 20 };
        for (int team = 0; team < 2; team++) {
            boolean player = (team == 0);
            int hits = player ? board.getPlayerHitCount() : board.getEnemyHitCount();
            assets.highlightFont.draw(graphics, (player ? "Your team" : "Opponent") + ": " + hits + " hits",
                    4, y);
            y += assets.highlightFont.lineHeight;
            String[] heading = { "Unit", "Up", "Hit", "Miss" };
            for (int c = 0; c < columns.length; c++) {
                font.draw(graphics, heading[c], columns[c], y);
            }
            y += font.lineHeight;
            for (int type = 0; type < Ship.NAMES.length; type++) {
                int units = player ? board.countPlayerShipsOfType(type) : board.countEnemyShipsOfType(type);
                // Types with no units on a team get no row.
                if (units > 0) {
                    String[] row = {
                        Ship.NAMES[type],
                        standing(player, type) + "/" + units,
                        (player ? board.countPlayerHitsOfType(type) : board.countEnemyHitsOfType(type)) + "/"
                            + (player ? board.sumPlayerShipAreas(type) : board.sumEnemyShipAreas(type)),
                        "" + (player ? board.countPlayerMissesOfType(type) : board.countEnemyMissesOfType(type)),
                    };
                    for (int c = 0; c < columns.length; c++) {
                        font.draw(graphics, row[c], columns[c], y);
                    }
                    y += font.lineHeight;
                }
            }
            y += 6;
        }
    }

    private void paintCentered(Graphics graphics, GameFont font, String text, int y) {
        font.draw(graphics, text, (screenWidth - font.stringWidth(text)) / 2, y);
    }

    /** Draws wrapped text from x to the same margin on the right. */
    private void paintText(Graphics graphics, GameFont font, String text, int x, int y) {
        // The wrap width leaves the same margin on the right as on the left: x 10 on a 240-pixel
        // screen wraps at 220 pixels.
        String[] lines = StringUtils.split("\n", font.wrap(text, screenWidth - 2 * x));
        for (int i = 0; i < lines.length; i++) {
            font.draw(graphics, lines[i], x, y);
            y += font.lineHeight;
        }
    }
}
