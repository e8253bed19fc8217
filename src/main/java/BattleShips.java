/*
 * Drives the MIDlet's screen flow. Each screen change that needs loading goes through runAction,
 * which shows loadingScreen, records a numeric action code and starts a worker thread; that
 * thread's run method waits for the loading screen to appear, then builds, frees or switches
 * screens for that code. Menu input arrives through handleCommand, and BluetoothManager reports
 * back through handleBluetoothEvent, handleBluetoothData and handleBluetoothError. The mode,
 * scenario and handshake fields carry choices from these callbacks into the next run pass and
 * through the one-byte multiplayer handshake.
 */
import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BattleShips extends MIDlet implements Runnable {

    public Display display;
    private LoadingScreen loadingScreen;
    private BattleScreen introScreen;
    private MainMenu menuScreen;
    private HelpScreen helpScreen;
    private BattleGameCanvas boardScreen;
    private TimerScreen timerScreen;
    public  BluetoothManager bluetoothManager;
    public  BluetoothMenuScreen statusScreen;
    public  GameAssets assets;

    /**
     * Action code read by run. Each runAction call overwrites it, so the worker acts on whatever
     * value is current when it leaves its wait loop.
     */
    private int pendingAction = 0;

    private Scenario currentScenario;
    private Scenario defaultScenario;

    /**
     * Game mode for the next game, compared with Scenario.NORMAL_MODE and Scenario.SALVO_MODE. On
     * the receiving side of the handshake it is overwritten by the byte from the peer.
     */
    private int selectedMode = 0;
    /**
     * Scenario file number for a new game. -1 means action 4 picks normal.txt or salvo.txt by
     * selectedMode instead of /scenarios/<n>.txt.
     */
    private int scenarioIndex = -1;
    /**
     * When true, the player's ships are placed at random before the board is shown.
     */
    private boolean deployShips       = false;
    /**
     * True on the side that sent the mode byte and now waits for it to be echoed back. Action 6
     * passes it to the board.
     */
    private boolean awaitingConfirm   = false;
    /**
     * False until the first packet of a handshake arrives. After that, packets go to the board
     * instead.
     */
    private boolean dataReceived      = false;

    /**
     * Shows loadingScreen at once and starts the first worker with action 0, which loads assets
     * and opens the intro screen.
     */
    public BattleShips() {
        display = Display.getDisplay(this);

        assets = new GameAssets();
        loadingScreen = new LoadingScreen(assets);
        loadingScreen.loadImage();
        display.setCurrent(loadingScreen);

        pendingAction = 0;
        Thread t = new Thread(this);
        t.start();
    }

    public final void showMainMenu() {
        runAction(1);
    }

    /**
     * loadingScreen must be set first because run spins until it is current. Display.setCurrent
     * can take effect later, which is why the worker polls instead of acting at once.
     */
    public final void runAction(int action) {
        display.setCurrent(loadingScreen);
        pendingAction = action;

        Thread t = new Thread(this);
        t.start();
    }

    public void run() {
        // Polls every 50 ms until the loading screen is actually shown, so heavy loading happens
        // behind it. Interruptions are swallowed and the loop goes on.
        while (display.getCurrent() != loadingScreen) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }

        // Action 0, first start. The screen height is copied into assets before BattleScreen is
        // built with the same dimensions.
        if (pendingAction == 0) {
            assets.load();
            assets.screenHeight = loadingScreen.getHeight();
            introScreen = new BattleScreen(this, assets, loadingScreen.getWidth(), loadingScreen.getHeight());
            introScreen.init();
            display.setCurrent(introScreen);

            if (assets.soundEnabled) {
                playMusic();
            }
        } else if (pendingAction == 1) {
            // Action 1. The intro screen is disposed and dropped before gc, so its memory is free
            // for the menu, help, Bluetooth status and board screens built here. Bluetooth
            // availability decides whether the menu offers multiplayer, and resume starts
            // disabled.
            if (introScreen != null) {
                introScreen.dispose();
                introScreen = null;
                System.gc();
            }

            bluetoothManager = new BluetoothManager(this);
            boolean multiplayerEnabled = bluetoothManager.enableBluetooth();
            bluetoothManager.useNames = false;

            statusScreen = new BluetoothMenuScreen(this, assets, bluetoothManager, loadingScreen.getWidth(), loadingScreen.getHeight());
            statusScreen.loadImage();

            boardScreen   = new BattleGameCanvas(this, assets, loadingScreen.getWidth(), loadingScreen.getHeight());
            helpScreen    = new HelpScreen(this, assets);
            helpScreen.loadImages();

            defaultScenario = new Scenario("/scenarios/normal.txt");

            menuScreen = new MainMenu(this, assets);
            menuScreen.setResumeAvailable(false);
            menuScreen.multiplayerAvailable = multiplayerEnabled;

            display.setCurrent(menuScreen);
        } else if (pendingAction == 2) {
            // Action 2, back from the board. Board images are unloaded before help and status
            // images are reloaded, the reverse of what actions 3, 4 and 6 do.
            boardScreen.unloadImages();
            assets.reset();
            helpScreen.loadImages();
            statusScreen.loadImage();
            display.setCurrent(menuScreen);
        } else if (pendingAction == 4 || pendingAction == 6 || pendingAction == 3) {                      // New battle OR multiplayer game OR resume previous game
            // Menu-side images and shared assets are released before the board loads its own
            // images at the end of this branch.
            helpScreen.releaseImages();
            statusScreen.releaseImage();
            assets.release();

            // Action 3 (resume) skips all setup and shows whatever the board already holds.
            if (pendingAction != 3) { // Not a resume
                if (pendingAction == 6) { // Multiplayer game
                    // Multiplayer reuses defaultScenario with selectedMode applied. Unlike action
                    // 4, no enemy ships are placed here.
                    defaultScenario.setGamePlayType(selectedMode);
                    boardScreen.setBoard(defaultScenario);
                    defaultScenario.resetRandom();
                    boardScreen.startMultiplayer(awaitingConfirm);
                    if (deployShips == true) {
                        System.out.println("Deploying player ships");
                        defaultScenario.placePlayerShips();
                        boardScreen.resumeAfterMenu(false);
                    }
                } else if (pendingAction == 4) { // New game
                    boardScreen.startNewGame();
                    stopMusic();
                    // A scenario chosen from the list takes precedence over the mode:
                    // scenarioIndex 2 loads /scenarios/2.txt and selectedMode is not consulted.
                    if (scenarioIndex >= 0) {
                        currentScenario = new Scenario("/scenarios/" + scenarioIndex + ".txt");
                        boardScreen.resetForGame(false, true);
                    } else {
                        // If selectedMode matches neither constant, currentScenario keeps the
                        // value it had before.
                        if (selectedMode == Scenario.NORMAL_MODE) {
                            currentScenario = new Scenario("/scenarios/normal.txt");
                        } else if (selectedMode == Scenario.SALVO_MODE) {
                            currentScenario = new Scenario("/scenarios/salvo.txt");
                        }
                    }

                    System.out.println(currentScenario.toString());
                    boardScreen.setBoard(currentScenario);
                    currentScenario.resetRandom();
                    currentScenario.placeEnemyShips();
                    if (deployShips == true) {
                        System.out.println("Deploying player ships");
                        currentScenario.placePlayerShips();
                        // resumeAfterMenu gets true only for a listed scenario, false for a
                        // mode-based game.
                        if (scenarioIndex >= 0) {
                            boardScreen.resumeAfterMenu(true);
                        } else {
                            boardScreen.resumeAfterMenu(false);
                        }
                    }
                }
            }

            boardScreen.loadImages();
            boardScreen.prepareBoard();
            display.setCurrent(boardScreen);
        } else if (pendingAction == 1000) {
            helpScreen.releaseImages();
            statusScreen.releaseImage();
            // Action 1000 releases the menu images and shows a TimerScreen built with 5 * 1000,
            // that is 5000.
            timerScreen = new TimerScreen(this, 5 * 1000, loadingScreen.getWidth(), loadingScreen.getHeight());
            timerScreen.start();
            display.setCurrent(timerScreen);
        }
    }

    /**
     * source tells which menu sent cmd. Source 0 carries main-menu commands. Sources 3 and 8 both
     * start a new game, 3 by game-type index and 8 by scenario index. Source 5 with cmd 1 begins a
     * device search, and source 4 sets the mode from cmd and starts hosting.
     */
    public final void handleCommand(int cmd, int source) {
        if (source == 0) {
            if (cmd == 0) {
                // Clearing dataReceived here makes the next Bluetooth packet count as a handshake
                // again.
                dataReceived = false;
                menuScreen.showModeMenu();
            } else if (cmd == 1) {
                // Resume is honoured only when the menu has it enabled; returnToMainMenu sets that
                // flag.
                if (menuScreen.resumeAvailable) {
                    runAction(3);
                }
            } else if (cmd == 2) {
                assets.toggleSound();
                // Music is toggled only while no game can be resumed, so changing sound during a
                // paused game does not restart the menu music.
                if (!menuScreen.resumeAvailable) {
                    if (assets.soundEnabled) {
                        playMusic();
                    } else {
                        assets.musicPlayer.stop();
                    }
                }
                menuScreen.repaint();
            } else if (cmd == 3) {
                display.setCurrent(helpScreen);
            } else if (cmd == 4) {
                runAction(1000);
            }
        } else if (source == 3) {
            selectedMode = menuScreen.getGameTypeIndex();
            // Any cmd other than 0 requests automatic placement of the player's ships.
            deployShips  = (cmd != 0);
            // -1 makes action 4 choose the file by selectedMode.
            scenarioIndex = -1;
            runAction(4);
        } else if (source == 8) {
            deployShips   = (cmd != 0);
            scenarioIndex = menuScreen.getScenarioIndex();
            runAction(4);
        } else if (source == 5) {
            // Music stops for any cmd. For cmd 1 the status screen is shown in SEARCHING state
            // before the search starts, so search events update a screen that is already current.
            assets.musicPlayer.stop();
            if (cmd == 1) {
                statusScreen.setState(BluetoothMenuScreen.SEARCHING);

                display.setCurrent(statusScreen);
                statusScreen.start();
                logBluetoothMessage("Starting device search, please wait....");
                bluetoothManager.startSearch();
            } else {
                stopMusic();
            }
        } else if (source == 4) {
            if (cmd == 0) {
                // cmd values other than 0 and 1 keep the previous selectedMode.
                selectedMode = Scenario.NORMAL_MODE;
            } else if (cmd == 1) {
                selectedMode = Scenario.SALVO_MODE;
            }

            stopMusic();

            statusScreen.setState(BluetoothMenuScreen.WAITING_FOR_PLAYERS);
            display.setCurrent(statusScreen);
            statusScreen.start();
            // This device becomes the server; its mode byte is later sent to the peer under event
            // 104.
            bluetoothManager.startServer();
        }
    }

    public final void showOptionsMenu() {
        display.setCurrent(menuScreen);
    }

    /**
     * Menu state is set before runAction(2) frees the board images and shows the menu.
     */
    public final void returnToMainMenu(boolean allowResume) {
        menuScreen.showMainMenu();
        menuScreen.setResumeAvailable(allowResume);
        runAction(2);
    }

    public final void returnToMenu() {
        menuScreen.showModeMenu();
        display.setCurrent(menuScreen);
    }

    public final void playMusic() {
        if (assets.soundEnabled) {
            assets.musicPlayer.play("/sounds/nut3trep.mid", "audio/midi", -1);
        }
    }

    public final void stopMusic() {
        assets.musicPlayer.stop();
    }

    /**
     * Under STATE_RESET the Bluetooth manager is torn down and rebuilt, with useNames now true.
     * statusScreen's reference is cleared and then swapped so both point at the new manager. Under
     * STATE_DISCONNECT the link is dropped only in host or guest setup state. In every case
     * defaultScenario's grids and ship damage are cleared and it is reattached to the board.
     */
    public final void reloadScenario() {
        if (GameAssets.stateFlag == GameAssets.STATE_RESET) {
            System.out.println("Resetting BluetoothManager");
            bluetoothManager.disconnect();
            statusScreen.bluetoothManager = null;
            bluetoothManager = null;
            System.gc();
            bluetoothManager = new BluetoothManager(this);
            bluetoothManager.enableBluetooth();
            bluetoothManager.useNames = true;
            statusScreen.bluetoothManager = bluetoothManager;
        } else if (GameAssets.stateFlag == GameAssets.STATE_DISCONNECT && ((statusScreen.state == BluetoothMenuScreen.GUEST_SETUP) || (statusScreen.state == BluetoothMenuScreen.HOST_SETUP))) {
            bluetoothManager.disconnect();
        }

        defaultScenario.resetGrids();
        boardScreen.startNewGame();
        boardScreen.setBoard(defaultScenario);
    }

    public void startApp()  {
    }

    public void pauseApp() {
    }

    /**
     * Before action 1 runs there is no manager, hence the null check.
     */
    public void destroyApp(boolean unconditional) {
        if (bluetoothManager != null) {
            bluetoothManager.disconnect();
        }
        bluetoothManager = null;
    }

    /**
     * isHost becomes awaitingConfirm, which action 6 hands to boardScreen.startMultiplayer.
     */
    public final void startMultiplayer(boolean isHost, boolean deployShips) {
        this.awaitingConfirm  = isHost;
        this.deployShips = deployShips;
        runAction(6);
    }

    public final void handleBluetoothEvent(int event) {
        System.out.println("BluetoothEvent: " + event);

        // JSR-82 DiscoveryListener codes drive the status screen. Codes 101 to 107 are matched as
        // literal numbers, and any code not listed ends in BLUETOOTH_ERROR.
        switch (event) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                statusScreen.setState(BluetoothMenuScreen.SELECT_DEVICE);
                break;

            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                // A completed service search moves straight on to connecting.
                bluetoothManager.connect();
                break;

            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                // Termination leaves the status screen as it is.
                break;

            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                statusScreen.setState(BluetoothMenuScreen.BLUETOOTH_ERROR);
                break;

            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                statusScreen.message = "BLUETOOTH ERROR\n\nTHE SELECTED DEVICE IS NOT HOSTING A GAME. PRESS 'DEVICES' TO SELECT ANOTHER HANDSET.";
                statusScreen.setState(BluetoothMenuScreen.ERROR_MESSAGE);
                statusScreen.enableDevices();
                break;

            case DiscoveryListener.INQUIRY_TERMINATED:
                statusScreen.setState(BluetoothMenuScreen.BLUETOOTH_ERROR);
                break;

            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                statusScreen.message = "UNABLE TO CONNECT\n\nA CONNECTION COULD NOT BE MADE TO THE SELECTED HANDSET. PRESS 'DEVICES' TO SELECT ANOTHER HANDSET.";
                statusScreen.setState(BluetoothMenuScreen.ERROR_MESSAGE);
                statusScreen.enableDevices();
                break;

            case DiscoveryListener.INQUIRY_ERROR:
                statusScreen.setState(BluetoothMenuScreen.BLUETOOTH_ERROR);
                break;

            case 101:
                statusScreen.message = "NO DEVICES FOUND!\n\nUNABLE TO FIND ANY HANDSETS THAT HAVE STARTED A BLUETOOTH GAME.";
                statusScreen.setState(BluetoothMenuScreen.ERROR_MESSAGE);
                break;

            case 102:
                // Resets the handshake for the side that waits. With awaitingConfirm false, the
                // first packet is taken as the peer's mode byte and echoed.
                dataReceived = false;
                awaitingConfirm = false;
                deployShips = false;
                bluetoothManager.waitForData();
                break;

            case 103:
                boardScreen.showBriefing();
                break;

            // The mode goes out as one byte; 0 or 1 fits. waitForData is called before send
            // because the peer answers by echoing this byte back.
            case 104:
                byte[] data = new byte[1];
                data[0] = (byte)selectedMode;
                dataReceived = false;
                awaitingConfirm = true;
                deployShips = false;
                bluetoothManager.waitForData();
                bluetoothManager.send(data);
                break;

            case 105:
                boardScreen.showBriefing();
                break;

            case 106:
                boardScreen.showBriefing();
                break;

            case 107:
                statusScreen.setState(BluetoothMenuScreen.BLUETOOTH_ERROR);
                break;

            default: // Other events
                statusScreen.setState(BluetoothMenuScreen.BLUETOOTH_ERROR);
        }
    }

    public final void handleBluetoothData(byte[] data) {
        System.out.println("BluetoothDataReceived: " + data.length + " bytes");

        // The first packet after a reset is the handshake. Example: one side sends {1}, the other
        // sets selectedMode to 1, sends {1} back and enters GUEST_SETUP. The sender, with
        // awaitingConfirm true, receives the echo and enters HOST_SETUP. Every later packet is
        // game data for the board.
        if (dataReceived == false) {
            if (awaitingConfirm) {
                System.out.println("Got Confirmation (" + data[0] + ") Yay!! On with the show");
                statusScreen.setState(BluetoothMenuScreen.HOST_SETUP);
            } else {
                selectedMode = data[0];
                System.out.println("Recieved setup data (" + selectedMode + ") Yay!! Sending confirmation");
                bluetoothManager.send(data);
                statusScreen.setState(BluetoothMenuScreen.GUEST_SETUP);
            }
            dataReceived = true;
        } else {
            boardScreen.receiveData(data);
        }
    }

    public final void handleBluetoothError(Exception e) {
        bluetoothManager.disconnect();

        // The class name is compared exactly, so a subclass of SecurityException gets the generic
        // error state.
        if (e.getClass().getName().equals("java.lang.SecurityException")) {
            statusScreen.message = "BLUETOOTH ERROR\n\nYOU MUST ALLOW YOU HANDSET TO USE BLUETOOTH IF YOU WANT TO PLAY A MULTIPLAYER GAME.";
            statusScreen.setState(BluetoothMenuScreen.ERROR_MESSAGE);
        } else {
            statusScreen.setState(BluetoothMenuScreen.BLUETOOTH_ERROR);
        }
    }

    public static void logBluetoothMessage(String msg) {
        System.out.println("BT: " + msg);
    }

    public final void exitApp() {
        // destroyApp runs first so the Bluetooth link is closed before the MIDlet reports itself
        // destroyed.
        destroyApp(false);
        notifyDestroyed();
    }

    public final void vibrate() {
        // Vibration follows the sound setting. Display.vibrate takes a duration in milliseconds,
        // here 400.
        if (assets.soundEnabled) {
            display.vibrate(400);
        }
    }
}
