/*
 * Plays one background track at a time through a single MMAPI Player: play replaces whatever is
 * playing, stop closes and forgets it, and pause and resume stop and restart the same player.
 * Every method returns at once when there is no player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 背景音乐：/snd/<track>.mid
public class SoundPlayer {

    public static int currentTrack = 0;
    static Player player;

    public static void play(int track, int loops) {
        stop();
        // Set before loading, so currentTrack names the requested track even when the file fails
        // to load.
        currentTrack = track;
        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/snd/" + track + ".mid"), "audio/midi");
            // loops follows Player.setLoopCount: -1 repeats without end, and a positive count
            // plays that many times.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (player == null)
            return;
        pause();
        player.close();
        // With player null, later pause, resume and stop do nothing until the next play.
        player = null;
    }

    public static void pause() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resume() {
        if (player == null)
            return;
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
