package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames, boxes and animations of one sprite image, read from /<resourceId>.spr;
 * the image itself is /<resourceId>.png in Assets.images.
 *
 * ── File-format on-disk ───────────────────────────────────────────────────
 * [byte] frame count, each: [short] srcX, srcY, width, height, offsetX, offsetY;
 *                           [byte] box 1, [byte] box 2
 * [byte] box count, each: [short] left, top, right, bottom (relative to the position)
 * [byte] parameter group count, each: [int] x offset, y offset, bound width, bound height
 * [byte] animation count, each: [byte] length, then that many bytes
 *                               (parameter group, then frame/duration pairs)
 */
public class SpriteSheet
{
    int             resourceId;
    short[]         frameRects;   // srcX, srcY, width, height, offsetX, offsetY per frame
    byte[][]        frameBoxes;   // [frame] -> two box indexes
    short[]         boxCoords;    // left, top, right, bottom per box
    int[]           animParams;   // four fixed-point values per parameter group
    byte[][]        animations;   // [animation] -> group, then frame/duration pairs

    public SpriteSheet(int resourceId) throws IOException
    {
        this.resourceId = resourceId;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + resourceId + ".spr"));

        int frames = in.readUnsignedByte();
        frameRects = new short[frames * 6];
        frameBoxes = new byte[frames][2];
        for (int i = 0; i < frames; i++)
        {
            for (int j = 0; j < 6; j++)
                frameRects[i * 6 + j] = in.readShort();
            in.readFully(frameBoxes[i]);
        }

        boxCoords = new short[in.readUnsignedByte() << 2];
        for (int i = 0; i < boxCoords.length; i++)
            boxCoords[i] = in.readShort();

        animParams = new int[in.readUnsignedByte() << 2];
        for (int i = 0; i < animParams.length; i++)
            animParams[i] = in.readInt();

        animations = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < animations.length; i++)
        {
            animations[i] = new byte[in.readUnsignedByte()];
            in.readFully(animations[i]);
        }
        in.close();
    }

    // Draws a frame with its top-left at (x + offsetX, y + offsetY); mirrored, the offset is
    // flipped about x as updateHitbox flips the boxes
    public void drawFrame(Graphics g, int frame, int x, int y, boolean mirrored)
    {
        int i = frame * 6;
        int width = frameRects[i + 2];
        g.drawRegion(Assets.images[resourceId], frameRects[i], frameRects[i + 1], width, frameRects[i + 3],
                     mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                     mirrored ? x - frameRects[i + 4] - width : x + frameRects[i + 4], y + frameRects[i + 5],
                     Graphics.TOP | Graphics.LEFT);
    }
}
