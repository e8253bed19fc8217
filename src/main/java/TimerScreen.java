/*
 * Shows a centred farewell message with a seconds countdown and closes the game once the time set
 * at construction runs out. The deadline is fixed in the constructor, so paint and update read one
 * clock and agree on when it reaches zero.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Counts down the milliseconds it is given, once started, then ends the MIDlet.
 */
public final class TimerScreen extends BaseCanvas {

    private BattleShips game;
    private long endTime;
    private int screenWidth;
    private int screenHeight;

    public TimerScreen(BattleShips game, int millis, int width, int height) {
        this.game = game;
        endTime = System.currentTimeMillis() + millis;
        screenWidth = width;
        screenHeight = height;
    }

    private long remaining() {
        return Math.max(0, endTime - System.currentTimeMillis());
    }

    public void update() {
        if (remaining() == 0) {
            stop();
            game.exitApp();
        }
    }

    public void paint(Graphics graphics, int offsetX, int offsetY) {
        GameFont font = game.assets.highlightFont;
        graphics.setColor(0x67C4FD);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Seconds round up so the count never shows 0 while time is left: 1500 ms gives 2, 1 ms
        // gives 1.
        String[] lines = { "Thanks for playing!", "", "Closing in " + ((remaining() + 999) / 1000) };
        // Centres the block of three lines vertically.
        int y = (screenHeight - lines.length * font.lineHeight) / 2;
        for (int i = 0; i < lines.length; i++) {
            font.draw(graphics, lines[i], (screenWidth - font.stringWidth(lines[i])) / 2, y);
            y += font.lineHeight;
        }
    }
}
