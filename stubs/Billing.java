// 计费替身（stand-in）：真正的短信计费服务在此无法获得，这里从不收费。
// 除 4 号计费点（试玩关卡，无须付费）外全部未付费；只有测试自己的赋值能把某项设为 0。
public class Billing {

    // 0-3 商店道具，4 试玩关卡，5 完整游戏；非 0 表示未付费
    static byte[] unpaid = {1, 1, 1, 1, 0, 1};
    static final String[] names = {"超强神兽", "生命强化", "时间静止", "星语心愿", "试玩关卡", "完整游戏"};
    int item;
    byte askingState;

    public void requestPurchase(int item) {
        this.item = item;
        askingState = GameCanvas.currentState;
        GameCanvas.changeState(GameCanvas.stateCredits);
    }

    public void draw(int x, int y, int layer) {
        Renderer.drawText((byte) 4, names[item], x, y - 40, 36, 0xFFFFFF, layer);
        Renderer.drawText((byte) 4, "未付费：计费服务不可用", x, y, 36, 0xFFFFFF, layer);
        Renderer.drawText((byte) 4, "点击任意位置返回", x, y + 40, 36, 0xFFF8A9, layer);
    }

    // 不付费，回到发起购买的画面
    public void handlePointer(int x, int y) {
        GameCanvas.changeState(askingState);
    }
}
