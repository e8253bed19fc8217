/*
 * Shows the intro image and the logo over a sky-blue background with a prompt, and on the first
 * key press hands over to the main menu through BattleShips.showMainMenu. init() loads the intro
 * image and dispose() releases it. The logo comes from GameAssets, so the menu images must be
 * loaded while this screen shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screen shown after loading; any key leads on to the main menu.
 */
public final class BattleScreen extends BaseCanvas {

    private BattleShips game;
    private GameAssets assets;
    private int screenWidth;
    private int screenHeight;
    private Image introImage = null;
    /**
     * Latches after the first key, so showMainMenu runs only once.
     */
    private boolean menuRequested = false;

    public BattleScreen(BattleShips game, GameAssets assets, int width, int height) {
        this.game = game;
        this.assets = assets;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * A missing or unreadable image is only logged; paint then skips it.
     */
    public void init() {
        try {
            introImage = Image.createImage("/intro.png");
        } catch (Exception e) {
            System.out.println("Unable to load the intro image: " + e.toString());
        }
    }

    public void dispose() {
        introImage = null;
    }

    public void paint(Graphics graphics, int offsetX, int offsetY) {
        graphics.setColor(0x67C4FD);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (introImage != null) {
            graphics.drawImage(introImage, (screenWidth - introImage.getWidth()) / 2,
                    (screenHeight - introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        // The logo is centred 5 pixels from the top, and the prompt is centred 10 pixels above the
        // bottom.
        graphics.drawImage(assets.logoImage, (screenWidth - assets.logoImage.getWidth()) / 2, 5,
                Graphics.TOP | Graphics.LEFT);
        String prompt = "Press any key";
        assets.highlightFont.draw(graphics, prompt, (screenWidth - assets.highlightFont.stringWidth(prompt)) / 2,
                screenHeight - assets.highlightFont.lineHeight - 10);
    }

    /** The first key leads on; keys pressed before the menu shows are ignored. */
    protected void keyPressed(int keyCode) {
        if (!menuRequested) {
            menuRequested = true;
            game.showMainMenu();
        }
    }
}
