package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Sets up the host and the levels the tests run on
class TestSupport
{
    static boolean hostStarted;
    static Image   screen;

    // The default device under MicroEmulator, and a 176 x 176 screen to draw frames on
    static void host()
    {
        if (!hostStarted) Headless.main(new String[0]);
        hostStarted = true;
        screen = Image.createImage(176, 176);
        Screen.g = screen.getGraphics();
        Screen.width = 176;
        Screen.height = 176;
        Assets.images = new Image[256];
        Assets.battleMode = false;
        // the view a fresh start has before its first scroll
        TileMap.viewX = TileMap.viewY = TileMap.viewRight = TileMap.viewBottom = 0;
    }

    static void start(DataInputStream in) throws Exception
    {
        TileMap.initBuffer(176, 176);
        TileMap.load(in);
        TileMap.startLevel();
    }

    // A shipped level, as the start loads it
    static void level(int n) throws Exception
    {
        host();
        start(new DataInputStream(TestSupport.class.getResourceAsStream("/" + n + ".map")));
    }

    // A map of two w x h layers whose layer 1 has tile (column + row) % 16, and a player at (0, 0);
    // tile t is the colour tileColour(t) with its top-left 4 x 4 corner black
    static void grid(int w, int h) throws Exception
    {
        host();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        for (int layer = 0; layer < 2; layer++)
        {
            out.writeByte(0);
            out.writeShort(w);
            out.writeShort(h);
            for (int i = 0; i < w * h; i++) out.writeByte(layer * (i % w + i / w) % 16);
            int words = (w * h * 2 + 31) >> 5;
            out.writeInt(words);
            for (int i = 0; i < words; i++) out.writeInt(0);
        }
        out.write(new byte[] {1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0});
        Image tiles = Image.createImage(256, 16);
        Graphics g = tiles.getGraphics();
        for (int t = 0; t < 16; t++)
        {
            g.setColor(tileColour(t));
            g.fillRect(t << 4, 0, 16, 16);
            g.setColor(0);
            g.fillRect(t << 4, 0, 4, 4);
        }
        Assets.images[0] = tiles;
        start(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    static int tileColour(int t)
    {
        return 0x0F0000 * (t + 1) | 0x80 + t;
    }

    // The frame the screen thread runs
    static void frame()
    {
        TileMap.updateAndDraw(Screen.g);
        TileMap.levelStarted = false;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static boolean inList(Actor act)
    {
        for (Actor a = Actor.head; a != null; a = a.next)
            if (a == act) return true;
        return false;
    }
}
