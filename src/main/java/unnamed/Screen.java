package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The game's canvas and its frame loop
public class Screen extends GameCanvas implements Runnable
{
    static int             width;
    static int             height;
    static Graphics        g;

    public Screen()
    {
        super(false);
        width  = getWidth();
        height = getHeight();
        g      = getGraphics();
    }

    // Fills the whole screen
    static void fill(int colour)
    {
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
    }

    // About 15 frames a second
    public void run()
    {
        while (true)
        {
            long start = System.currentTimeMillis();

            TileMap.updateAndDraw(g);
            // the level-start resets happen in the first frame only
            TileMap.levelStarted = false;
            if (TileMap.fading) fill(TileMap.fadeColour);
            flushGraphics();

            long wait = 66 - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }
}
