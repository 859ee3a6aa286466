/*
 * Records each draw call as a slot across parallel arrays (kind, image id, position, source
 * rectangle, anchor, flip, colour, fill, layer) and lists the slot in queue; render later draws
 * one slot, subtracting the Camera offset at that moment. Images load on first use from
 * /img/<id>.png and stay cached until release, and strings wait in queuedTexts, referred to by
 * index.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 绘制队列：paint 期间的绘制调用只登记一项，GameCanvas.flushDrawQueue 按层级排序后逐项 render。
 */
public class Renderer {

    /**
     * Length of every parallel array; slot indexes handed out by add must stay below it.
     */
    static final int capacity = 1024;
    static final byte kindImage = 0;
    static final byte kindShape = 1;
    static final byte kindText = 4;
    // 翻转字节 0..3 对应的 Sprite 变换
    static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    public static int queueSize = 0;
    /**
     * add writes slot i into queue[i], so items sit in call order until the list is rearranged.
     */
    public static int[] queue = new int[capacity];
    public static int[] layers = new int[capacity];
    public static Vector queuedTexts = new Vector();
    static byte[] kinds = new byte[capacity];
    static int[] imageIds = new int[capacity];
    static int[] xs = new int[capacity];
    static int[] ys = new int[capacity];
    // 源矩形 {sx, sy, w, h}；文字项的 sx 是 queuedTexts 中的下标
    static int[][] rects = new int[capacity][4];
    static int[] anchors = new int[capacity];
    static byte[] flips = new byte[capacity];
    static int[] colours = new int[capacity];
    static boolean[] fills = new boolean[capacity];
    static Hashtable images = new Hashtable();

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        // A failed load leaves the id uncached, so each later call tries the file again and
        // returns null meanwhile.
        if (img == null) {
            try {
                img = Image.createImage("/img/" + id + ".png");
                images.put(key, img);
            } catch (Exception e) {
                System.out.println("缺少图片 " + id);
                e.printStackTrace();
            }
        }
        return img;
    }

    public static void release(int id) {
        // Only the cached reference is dropped; the next getImage for this id reads the file
        // again.
        images.remove(new Integer(id));
    }

    private static int add(byte kind, int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte flip,
                           int colour, int layer) {
        // Takes the next free slot, fills every parallel array for it, appends it to queue and
        // returns it, so a caller can set fields add does not take, as drawShape does with fills.
        int slot = queueSize;
        kinds[slot] = kind;
        imageIds[slot] = id;
        xs[slot] = x;
        ys[slot] = y;
        rects[slot][0] = sx;
        rects[slot][1] = sy;
        rects[slot][2] = w;
        rects[slot][3] = h;
        anchors[slot] = anchor;
        flips[slot] = flip;
        colours[slot] = colour;
        layers[slot] = layer;
        queue[queueSize++] = slot;
        return slot;
    }

    public static void drawImage(int id, int x, int y, int anchor, byte flip, int layer) {
        Image img = getImage(id);
        // The image is needed now because the source rectangle is its full size, unlike the region
        // variants, which take it from the caller.
        add(kindImage, id, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, flip, 0, layer);
    }

    public static void drawRegion(int id, int x, int y, int[] rect, int anchor, byte flip, int layer) {
        add(kindImage, id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, 0, layer);
    }

    public static void drawPackedRegion(int id, int x, int y, byte[] rect, int anchor, byte flip, int layer) {
        // The bytes are sign-extended, so sx, sy, w and h must each lie in -128..127.
        add(kindImage, id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, flip, 0, layer);
    }

    public static void drawImageRect(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte flip,
                                     int layer) {
        add(kindImage, id, x, y, sx, sy, w, h, anchor, flip, 0, layer);
    }

    public static void drawText(byte kind, String text, int x, int y, int anchor, int colour, int layer) {
        queuedTexts.addElement(text);
        // Text items have no image; the source x carries the index of the string just appended to
        // queuedTexts.
        add(kind, -1, x, y, queuedTexts.size() - 1, 0, 0, 0, anchor, (byte) 0, colour, layer);
    }

    public static void drawShape(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int colour,
                                 int layer) {
        // kind is passed through as given, and render skips any kind other than its three cases.
        fills[add(kind, -1, x, y, 0, 0, w, h, anchor, (byte) 0, colour, layer)] = fill;
    }

    public static void render(Graphics g, int slot) {
        // Positions are stored in world pixels and shifted only here, so a camera move before
        // rendering also moves items already queued.
        int x = xs[slot] - Camera.x;
        int y = ys[slot] - Camera.y;
        int[] r = rects[slot];
        int anchor = anchors[slot];
        switch (kinds[slot]) {
            case kindImage:
                // drawRegion applies both the flip transform and the anchor to the source
                // rectangle.
                g.drawRegion(getImage(imageIds[slot]), r[0], r[1], r[2], r[3], transforms[flips[slot]], x, y, anchor);
                break;
            // fillRect and drawRect take only a top-left corner, so the anchor is applied by hand:
            // with HCENTER|VCENTER, w 20 and h 10 at (100, 50), the rectangle starts at (90, 45).
            case kindShape:
                // 矩形按锚点摆放
                if ((anchor & Graphics.HCENTER) != 0) x -= r[2] / 2;
                if ((anchor & Graphics.RIGHT) != 0) x -= r[2];
                if ((anchor & Graphics.VCENTER) != 0) y -= r[3] / 2;
                if ((anchor & Graphics.BOTTOM) != 0) y -= r[3];
                g.setColor(colours[slot]);
                if (fills[slot])
                    g.fillRect(x, y, r[2], r[3]);
                else
                    g.drawRect(x, y, r[2], r[3]);
                break;
            case kindText:
                g.setColor(colours[slot]);
                // drawString applies the anchor itself; r[0] is the index drawText stored.
                g.drawString((String) queuedTexts.elementAt(r[0]), x, y, anchor);
                break;
        }
    }
}
