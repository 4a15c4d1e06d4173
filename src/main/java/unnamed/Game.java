/*
 * Starts the game. It shows the canvas, sizes the map buffer to the screen and, when the Battle
 * property is set, turns on battle mode and loads the battle's background and hp bar sheet. It
 * then loads /<Level>.map, or /0.map without the property, and starts the level. The frame loop
 * thread starts only after all of that.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Properties: Level, the map resource number (0 when absent); Battle, the battle id,
 * which starts the level as a battle.
 */
public class Game extends MIDlet
{
    static final int       HP_BAR_SHEET = 2;  // sprite sheet of the hp bar cells

    protected void startApp()
    {
        Screen screen = new Screen();
        Display.getDisplay(this).setCurrent(screen);
        TileMap.initBuffer(Screen.width, Screen.height);

        String level  = getAppProperty("Level");
        String battle = getAppProperty("Battle");
        try
        {
            if (battle != null)
            {
                Assets.battleMode = true;
                Assets.battleId = Integer.parseInt(battle.trim());
                Assets.battleBackground = Image.createImage("/battle" + Assets.battleId + ".png");
                Assets.hpBarSprite = new SpriteSheet(HP_BAR_SHEET);
                // The sheet constructor reads only /2.spr; this call puts /2.png into
                // Assets.images[2], which drawFrame draws from.
                Assets.loadResource(HP_BAR_SHEET);
            }
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                    "/" + (level == null ? "0" : level.trim()) + ".map"));
            TileMap.load(in);
            in.close();
        }
        catch (Exception e)
        {
            // Load and parse failures, a malformed Battle number among them, come out unchecked
            // with only their message.
            throw new RuntimeException(e.toString());
        }
        TileMap.startLevel();

        new Thread(screen).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
