import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, menu images, key codes and settings shared by every screen. The menu images are held
 * only while the menus are in use: release() frees them for the board and reset() loads them
 * again.
 */
public final class GameAssets {

    public static final int KEY_SOFT_LEFT  = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_SELECT     = KEY_SOFT_LEFT;
    public static final int KEY_BACK       = KEY_SOFT_RIGHT;

    /**
     * What BattleShips.reloadScenario must do with the Bluetooth manager the next time
     * Multiplayer is entered.
     */
    public static final int STATE_NONE       = 0;
    public static final int STATE_RESET      = 1;
    public static final int STATE_DISCONNECT = 2;
    public static int stateFlag = STATE_NONE;

    private static final String SOUND_RECORD = "sound";

    public boolean soundEnabled = true;
    public int screenHeight;
    public MusicPlayer musicPlayer = new MusicPlayer();

    public GameFont highlightFont;
    public GameFont normalFont;
    public GameFont disabledFont;
    public GameFont descriptionFont;

    public Image logoImage;
    public Image centerImage;
    public Image bottomBarImage;

    /**
     * Creates the fonts, loads the menu images and reads the sound setting saved at the last
     * toggle; sound is on when it was never saved.
     */
    public void load() {
        highlightFont   = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
        normalFont      = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x0B3C6E);
        disabledFont    = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x8AA9C4);
        descriptionFont = new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x0B2A4A);
        reset();

        try {
            soundEnabled = !SaveStorage.recordStoreExists(SOUND_RECORD)
                    || SaveStorage.parseFlag(SaveStorage.readRecord(SOUND_RECORD));
        } catch (Exception e) {
            System.out.println("Unable to read the sound setting: " + e.toString());
        }
    }

    public void reset() {
        try {
            logoImage      = Image.createImage("/logo.png");
            centerImage    = Image.createImage("/panel.png");
            bottomBarImage = Image.createImage("/bottombar.png");
        } catch (Exception e) {
            System.out.println("Unable to load the menu images: " + e.toString());
        }
    }

    public void release() {
        logoImage = null;
        centerImage = null;
        bottomBarImage = null;
        System.gc();
    }

    public void toggleSound() {
        soundEnabled = !soundEnabled;
        try {
            SaveStorage.saveFlag(soundEnabled, SOUND_RECORD);
        } catch (Exception e) {
            System.out.println("Unable to save the sound setting: " + e.toString());
        }
    }

    /** Draws the label of the left soft key. */
    public void drawSoftKey(Graphics graphics, String label) {
        normalFont.draw(graphics, label, 3, screenHeight - normalFont.lineHeight - 2);
    }

    /** Draws the label of the right soft key of the given screen. */
    public void drawSoftKey(Graphics graphics, String label, Canvas canvas) {
        normalFont.draw(graphics, label, canvas.getWidth() - normalFont.stringWidth(label) - 3,
                screenHeight - normalFont.lineHeight - 2);
    }
}
