/*
 * Exercises two-player play between handsets that share one JVM and one emulated Bluetooth stack.
 * Setup starts the stack, resets the static GameAssets.stateFlag and brings a host handset to a
 * main menu that offers multiplayer, and teardown destroys each started midlet before stopping the
 * stack. The helpers search and connect drive both handsets' menus and then poll the status
 * screen, because Bluetooth discovery and connection finish on other threads. The tests cover a
 * full handshake with one shot and a reconnection, a packet read in pieces, joining a handset that
 * is not hosting, and a search that finds nobody.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 13-16: handsets on BlueCove's emulated Bluetooth stack, all in this JVM. */
public class MultiplayerTest {

    private Handset host;
    /**
     * Stays null unless a test starts a second handset, which is why stop() checks it.
     */
    private Handset guest;

    @Before
    public void startHandset() throws Exception {
        Handset.bluetooth();
        // stateFlag is static and so shared by every handset in the JVM; resetting it here lets
        // the STATE_RESET check in aHandsetThatIsNotHostingIsAnError prove that the test itself
        // set the flag.
        GameAssets.stateFlag = GameAssets.STATE_NONE;
        host = toMenu(Handset.start());
    }

    @After
    public void stop() {
        host.midlet.destroyApp(true);
        if (guest != null) {
            guest.midlet.destroyApp(true);
        }
        Handset.stopBluetooth();
    }

    private static Handset toMenu(Handset phone) throws Exception {
        // An assertion rather than a check, because every test here fails without the multiplayer
        // entry.
        assertTrue(((MainMenu) phone.toMenu().current()).multiplayerAvailable);
        return phone;
    }

    private static void waitForStatus(Handset phone, int state) throws Exception {
        // The status state is changed by the Bluetooth code off the test thread, so it is polled
        // rather than read once.
        Handset.waitFor(() -> phone.midlet.statusScreen.state == state, 20);
    }

    /** From the main menu: New Game, Multiplayer, Connect to Game; waits for the list of one handset. */
    private static void search(Handset phone, int... keys) throws Exception {
        phone.press(keys);
        // The screen is still SEARCHING right after the keys; discovery later moves it to
        // SELECT_DEVICE.
        assertEquals(BluetoothMenuScreen.SEARCHING, phone.waitForScreen(BluetoothMenuScreen.class).state);
        waitForStatus(phone, BluetoothMenuScreen.SELECT_DEVICE);
        // Exactly one other handset is expected in the list, so each caller must have started
        // exactly two handsets.
        assertEquals(1, phone.midlet.bluetoothManager.getDeviceCount());
    }

    /** The host waits for a game, the guest joins it, and both reach the setup screen. */
    private void connect(int[] hostKeys, int[] guestKeys) throws Exception {
        host.press(hostKeys);
        assertEquals(BluetoothMenuScreen.WAITING_FOR_PLAYERS, host.waitForScreen(BluetoothMenuScreen.class).state);
        search(guest, guestKeys);
        // Key 1 picks the first and only device in the list.
        guest.press(Canvas.KEY_NUM1);
        waitForStatus(host, BluetoothMenuScreen.HOST_SETUP);
        waitForStatus(guest, BluetoothMenuScreen.GUEST_SETUP);
    }

    @Test
    public void handshakeLayoutsAndShotsCrossBetweenHandsets() throws Exception {
        guest = toMenu(Handset.another());
        // Both open New Game and then Multiplayer; the guest's extra DOWN before its last FIRE
        // moves it to Connect to Game.
        connect(new int[] { Handset.FIRE, Handset.DOWN, Handset.FIRE, Handset.FIRE, Handset.FIRE },
                new int[] { Handset.FIRE, Handset.DOWN, Handset.FIRE, Handset.DOWN, Handset.FIRE });

        host.press(Handset.DOWN, Handset.SOFT_LEFT);
        guest.press(Handset.DOWN, Handset.SOFT_LEFT);
        BattleGameCanvas hostBoard = host.waitForScreen(BattleGameCanvas.class);
        BattleGameCanvas guestBoard = guest.waitForScreen(BattleGameCanvas.class);
        // The host takes the first turn and the guest waits on ENEMY_TURN.
        Handset.waitFor(() -> hostBoard.state == BattleGameCanvas.PLAYER_TURN, 10);
        Handset.waitFor(() -> guestBoard.state == BattleGameCanvas.ENEMY_TURN, 10);

        int target = -1;
        // Scans cells in row-major order and stops at the first whose enemy state is at least 0;
        // for example, cell 23 in a 10-column grid maps to x 3, y 2.
        for (int cell = 0; target < 0; cell++) {
            target = hostBoard.board.getEnemyCellState(cell % Grid.COLUMNS, cell / Grid.COLUMNS) >= 0 ? cell : -1;
        }
        int x = target % Grid.COLUMNS, y = target / Grid.COLUMNS;
        // Moves the cursor x steps right and y steps down from its starting cell before firing.
        for (int i = 0; i < x; i++) {
            host.press(Handset.RIGHT);
        }
        for (int i = 0; i < y; i++) {
            host.press(Handset.DOWN);
        }
        host.press(Handset.FIRE);
        Handset.waitFor(() -> guestBoard.board.isPlayerCellHit(x, y), 10);
        // The host's view of the enemy cell must equal the guest's own cell, so the shot's result
        // has travelled back to the host.
        assertEquals(hostBoard.board.getEnemyCellState(x, y), guestBoard.board.getPlayerCellState(x, y));
        assertEquals(BattleGameCanvas.PLAYER_TURN, hostBoard.state);

        // Leaving the game on the host must end the guest's game with the opponent-left message
        // and return both handsets to the menu.
        host.press(Handset.SOFT_RIGHT);
        Handset.waitFor(() -> guestBoard.state == BattleGameCanvas.GAME_OVER, 10);
        assertTrue(guestBoard.message.startsWith("Your opponent has left"));
        guest.waitForScreen(MainMenu.class);
        host.waitForScreen(MainMenu.class);

        // A second connect after the disconnect shows that the same pair can set up a new game.
        connect(new int[] { Handset.FIRE, Handset.FIRE, Handset.FIRE, Handset.FIRE },
                new int[] { Handset.FIRE, Handset.FIRE, Handset.FIRE });
    }

    @Test
    public void aPacketArrivingInPiecesIsReadWhole() throws Exception {
        // Caps every read(byte[], int, int) at one byte, so waitForData only handles the whole
        // packet if it keeps reading until all five bytes arrive.
        host.midlet.bluetoothManager.inputStream = new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, 1 }) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        host.midlet.bluetoothManager.waitForData();
        waitForStatus(host, BluetoothMenuScreen.GUEST_SETUP);
    }

    @Test
    public void aHandsetThatIsNotHostingIsAnError() throws Exception {
        guest = toMenu(Handset.another());
        // Only the guest searches while the host sits at the menu, so it finds the host but the
        // host is not hosting.
        search(guest, Handset.FIRE, Handset.DOWN, Handset.FIRE, Handset.DOWN, Handset.FIRE);
        guest.press(Canvas.KEY_NUM1);
        waitForStatus(guest, BluetoothMenuScreen.ERROR_MESSAGE);
        // indexOf > 0 requires the text to appear somewhere after the start of the message.
        assertTrue(guest.midlet.statusScreen.message.indexOf("NOT HOSTING A GAME") > 0);

        // The key is pressed again on each poll until the status screen is back at the device
        // list.
        Handset.waitFor(() -> {
            guest.press(Handset.SOFT_LEFT);
            return guest.midlet.statusScreen.state == BluetoothMenuScreen.SELECT_DEVICE;
        }, 5);
        guest.press(Handset.SOFT_RIGHT);
        guest.waitForScreen(MainMenu.class);
        // Leaving this way sets the shared flag to STATE_RESET.
        assertEquals(GameAssets.STATE_RESET, GameAssets.stateFlag);
    }

    @Test
    public void noHandsetFoundIsAnError() throws Exception {
        // With only the host running, discovery can find no device.
        host.press(Handset.FIRE, Handset.DOWN, Handset.FIRE, Handset.DOWN, Handset.FIRE);
        waitForStatus(host, BluetoothMenuScreen.ERROR_MESSAGE);
        assertTrue(host.midlet.statusScreen.message.startsWith("NO DEVICES FOUND"));
        host.press(Handset.SOFT_RIGHT);
        host.waitForScreen(MainMenu.class);
    }
}
