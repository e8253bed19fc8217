/*
 * Checks a single handset from start-up to the main menu: the intro with music, menu navigation
 * that skips the hidden Resume entry, the sound setting and its persistence, the help screens and
 * the exit countdown. Each test gets a handset already at the main menu. Tests that need a fresh
 * start, such as seeing the intro or reading the stored sound setting, launch a second handset
 * with Handset.another().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-5: start, main menu, sound, help and exit. */
public class StartAndMenuTest {

    private Handset phone;

    @Before
    public void startAtMenu() throws Exception {
        phone = Handset.start().toMenu();
    }

    @Test
    public void startShowsIntroWithMusicThenMenu() throws Exception {
        // The handset from setup has already passed the intro, so a second one is started to watch
        // it.
        Handset second = Handset.another();
        second.waitForScreen(BattleScreen.class);
        Handset.waitFor(() -> second.midlet.assets.musicPlayer.player != null, 10);
        second.press(Handset.SOFT_RIGHT);
        second.waitForScreen(MainMenu.class);
    }

    @Test
    public void menuSkipsResumeWhileNoGameCanBeResumed() throws Exception {
        GameAssets assets = phone.midlet.assets;
        phone.press(Handset.DOWN, Handset.FIRE);
        assertFalse("down from New Game lands on Sound", assets.soundEnabled);

        // From Sound, UP reaches New Game, UP wraps to the last entry, and DOWN twice returns
        // through New Game to Sound, so FIRE toggles the sound back on.
        phone.press(Handset.UP, Handset.UP, Handset.DOWN, Handset.DOWN, Handset.FIRE);
        assertTrue("up from Sound skips Resume, and the cursor wraps", assets.soundEnabled);

        // UP goes to New Game, FIRE opens its menu and SOFT_RIGHT leaves it with the cursor still
        // on New Game, so DOWN lands on Sound.
        phone.press(Handset.UP, Handset.FIRE, Handset.SOFT_RIGHT, Handset.DOWN, Handset.FIRE);
        assertFalse("New Game opens a menu that Back leaves", assets.soundEnabled);
    }

    @Test
    public void soundToggleStopsMusicAndIsRememberedAtNextStart() throws Exception {
        GameAssets assets = phone.midlet.assets;
        assertTrue(assets.soundEnabled);
        Handset.waitFor(() -> assets.musicPlayer.player != null, 10);

        phone.press(Handset.DOWN, Handset.FIRE);
        assertFalse(assets.soundEnabled);
        assertNull(assets.musicPlayer.player);

        // A handset started after the toggle must read the stored setting, so it starts with sound
        // off and no player.
        Handset next = Handset.another();
        next.waitForScreen(BattleScreen.class);
        assertFalse(next.midlet.assets.soundEnabled);
        assertNull(next.midlet.assets.musicPlayer.player);

        // Turning the sound back on leaves the remembered setting enabled for later starts.
        phone.press(Handset.FIRE);
        assertTrue(assets.soundEnabled);
        Handset.waitFor(() -> assets.musicPlayer.player != null, 10);
    }

    @Test
    public void helpOpensScrollsAndGoesBack() throws Exception {
        phone.press(Handset.DOWN, Handset.DOWN, Handset.FIRE);
        phone.waitForScreen(HelpScreen.class);
        // Screen snapshots are compared because help offers no state to query.
        int[] topics = phone.pixels();

        phone.press(Handset.DOWN, Handset.FIRE);
        int[] topic = phone.pixels();
        assertFalse(Arrays.equals(topics, topic));

        phone.press(Handset.DOWN);
        assertFalse("down scrolls the text", Arrays.equals(topic, phone.pixels()));
        phone.press(Handset.UP);
        assertArrayEquals(topic, phone.pixels());

        // Back returns to the topic list, and UP moves the cursor back to the first topic so the
        // screen matches the first snapshot.
        phone.press(Handset.SOFT_RIGHT, Handset.UP);
        assertArrayEquals(topics, phone.pixels());
        phone.press(Handset.SOFT_RIGHT);
        phone.waitForScreen(MainMenu.class);
    }

    @Test
    public void exitCountsDownThenEndsTheMidlet() throws Exception {
        phone.press(Handset.UP, Handset.FIRE);
        phone.waitForScreen(TimerScreen.class);
        // After three seconds the countdown has not ended and the midlet is still current; the
        // next poll waits for it to be replaced.
        Thread.sleep(3000);
        assertEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
        Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5);
        // Ending the midlet clears its Bluetooth manager.
        assertNull(phone.midlet.bluetoothManager);
    }
}
