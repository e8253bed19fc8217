import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that every screen of the game extends. A screen paints itself through
 * paint(Graphics, int, int) or paintMenu(Graphics, int, int), and once start() is called its
 * update() runs every tick, followed by a repaint, until the screen is hidden or stop() is called.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Milliseconds between two calls of update(). */
    public static final int TICK = 150;

    private Thread ticker = null;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    public final void start() {
        if (ticker == null) {
            ticker = new Thread(this);
            ticker.start();
        }
    }

    public final void stop() {
        ticker = null;
    }

    public final void run() {
        Thread current = Thread.currentThread();
        while (ticker == current) {
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
            if (ticker == current) {
                update();
                repaint();
            }
        }
    }

    /** Called once per tick after start(). */
    public void update() {
    }

    protected final void paint(Graphics graphics) {
        paint(graphics, 0, 0);
        paintMenu(graphics, getWidth(), getHeight());
    }

    public void paint(Graphics graphics, int offsetX, int offsetY) {
    }

    public void paintMenu(Graphics graphics, int width, int height) {
    }

    protected final void showNotify() {
        onShow();
    }

    protected final void hideNotify() {
        stop();
        onHide();
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
