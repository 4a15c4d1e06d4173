package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Assets
{
    static int             resourceCount  = 256;  // resource ids are bytes
    static int             resourceStride = 1;    // bits a resource in the flag table
    static int             resourceOffset = 0;    // bit of the loaded flag within a resource
    static int[]           resourceFlags  = new int[(resourceCount * resourceStride + resourceOffset + 31) >> 5];
    static Image[]         images         = new Image[resourceCount];  // by resource id

    // BATTLE (set at the start from the Battle property)
    static boolean         battleMode;
    static int             battleId;
    static Image           battleBackground;
    static SpriteSheet     hpBarSprite;
    static int             defeatCount;

    static boolean         substituteActive;  // a substitute stands in the player's slot

    // Loads /<id>.png into images[id] unless it is there, and flags the resource as loaded
    public static void loadResource(int id)
    {
        if (images[id] == null)
        {
            try
            {
                images[id] = Image.createImage("/" + id + ".png");
            }
            catch (java.io.IOException e)
            {
                throw new RuntimeException("/" + id + ".png: " + e);
            }
        }
        int bit = id * resourceStride + resourceOffset;
        resourceFlags[bit >> 5] |= 1 << (bit & 31);
    }

    // Drops images[id] and clears its loaded flag
    public static void freeResource(int id)
    {
        images[id] = null;
        int bit = id * resourceStride + resourceOffset;
        resourceFlags[bit >> 5] &= ~(1 << (bit & 31));
    }

    // Outlines the width x 4 hp bar at (x, y)
    public static void drawHpFrame(Graphics g, int x, int y, int width)
    {
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, 3);
    }
}
