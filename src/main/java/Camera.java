// 视口偏移：Renderer 绘制时减去 (x, y)
public class Camera {

    public static int x = 0;
    public static int y = 0;

    public static void setPosition(int x, int y) {
        Camera.x = x;
        Camera.y = y;
    }

    /**
     * An instance method, yet it resets the static offset shared by every Camera and by Renderer.
     */
    public void reset() {
        setPosition(0, 0);
    }
}
