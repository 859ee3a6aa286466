// 主角：所在格子、按住的方向与生命值
public class Hero {

    // 骑乘超强神兽
    public static boolean mounted = false;
    // 被击中后等待复位
    public static boolean awaitingReset = false;
    int health;
    int col = 1;
    int row = 1;
    int dx = 0;
    int dy = 0;
    /**
     * Frames counted toward the next step; World.update moves the hero once this reaches the step
     * interval.
     */
    int moveTick = 0;

    // 回到起点格子，站立不动
    public void reset() {
        col = 1;
        row = 1;
        dx = 0;
        dy = 0;
    }
}
