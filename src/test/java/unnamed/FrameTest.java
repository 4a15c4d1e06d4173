/*
 * Runs single frames by hand on shipped levels and on a generated grid map. The tests check
 * movement, the camera following the player, actors entering and leaving the list, fading, shaking
 * and flashing. On the battle of 1.map they also check anchored attack frames, hp bars and
 * character 3's effects. Every result is read off the 176 x 176 test image.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestSupport.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameTest
{
    static final int SPRITE = 0x2850C8;  // colour of the characters' placeholder image
    static final int HP_CELL = 0xDC1E1E;

    @Test
    public void aFrameMovesActorsFollowsThePlayerAndDrawsMapAndActors() throws Exception
    {
        level(0);
        Stage player = Stage.defaultActor;
        Actor flyer = Actor.pool[1];
        // With resetOnStart, the level's first frame puts the flyer back at its stream position,
        // which undoes the move to 300 below.
        flyer.resetOnStart = true;
        flyer.setPixelPosition(300, 100, false);
        Stage.actionPending = true;

        frame();
        assertEquals(26, player.x);
        assertEquals(8, flyer.x);  // reset in the level's first frame, then moved
        assertFalse(Stage.actionPending);
        assertEquals(SPRITE, pixel(screen, 26, 140));
        assertEquals(0x3C8C3C, pixel(screen, 100, 140));

        while (player.x < 200) frame();
        // The camera keeps the player 88 pixels, half the screen width, from the view's left edge.
        assertEquals(player.x - 88, TileMap.viewX);
        assertEquals(SPRITE, pixel(screen, 88, 140));
    }

    @Test
    public void actorsLeaveTheListOutOfViewAndSpawnedOnesComeBackInView() throws Exception
    {
        level(0);
        Actor flyer = Actor.pool[1];
        Actor spawned = Actor.pool[2];
        // The spawned actor must not enter the list before the flyer leaves it, and the flyer must
        // leave within 100 frames.
        for (int n = 0; inList(flyer); n++)
        {
            assertFalse(inList(spawned));
            assertTrue(n < 100);
            frame();
        }
        assertTrue(flyer.firstBox[2] < TileMap.viewX);

        while (!inList(spawned)) frame();
        assertTrue(TileMap.viewRight >= 400);
        assertTrue(Actor.events[0]);

        TileMap.cameraTarget = null;
        TileMap.scrollTo(0, 0);
        frame();
        assertFalse(inList(spawned));
        // Leaving the view cleared the actor's event, so it can spawn again.
        assertFalse(Actor.events[0]);

        spawned.setPixelPosition(0, 0, false);
        TileMap.scrollTo(300, 0);
        frame();
        assertTrue(inList(spawned));
        // Spawning resets the actor to its stream position of x 440, whatever it was moved to
        // before.
        assertEquals(440, spawned.x);

        // hidden, a kind-1 actor is gone for good: its event stays set
        spawned.kind = 1;
        spawned.visible = false;
        frame();
        TileMap.scrollTo(0, 0);
        frame();
        TileMap.scrollTo(300, 0);
        frame();
        assertFalse(inList(spawned));
    }

    @Test
    public void whileFadingActorsMoveAndNothingIsDrawn() throws Exception
    {
        level(0);
        Screen.fill(0x123456);
        TileMap.startFade(0);
        frame();
        assertEquals(26, Stage.defaultActor.x);
        // frame() does not paint the fade colour the way Screen.run does, so the preset fill still
        // showing means no map or actor was drawn.
        assertEquals(0x123456, pixel(screen, 26, 140));
    }

    @Test
    public void aShakeOffsetsTheCameraInFourPhasesOfTenFrames() throws Exception
    {
        // The grid is a 640 x 480 map of 16-pixel tiles. With the player at (300, 300), the
        // unshaken view is 300 - 88 = 212 on both axes.
        grid(40, 30);
        Stage.defaultActor.setPixelPosition(300, 300, false);
        TileMap.startShake();
        int[][] offsets = new int[41][];
        for (int n = 1; n <= 40; n++)
        {
            frame();
            offsets[n] = new int[] {TileMap.viewX - 212, TileMap.viewY - 212};
        }
        assertArrayEquals(new int[] {-2, -5}, offsets[1]);
        assertArrayEquals(new int[] {0, -1}, offsets[5]);
        assertArrayEquals(new int[] {2, 4}, offsets[10]);
        assertArrayEquals(new int[] {0, 5}, offsets[11]);
        assertArrayEquals(new int[] {2, -5}, offsets[21]);
        assertArrayEquals(new int[] {-2, 4}, offsets[30]);
        assertArrayEquals(new int[] {0, 4}, offsets[32]);
        // Frame 41 repeats frame 1's x offset of -2, so the pattern cycles every 40 frames.
        frame();
        assertEquals(-2, TileMap.viewX - 212);
        TileMap.stopShake();
        frame();
        assertEquals(0, TileMap.viewX - 212);
    }

    @Test
    public void aFlashAlternatesWhiteAndBlackEveryTwoFrames() throws Exception
    {
        level(0);
        TileMap.startFlash();
        // The flash shows white on the first frame, then each colour for two frames.
        int[] colours = {0xFFFFFF, 0, 0, 0xFFFFFF, 0xFFFFFF, 0};
        for (int n = 0; n < colours.length; n++)
        {
            frame();
            assertEquals("frame " + n, colours[n], pixel(screen, 170, 10));
        }
        TileMap.stopFlash();
        frame();
        assertEquals(0x3C8C3C, pixel(screen, 170, 10));
    }

    // The battle of 1.map with the fields the start sets for Battle: 6
    static void battle() throws Exception
    {
        level(1);
        Assets.battleMode = true;
        Assets.battleId = 6;
        Assets.battleBackground = Image.createImage("/battle6.png");
        Assets.hpBarSprite = new SpriteSheet(2);
        Assets.loadResource(2);
    }

    @Test
    public void attackFramesSnapToTheAnchorAndStayWithoutOne() throws Exception
    {
        battle();
        Stage hero = (Stage) Actor.pool[0];
        Actor enemy = Actor.pool[1];
        while (hero.frameNum != 4)
        {
            frame();
            assertEquals(30, hero.x);
        }
        frame();
        // The next frame snaps the hero 60 pixels left of the enemy, on the enemy's row, while
        // prevX keeps 30.
        assertEquals(enemy.x - 60, hero.x);
        assertEquals(enemy.y, hero.y);
        assertEquals(30, hero.prevX);
        assertEquals(0x5A3C28, pixel(screen, 5, 5));

        TileMap.startLevel();
        hero.anchor = null;
        for (int n = 0; n < 12; n++) frame();
        assertEquals(30, hero.x);
    }

    @Test
    public void hpBarsShowStat8OfStat9InTwoPixelCellsAtTheirOffset() throws Exception
    {
        battle();
        frame();
        // enemy at 120, 130 with offset 30: the bar lies at 110..129 x 90..93, 30 of 60 is 5 cells
        for (int x = 112; x < 122; x++)
            assertEquals(HP_CELL, pixel(screen, x, 91));
        // Past the five 2-pixel cells at 112..121, the background shows.
        assertEquals(0x5A3C28, pixel(screen, 122, 91));
        // The white outline spans 110..129 by 90..93, matching drawRect(110, 90, 19, 3) in
        // drawHpFrame with a width of 20.
        assertEquals(0xFFFFFF, pixel(screen, 110, 90));
        assertEquals(0xFFFFFF, pixel(screen, 129, 93));

        // Without an offset entry for character 6, the bar is drawn at y 70, and full hp of 60
        // fills the cells through x 128.
        Stage.barOffsets.remove(new Integer(6));
        ((Stage) Actor.pool[1]).stats[8] = 60;
        frame();
        assertEquals(0xFFFFFF, pixel(screen, 110, 70));
        assertEquals(HP_CELL, pixel(screen, 112, 71));
        assertEquals(HP_CELL, pixel(screen, 128, 72));
    }

    @Test
    public void character3FlashesAndShakesOnItsAnimationFrames() throws Exception
    {
        battle();
        Actor actor = Actor.pool[1];
        actor.characterId = 3;
        actor.setAnimation(16, 15);
        boolean flashed = false, stopped = false;
        // drawn holds the frame number from before each frame(), so flashing is sampled just after
        // frames 5 and 11 are handled.
        while (!Stage.attackDone)
        {
            int drawn = actor.frameNum;
            frame();
            if (drawn == 5) flashed = TileMap.flashing;
            if (drawn == 11) stopped = !TileMap.flashing;
        }
        assertTrue(flashed && stopped);
        assertEquals(8, actor.animIndex);

        actor.setAnimation(9, 15);
        Assets.defeatCount = 0;
        while (actor.frameNum < 2) frame();
        // Animation 9 turns flash and shake on by frame 2 and off by frame 4, and counts two
        // defeats.
        assertTrue(TileMap.flashing && TileMap.shaking);
        while (actor.frameNum < 4) frame();
        assertFalse(TileMap.flashing || TileMap.shaking);
        assertEquals(2, Assets.defeatCount);
    }
}
