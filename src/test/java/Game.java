/*
 * Boots the game once per JVM in a headless emulator with in-memory record stores and a 240 × 320
 * screen, then takes over the frame loop: pauseApp ends the MIDlet's thread, and tests call frames
 * to paint into an off-screen image, each paint being one game frame. start resets shared static
 * state before every test.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real GameMIDlet in MicroEmulator's Headless host once per JVM, stops
 * its frame thread, and lets a test drive each frame. The host's platformRequest and
 * notifyDestroyed are recorded in {@link #requests} instead of being carried out.
 */
class Game {

    static GameCanvas canvas;
    static Graphics g;
    static final Vector requests = new Vector();

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMIDlet"});
            // Waits up to 100 × 50 ms for startApp to create the instance and its frame thread.
            for (int i = 0; i < 100 && (GameMIDlet.instance == null || GameMIDlet.instance.frameThread == null); i++)
                Thread.sleep(50);
            // Clearing frameThread ends the run loop; the 300 ms wait gives the loop, which sleeps
            // 100 ms per frame, time to notice.
            GameMIDlet.instance.pauseApp();
            Thread.sleep(300);
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            // Every host call passes this proxy: platform requests and destroy notices are
            // recorded and answered without effect, destroyMIDletContext is ignored, and the rest
            // is forwarded.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
                    new Class[]{MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                requests.addElement(args[0]);
                                // False tells the MIDlet it need not exit for the request.
                                return Boolean.FALSE;
                            }
                            if (m.getName().endsWith("Destroyed")) {
                                requests.addElement("notifyDestroyed");
                                return null;
                            }
                            if (m.getName().equals("destroyMIDletContext"))
                                return null;
                            return m.invoke(host, args);
                        }
                    }));
            canvas = GameCanvas.instance;
            // Off-screen Graphics of the device's size, given to every paint.
            g = Image.createImage(240, 320).getGraphics();
        }
        reset();
        return canvas;
    }

    // The defaults of a new game, kept in RMS too.
    static void reset() {
        Billing.unpaid = new byte[]{1, 1, 1, 1, 0, 1};
        GameCanvas.continueMode = 1;
        GameCanvas.savedWorld = 0;
        GameCanvas.savedStages = new byte[5];
        for (int w = 0; w < 5; w++)
            for (int s = 0; s < 9; s++)
                GameCanvas.levelProgress[w][s] = (byte) ((w == 0 && s == 0) ? 0 : -1);
        GameCanvas.unlockedWorlds = new byte[]{1, 0, 0, 0, 0};
        GameCanvas.settingFlags = new byte[]{0, 0};
        Hero.mounted = false;
        Hero.awaitingReset = false;
        Effects.running.removeAllElements();
        // Saving the defaults keeps a Progress.load in one test from reading an earlier test's
        // data.
        Progress.save();
        requests.removeAllElements();
        state(GameCanvas.stateTitle);
    }

    static void state(byte state) {
        GameCanvas.changeState(state);
    }

    static void frames(int n) {
        // Each paint is one frame, since the frame thread no longer runs.
        for (int i = 0; i < n; i++)
            canvas.paint(g);
    }

    static void key(int key) {
        // A press followed at once by its release, with no frame between.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void tap(int x, int y) {
        // Only the press is sent.
        canvas.pointerPressed(x, y);
    }
}
