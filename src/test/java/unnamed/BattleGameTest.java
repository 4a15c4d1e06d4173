/*
 * Boots the MIDlet under MicroEmulator's headless host with the properties from battle.jad, then
 * checks what the battle start sets.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class BattleGameTest
{
    @Test
    public void theBattlePropertyStartsLevel1AsABattle() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.Game", "--propertiesjad", "battle.jad"});
        // Polls for up to ten seconds until the actors are loaded and the hero has left its start
        // x of 30.
        for (int n = 0; n < 100 && (Actor.pool == null || Actor.pool[0].x == 30); n++) Thread.sleep(100);
        assertTrue(Assets.battleMode);
        assertEquals(6, Assets.battleId);
        assertNotNull(Assets.battleBackground);
        assertNotNull(Assets.images[Assets.hpBarSprite.resourceId]);
        // the hero's attack frame snapped it beside the enemy it is anchored on
        assertEquals(60, Actor.pool[0].x);
    }
}
