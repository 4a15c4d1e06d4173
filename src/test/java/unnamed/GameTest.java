/*
 * Boots the MIDlet under the headless host with no properties. It checks that level 0 loads
 * outside battle mode with the camera on the player.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameTest
{
    @Test
    public void theGameLoadsLevel0AndItsFramesFollowThePlayer() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.Game"});
        for (int n = 0; n < 100 && TileMap.viewX == 0; n++) Thread.sleep(100);
        assertEquals(176, Screen.width);
        assertEquals(640, TileMap.mapWidth);
        assertFalse(Assets.battleMode);
        assertSame(Stage.defaultActor, TileMap.cameraTarget);
        int playerX = Stage.defaultActor.x;
        // The screen thread keeps running between the two reads, so the check allows 2 pixels
        // either way.
        assertEquals(playerX - 88, TileMap.viewX, 2);
    }
}
