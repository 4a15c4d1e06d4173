/*
 * Exercises SpriteAnimator on the characters' sheet 1: frame timing, what setAnimation reloads for
 * each flag, drawing at offsets, mirroring about x, and fixed-point moves. The expected pixels and
 * boxes follow from the frame and box sizes given in the comment on the sprite helper.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestSupport.*;

import org.junit.Test;

public class SpriteAnimatorTest
{
    static final int SPRITE = 0x2850C8;

    // A sprite on the characters' sheet: 16 x 24 frames standing on (x, y), a body box of
    // -8..8 x -24..0 and an attack box of 0..16 x -16..-8
    static SpriteAnimator sprite() throws Exception
    {
        host();
        SpriteAnimator sprite = new SpriteAnimator();
        sprite.attach(new SpriteSheet(1));
        sprite.setPixelPosition(100, 50, false);
        sprite.setAnimation(0, 15);
        return sprite;
    }

    static void assertBoxes(SpriteAnimator sprite, int firstLeft, int firstRight, int secondLeft, int secondRight)
    {
        // With y at 50, the body box rows are 50 - 24 .. 50 and the attack box rows are 50 - 16 ..
        // 50 - 8.
        assertArrayEquals(new short[] {(short) firstLeft, 26, (short) firstRight, 50}, sprite.firstBox);
        assertArrayEquals(new short[] {(short) secondLeft, 34, (short) secondRight, 42}, sprite.secondBox);
    }

    @Test
    public void framesLastTheirDurationsTheFirstOneTickLongerThenTheAnimationIsDone() throws Exception
    {
        SpriteAnimator sprite = sprite();
        // attach alone has loaded /1.png and set bit 1 in the resource flags.
        assertNotNull(Assets.images[1]);
        assertTrue(BitUtil.isSet(Assets.resourceFlags, 1));
        assertEquals(12, sprite.frameCount);
        // Frame 0 shows for 3 ticks and later frames for 2 each, so 23 ticks reach frame 11. Two
        // more ticks wrap to frame 0 with animDone set.
        for (int tick = 0; tick < 3; tick++)
        {
            assertEquals(0, sprite.frameNum);
            sprite.advanceFrame();
        }
        for (int tick = 3; tick < 23; tick++) sprite.advanceFrame();
        assertEquals(11, sprite.frameNum);
        assertFalse(sprite.animDone);
        sprite.advanceFrame();
        sprite.advanceFrame();
        assertEquals(0, sprite.frameNum);
        assertTrue(sprite.animDone);
        sprite.advanceFrame();
        assertTrue(sprite.animDone);
        sprite.setAnimation(1, 15);
        assertFalse(sprite.animDone);
    }

    @Test
    public void setAnimationFlagsPickWhatIsReloaded() throws Exception
    {
        SpriteAnimator sprite = sprite();
        sprite.advanceFrame();
        sprite.advanceFrame();
        sprite.advanceFrame();
        // 0x40f re-selects animation 0 but keeps the current frame 1, where 15 restarts at frame
        // 0.
        sprite.setAnimation(0, 0x40f);
        assertEquals(1, sprite.frameNum);
        sprite.setAnimation(0, 15);
        assertEquals(0, sprite.frameNum);

        sprite.setXOffset(5 << 8);
        sprite.setBounds(0, 0);
        sprite.setPixelPosition(200, 50, false);
        // Flags 0xc rebuild the boxes at x 200 (body -8..8 gives 192..208, attack 0..16 gives
        // 200..216). The offset of 5 << 8 and the bound of 0 stay as set.
        sprite.setAnimation(2, 0xc);
        assertEquals(5, sprite.offX);
        assertEquals(0, sprite.boundX);
        assertBoxes(sprite, 192, 208, 200, 216);

        sprite.setPixelPosition(100, 50, false);
        // Flags 0x3 reload the offset and the 16 x 24 bounds but keep the boxes built at x 200.
        sprite.setAnimation(3, 0x3);
        assertEquals(0, sprite.offX);
        assertEquals(16, sprite.boundX);
        assertEquals(24, sprite.boundY);
        assertBoxes(sprite, 192, 208, 200, 216);
    }

    @Test
    public void spritesDrawTheirFrameAtTheirPositionAndAdvance() throws Exception
    {
        SpriteAnimator sprite = sprite();
        sprite.draw(screen.getGraphics());
        // The 16 x 24 frame standing on (100, 50) covers x 92..107 and y 26..49. Drawing alone
        // does not advance the tick.
        assertEquals(SPRITE, pixel(screen, 92, 26));
        assertEquals(SPRITE, pixel(screen, 107, 49));
        assertFalse(SPRITE == pixel(screen, 108, 49));
        assertFalse(SPRITE == pixel(screen, 92, 50));
        assertEquals(0, sprite.frameTick);

        sprite.drawAndAdvance(screen.getGraphics(), -90, 10);
        // drawAndAdvance adds its offsets, so (100 - 90, 50 + 10) puts the top-left at (10 - 8, 60
        // - 24) = (2, 36).
        assertEquals(SPRITE, pixel(screen, 2, 36));
        sprite.drawAt(screen.getGraphics(), 150, 150);
        assertEquals(SPRITE, pixel(screen, 142, 126));
        sprite.drawFrameAt(screen.getGraphics(), 16, 40, 140);
        assertEquals(SPRITE, pixel(screen, 32, 116));
        assertEquals(0, sprite.animIndex);

        // the hp bar cell: 2 x 2 at offset 0, -6; mirrored, its offset flips about x
        Assets.loadResource(2);
        SpriteSheet cell = new SpriteSheet(2);
        Screen.fill(0);
        cell.drawFrame(screen.getGraphics(), 0, 20, 20, false);
        cell.drawFrame(screen.getGraphics(), 0, 60, 20, true);
        // Unmirrored at (20, 20), the cell covers x 20..21 and y 14..15. Mirrored at 60, it starts
        // at 60 - 0 - 2 = 58.
        assertEquals(0xDC1E1E, pixel(screen, 21, 15));
        assertEquals(0, pixel(screen, 22, 15));
        assertEquals(0xDC1E1E, pixel(screen, 58, 14));
        assertEquals(0, pixel(screen, 60, 14));
    }

    @Test
    public void mirroringFlipsBoxesAndOffsetsAboutX() throws Exception
    {
        SpriteAnimator sprite = sprite();
        sprite.toggleMirror();
        assertTrue(sprite.mirrored);
        // Mirrored about x 100, the body box stays at 92..108, and the attack box 0..16 becomes
        // -16..0, that is 84..100.
        assertBoxes(sprite, 92, 108, 84, 100);
        assertEquals(-16, sprite.boundX);
        sprite.setMirrored(true, 0x40f);
        assertBoxes(sprite, 92, 108, 84, 100);
        // without 0x400 the same flag flips back
        sprite.setMirrored(true, 0xf);
        assertBoxes(sprite, 92, 108, 100, 116);
        assertEquals(16, sprite.boundX);

        // a new animation of a mirrored sprite builds mirrored boxes and flips the reloaded offsets
        sprite.setAnimation(5, 15);
        assertBoxes(sprite, 92, 108, 84, 100);
        assertEquals(-16, sprite.boundX);
        sprite.drawAndAdvance(screen.getGraphics(), 0, 0);
        assertBoxes(sprite, 92, 108, 84, 100);
    }

    @Test
    public void positionsMoveInFixedPointAndCentreTheFirstBox() throws Exception
    {
        SpriteAnimator sprite = sprite();
        // Positions have 8 fractional bits: -1 floors to x -1 and 0x180 (1.5) floors to y 1. With
        // true, the body box is rebuilt at -1 - 8.
        sprite.setPosition(-1, 0x180, true);
        assertEquals(-1, sprite.x);
        assertEquals(1, sprite.y);
        assertEquals(-9, sprite.firstBox[0]);
        // Adding 0x80 gives x 0x7f, still pixel 0, and y 0x200, pixel 2. With false, the boxes
        // stay where they were.
        sprite.movePosition(0x80, 0x80, false);
        assertEquals(0, sprite.x);
        assertEquals(2, sprite.y);
        assertEquals(-9, sprite.firstBox[0]);

        sprite.setPixelPosition(100, 50, true);
        // centerOn puts the body box's middle on (200, 100). That box is centred on x, and its
        // middle is 12 above y, so y becomes 112.
        sprite.centerOn(200, 100);
        assertEquals(200, sprite.x);
        assertEquals(112, sprite.y);
        assertEquals(200, sprite.firstBox[0] + sprite.firstBox[2] >> 1);
        assertEquals(100, sprite.firstBox[1] + sprite.firstBox[3] >> 1);
    }
}
