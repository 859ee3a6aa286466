/*
 * Hosts the game canvas: startApp shows it and starts a thread that repaints, waits for the paint
 * to finish and sleeps 100 ms, so frames come at most about ten times a second. pauseApp and
 * destroyApp end that loop by clearing frameThread, and quit and the request helpers reach the
 * MIDlet through the static instance set by the constructor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 宿主启动的 MIDlet：每秒 10 帧驱动 GameCanvas
public class GameMIDlet extends MIDlet implements Runnable {

    static GameMIDlet instance;
    static final String moreGamesUrl = "http://game.example/more";
    static final String downloadUrl = "http://game.example/download?game=";
    GameCanvas canvas;
    Thread frameThread;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is made only once, so a MIDlet started again after a pause keeps its game.
        if (canvas == null)
            canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        frameThread = new Thread(this);
        frameThread.start();
    }

    protected void pauseApp() {
        frameThread = null;
    }

    protected void destroyApp(boolean unconditional) {
        frameThread = null;
        SoundPlayer.stop();
    }

    public void run() {
        Thread self = Thread.currentThread();
        // The loop lives only while frameThread still names this thread, so clearing it, or
        // starting a newer thread, lets the old loop end after its current sleep.
        while (frameThread == self) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void quit() {
        // destroyApp ends the frame loop and the music before the host is told the MIDlet is gone.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void showMoreGames() {
        request(moreGamesUrl);
    }

    public void openDownload(int game) {
        request(downloadUrl + game);
    }

    void request(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
