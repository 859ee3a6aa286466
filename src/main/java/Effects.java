/*
 * Keeps a list of running frame animations, each an int array in the layout noted below; updateAll
 * draws every entry's current frame, moves it by its step and advances it, while spawn adds
 * entries and remove drops all entries sharing an id. frames must be filled before the first
 * updateAll.
 */
import java.util.Vector;

// 帧动画特效，以 (x, y) 为中心：frames[动画] 是各帧 {图片, sx, sy, w, h}
public class Effects {

    public static int[][][] frames;
    // 每个特效 {x, y, 动画, 帧, 层级, 剩余循环, id, dx, dy}
    static Vector running = new Vector();

    public static void spawn(int x, int y, int animation, int frame, int layer, int loops, int id, int dx, int dy) {
        running.addElement(new int[]{x, y, animation, frame, layer, loops, id, dx, dy});
    }

    public static void updateAll() {
        // Walks backwards so removing entry i leaves the lower, unvisited indexes in place.
        for (int i = running.size() - 1; i >= 0; i--) {
            int[] e = (int[]) running.elementAt(i);
            int[] f = frames[e[2]][e[3]];
            Renderer.drawImageRect(f[0], e[0], e[1], f[1], f[2], f[3], f[4], 3, (byte) 0, e[4]);
            e[0] += e[7];
            e[1] += e[8];
            // The frame is drawn before the index advances, so a 3-frame animation with 1 loop
            // shows frames 0, 1 and 2 over three calls and is removed on the third.
            if (++e[3] >= frames[e[2]].length) {
                e[3] = 0;
                // -1 循环不止
                if (e[5] > 0 && --e[5] == 0)
                    running.removeElementAt(i);
            }
        }
    }

    public static void remove(int id) {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (((int[]) running.elementAt(i))[6] == id)
                running.removeElementAt(i);
        }
    }
}
