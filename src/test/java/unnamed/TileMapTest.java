/*
 * Checks how TileMap loads a level, resets it at level start, frees it, looks up tiles with their
 * flip bits, draws through its wrapped buffer, and scrolls the view within bounds, pauses and
 * pans. Each test first builds a map with the TestSupport helpers level or grid. It then works on
 * shared static state in TileMap, Stage, Actor and Assets. Later calls depend on what earlier ones
 * left there.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestSupport.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest
{
    @Test
    public void loadReadsLayersTilesFlipsAndActors() throws Exception
    {
        level(0);
        assertEquals(2, TileMap.layerCount);
        // The map is 640 by 176 pixels. With a 176-pixel view, the largest scroll is 640 - 176 =
        // 464.
        assertEquals(640, TileMap.mapWidth);
        assertEquals(176, TileMap.mapHeight);
        assertEquals(464, TileMap.maxScrollX);
        assertNotNull(Assets.images[0]);
        assertTrue(BitUtil.isSet(Assets.resourceFlags, 0));
        assertEquals(3, Actor.pool.length);
        assertSame(Actor.pool[0], Stage.defaultActor);
        assertSame(Actor.pool[0], Stage.slots[0][0]);
        assertEquals(1, Actor.pool[1].kind);
        assertEquals(0, Actor.pool[2].spawnIndex);
        assertEquals(480, Actor.pool[2].area[2]);

        // a stream that hands over one byte a read loads the same level
        byte[] tiles = TileMap.tiles[1];
        host();
        start(new DataInputStream(new FilterInputStream(TileMapTest.class.getResourceAsStream("/0.map"))
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                // Caps every bulk read at one byte. A loader that took a single short read as a
                // full block would fill the tile layer wrongly and fail the comparison below.
                return super.read(b, off, 1);
            }
        }));
        // Compared against the layer taken from the ordinary load, so both ways of reading the
        // file must give identical tiles.
        assertArrayEquals(tiles, TileMap.tiles[1]);
        assertEquals(480, Actor.pool[2].area[2]);
    }

    @Test
    public void startLevelResetsCameraEffectsActorsAndSwapsTheSubstituteBack() throws Exception
    {
        level(0);
        Stage player = Stage.defaultActor;
        Stage substitute = new Stage();
        substitute.attach(new SpriteSheet(2));
        Stage.substitute = substitute;
        Stage.slots[0][0] = substitute;
        Stage.currentActor = substitute;
        substitute.visible = true;
        player.visible = false;
        Assets.substituteActive = true;
        TileMap.startShake();
        TileMap.startFlash();
        TileMap.startFade(0);
        TileMap.setPaused(true);
        TileMap.panFramesLeft = 5;
        player.setPixelPosition(300, 0, false);

        // Before this call the substitute holds the player's slot and the camera, every effect is
        // running, and the player sits at x 300. The asserts then check that each of these is
        // undone.
        TileMap.startLevel();
        Assets.substituteActive = false;

        assertFalse(TileMap.shaking || TileMap.flashing || TileMap.fading || TileMap.cameraPaused);
        assertEquals(0, TileMap.panFramesLeft);
        assertEquals(464, TileMap.boundRight);
        assertSame(player, Stage.slots[0][0]);
        assertSame(player, TileMap.cameraTarget);
        assertTrue(player.visible);
        assertFalse(substitute.visible);
        assertNull(Stage.substitute);
        assertNull(Assets.images[2]);
        assertEquals(24, player.x);
        assertSame(player, Actor.head);
        assertSame(Actor.pool[1], player.next);
        assertNull(Actor.pool[1].next);
        assertEquals(-100, TileMap.cachedTileStartX);
        assertTrue(TileMap.levelStarted);
    }

    @Test
    public void unloadFreesLayerImagesAndEveryFlaggedResource() throws Exception
    {
        level(0);
        // Loads a resource the level did not, so unload must free every flagged resource and not
        // only the level's own.
        Assets.loadResource(2);
        TileMap.unload();
        assertNull(TileMap.tiles);
        for (int id = 0; id < 3; id++)
        {
            assertNull(Assets.images[id]);
            assertFalse(BitUtil.isSet(Assets.resourceFlags, id));
        }
    }

    @Test
    public void getTileReturnsTheIndexWithItsFlipsAndTenOutsideTheLayer() throws Exception
    {
        level(0);
        assertEquals(1, TileMap.getTile(1, 3, 9));
        assertTrue(TileMap.flipX);
        assertFalse(TileMap.flipY);
        assertEquals(1, TileMap.getTile(1, 4, 9));
        assertFalse(TileMap.flipX);
        assertEquals(0, TileMap.getTile(1, 39, 8));
        // Reads the flipped tile again so that flipX is true beforehand. The next assert then
        // proves an out-of-layer lookup clears it.
        TileMap.getTile(1, 3, 9);
        // The layer has 640 / 16 = 40 columns and 176 / 16 = 11 rows. Column 40 and rows -1 and 11
        // all fall outside and give 10.
        assertEquals(10, TileMap.getTile(1, 40, 0));
        assertFalse(TileMap.flipX);
        assertEquals(10, TileMap.getTile(1, 0, -1));
        assertEquals(10, TileMap.getTile(1, 0, 11));
    }

    // Every screen pixel shows the map pixel under it
    static void assertScreenShowsMap(Image screen)
    {
        int[] rgb = new int[176 * 176];
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 176);
        for (int y = 0; y < 176; y++)
            for (int x = 0; x < 176; x++)
            {
                int mx = TileMap.viewX + x, my = TileMap.viewY + y;
                // Each 16-pixel tile is drawn with a black 4 by 4 top-left corner and
                // tileColour((column + row) % 16) elsewhere. For example, map pixel 37, 20 lies in
                // column 2, row 1, offset 5, 4, so it should show tileColour(3). The mask drops
                // the alpha byte.
                int expected = (mx & 15) < 4 && (my & 15) < 4 ? 0 : tileColour(((mx >> 4) + (my >> 4)) % 16);
                assertEquals("pixel " + x + "," + y, expected, rgb[y * 176 + x] & 0xFFFFFF);
            }
    }

    @Test
    public void drawMapCopiesTheWrappedBufferAfterDrawingTheBandsThatScrolledIn() throws Exception
    {
        grid(40, 30);
        // The views mix small forward and backward steps, including a one-pixel step back from 60
        // to 59, with large jumps. They also include a point past the edge of the 640 by 480 grid.
        // Together they make the buffer redraw only some bands in some cases and every band in
        // others.
        int[][] views = {{0, 0}, {100, 70}, {130, 90}, {180, 200}, {60, 40}, {59, 40}, {90, 8}, {400, 300}};
        for (int i = 0; i < views.length; i++)
        {
            TileMap.scrollTo(views[i][0], views[i][1]);
            TileMap.drawMap(screen.getGraphics());
            assertScreenShowsMap(screen);
        }
    }

    @Test
    public void drawTileMirrorsAndRotatesFlippedTiles() throws Exception
    {
        grid(40, 30);
        // tile (1, 0): flipX; (2, 0): flipY; (3, 0): both
        TileMap.flipBits[1][0] = 1 << 2 | 1 << 5 | 3 << 6;
        TileMap.drawTile(1, 0);
        TileMap.drawTile(2, 0);
        TileMap.drawTile(3, 0);
        // The black corner shows where each tile ended up. A flipX tile has it at its top-right, a
        // flipY tile at its bottom-left, and a tile with both flips at its bottom-right.
        assertEquals(0, pixel(TileMap.buffer, 16 + 15, 0));
        assertEquals(tileColour(1), pixel(TileMap.buffer, 16, 0));
        assertEquals(0, pixel(TileMap.buffer, 32, 15));
        assertEquals(0, pixel(TileMap.buffer, 48 + 15, 15));
        assertEquals(tileColour(3), pixel(TileMap.buffer, 48, 0));
    }

    @Test
    public void scrollToClampsToTheBoundsAndConsumesThePendingOffset() throws Exception
    {
        level(0);
        // The map is exactly as tall as the view, so y clamps to 0 along with x.
        TileMap.scrollTo(-20, 30);
        assertEquals(0, TileMap.viewX);
        assertEquals(0, TileMap.viewY);
        TileMap.centerOn(1000, 0);
        assertEquals(464, TileMap.viewX);
        // viewRight is viewX plus the 176-pixel view width.
        assertEquals(640, TileMap.viewRight);

        // A right bound of 320 limits viewX to 320 - 176 = 144. The last argument, 0, starts no
        // pan.
        TileMap.setBounds(16, -5, 320, 176, 0);
        TileMap.scrollTo(0, 0);
        assertEquals(16, TileMap.viewX);
        TileMap.scrollTo(200, 0);
        assertEquals(144, TileMap.viewX);
        TileMap.resetBounds();

        TileMap.setPendingOffset(5, 0);
        TileMap.setPaused(true);
        // While paused the view stays at 144, but the call still uses up the pending offset. That
        // is why the next unpaused call lands on 50 and not 55.
        TileMap.scrollTo(50, 0);
        assertEquals(144, TileMap.viewX);
        TileMap.setPaused(false);
        TileMap.scrollTo(50, 0);
        assertEquals(50, TileMap.viewX);
        TileMap.setPendingOffset(5, 0);
        TileMap.scrollTo(50, 0);
        assertEquals(55, TileMap.viewX);
    }

    @Test
    public void aPanMovesBySharesOfTheDistanceLeftAndStopsWhenBothAxesAreAtAnEdge() throws Exception
    {
        level(0);
        TileMap.scrollTo(0, 0);
        TileMap.setBounds(0, 0, 640, 176, 10);
        TileMap.scrollTo(100, 0);
        // The view moves only a share of the 100-pixel distance per frame. It reaches the target
        // on the tenth call.
        assertEquals(10, TileMap.viewX);
        TileMap.scrollTo(100, 0);
        assertEquals(28, TileMap.viewX);
        for (int i = 0; i < 8; i++) TileMap.scrollTo(100, 0);
        assertEquals(100, TileMap.viewX);
        assertEquals(0, TileMap.panFramesLeft);

        // a map smaller than the view: the bounds alone put the view at -48, -48; a pan snaps it
        // to 0, 0 and ends at once
        grid(8, 8);
        TileMap.scrollTo(0, 0);
        // The view is centred on the smaller map: (128 - 176) / 2 = -48.
        assertEquals(-48, TileMap.viewX);
        TileMap.setBounds(0, 0, 128, 128, 10);
        TileMap.scrollTo(0, 0);
        assertEquals(0, TileMap.viewX);
        assertEquals(0, TileMap.viewY);
        assertEquals(0, TileMap.panFramesLeft);
    }
}
