import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one music resource at a time through the Mobile Media API. A handset that can't play it
 * stays silent.
 */
public final class MusicPlayer {

    Player player = null;

    /**
     * loops is the number of times to play, -1 for ever.
     */
    public synchronized void play(String resource, String type, int loops) {
        stop();
        try {
            InputStream stream = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(stream, type);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            System.out.println("Unable to play " + resource + ": " + e.toString());
            player = null;
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
