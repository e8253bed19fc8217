import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font in one colour, with the measuring and word wrapping the screens need.
 */
public final class GameFont {

    private final Font font;
    private final int color;
    public final int lineHeight;

    public GameFont(int style, int size, int color) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
        this.lineHeight = font.getHeight();
    }

    public void draw(Graphics graphics, String text, int x, int y) {
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Breaks text into lines no wider than width, at spaces, keeping its own line breaks. A word
     * wider than the line stands on a line of its own.
     */
    public String wrap(String text, int width) {
        StringBuffer result = new StringBuffer();
        String[] paragraphs = StringUtils.split("\n", text);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                result.append('\n');
            }
            String line = "";
            String[] words = StringUtils.split(" ", paragraphs[p]);
            for (int w = 0; w < words.length; w++) {
                String candidate = (line.length() == 0) ? words[w] : line + " " + words[w];
                if (line.length() > 0 && font.stringWidth(candidate) > width) {
                    result.append(line).append('\n');
                    line = words[w];
                } else {
                    line = candidate;
                }
            }
            result.append(line);
        }
        return result.toString();
    }
}
