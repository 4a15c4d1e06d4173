package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Layered tile map renderer with a wrapping offscreen tile buffer.
 *
 * ── File-format on-disk ───────────────────────────────────────────────────
 * [byte] layerCount
 * For each layer:
 *   [byte] image resource id
 *   [short] tilesAcross
 *   [short] tilesDown
 *   [byte x W*H] tileIndex values
 *   [int] flip word count, then that many [int] flip words (2 bits per tile)
 * Then Actor stream follows immediately.
 */

public class TileMap
{
    static int             layerCount;
    static byte[][]        tiles;         // [layer] -> tile indices, row by row
    static byte[]          layerImages;   // [layer] -> image resource id
    static short[]         layerSizes;    // [w,h] per layer in tiles
    static int[][]         flipBits;      // [layer] -> two flip bits per tile
    static int             mapWidth;      // pixel width of the map (set in load())
    static int             mapHeight;     // pixel height of the map (set in load())
    static int             mapColumns;    // widest layer in tiles
    static int             mapRows;       // tallest layer in tiles
    static boolean         levelStarted;  // set when a level starts

    static int             viewX;         // left edge of visible region
    static int             viewY;         // top of visible region
    static int             viewWidth;
    static int             viewHeight;
    static int             viewRight;     // right edge (used for culling)
    static int             viewBottom;    // bottom edge (used for culling)
    static int             maxScrollX;    // mapWidth - viewWidth
    static int             maxScrollY;    // mapHeight - viewHeight

    // cached tile range held in the buffer
    static int             cachedTileStartX;
    static int             cachedTileStartY;
    static int             cachedTileEndX;
    static int             cachedTileEndY;

    // camera bounds
    static int             boundLeft;
    static int             boundTop;
    static int             boundRight;
    static int             boundBottom;

    static int             panFramesLeft; // frames left in the camera pan
    static int             panDuration;   // total frames of the camera pan
    static boolean         cameraPaused;  // camera position doesn't update
    static Actor           cameraTarget;  // if set, the camera will track this actor

    static int             pendingDx;     // extra offset added on the next scroll
    static int             pendingDy;

    // OFFSCREEN BUFFER
    // The buffer is aligned to tile granularity and wraps around.
    static Image           buffer;
    static Graphics        bufferGraphics;
    static int             bufferWidth;
    static int             bufferHeight;
    static int             cachedTilesAcross;  // buffer width in tiles
    static int             cachedTilesDown;    // buffer height in tiles

    // flip flags of the last getTile() lookup
    static boolean         flipX;
    static boolean         flipY;

    // FADE
    static boolean         fading;
    static int             fadeColour;
    // SHAKE
    static boolean         shaking;
    static int             shakePhase;    // phase index 0-3
    static int             shakeStep;     // elapsed frames in current phase (0-9)
    // FLASH
    static boolean         flashing;
    static int             flashColour;   // flash colour index (0=white, 1=black)
    static int             flashTimer;    // frames remaining in current half-period

    public static void startFade(int colour)
    {
        fading = true;
        fadeColour = colour;
    }

    // VIEWPORT SIZE
    public static void initBuffer(int viewWidth, int viewHeight)
    {
        // Round up to whole tiles and keep at least one spare tile
        bufferWidth = (viewWidth & 0xf) == 0
                ? viewWidth + 16 // already multiple of 16 -> add one tile
                : (viewWidth >> 4) + 2 << 4;

        bufferHeight = (viewHeight & 0xf) == 0
                ? viewHeight + 16
                : (viewHeight >> 4) + 2 << 4;

        // A 176-pixel view gives 192 and a 180-pixel view gives (11 + 2) << 4 = 208. Each equals
        // the widest tile span updateBuffer marks visible (12 and 13 tiles), so the wrapped cells
        // of visible tiles never collide.
        cachedTilesAcross = bufferWidth >> 4;
        cachedTilesDown   = bufferHeight >> 4; // Tiles across and down
        buffer = Image.createImage(bufferWidth, bufferHeight); // Actual size of buffer in pixels
        bufferGraphics = buffer.getGraphics();

        setViewSize(viewWidth, viewHeight);
    }


    // INVALIDATE TILE CACHE
    public static void invalidateCache()
    {
        // Force a full draw
        cachedTileStartX = -100;
        // -100 lies below any tile start, so updateBuffer takes its lower-rows branch and redraws
        // every visible row in one pass.
        cachedTileStartY = -100;
        cachedTileEndX   = -100;
        cachedTileEndY   = -100;
    }

    // SET VIEW SIZE
    public static void setViewSize(int viewWidth, int viewHeight)
    {
        TileMap.viewWidth = viewWidth;
        TileMap.viewHeight = viewHeight;
    }

    // STORE PIXEL OFFSET TO BE ADDED ON THE NEXT SCROLL
    public static void setPendingOffset(int dx, int dy)
    {
        pendingDx = dx;
        pendingDy = dy;
    }

    // SCROLL MAP TO (x, y) WITHIN THE CAMERA BOUNDS, PANNING IF A PAN IS RUNNING
    public static void scrollTo(int x, int y)
    {
        // The pending offset is consumed even when paused, so a paused frame drops it.
        int targetX = x + pendingDx;
        int targetY = y + pendingDy;
        pendingDx = 0;
        pendingDy = 0;
        if (cameraPaused) return;

        // Clamp x, clamp y to camera bounds
        if (targetX < boundLeft) targetX = boundLeft;
        else if (targetX > boundRight) targetX = boundRight;

        // As on x, the low bound is checked first, so if boundBottom is below boundTop the view
        // settles on boundTop.
        if (targetY < boundTop) targetY = boundTop;
        else if (targetY > boundBottom) targetY = boundBottom;

        if (panFramesLeft > 0)
        {
            // Each call covers framesElapsed / panDuration of the distance still left from the
            // current view. With panDuration 10 and 100 pixels to go, the first call moves 10
            // pixels and the next 18 of the remaining 90. The last call, leaving panFramesLeft at 0,
            // reaches the target. panDuration must be nonzero while panFramesLeft is positive.
            int framesElapsed = panDuration - --panFramesLeft;
            // Move linearly from the current position toward the target
            targetX = (targetX - viewX) * framesElapsed / panDuration + viewX;
            targetY = (targetY - viewY) * framesElapsed / panDuration + viewY;
            // Snap to map edges
            int withinBounds = 0;
            // Only a pan clamps to the map edges, and it ends early once both axes sit at an edge.
            if (targetX < 0)    { targetX = 0; }
            else if (targetX > maxScrollX)   { targetX = maxScrollX;  }
            else                          { withinBounds++;   }

            if (targetY < 0)    { targetY = 0; }
            else if (targetY > maxScrollY)  { targetY = maxScrollY; }
            else                          { withinBounds++;   }

            if (withinBounds == 0) panFramesLeft = 0; // both axes hit an edge: stop panning
        }

        viewX = targetX;
        viewY = targetY;
        // viewRight and viewBottom feed overlapsRect and are refreshed only here.
        viewRight  = viewX + viewWidth;
        viewBottom = viewY + viewHeight;

    }

    // CENTER CAMERA ON A WORLD POSITION (cx, cy)
    public static void centerOn(int cx, int cy)
    {
        scrollTo(cx - (viewWidth >> 1), cy - (viewHeight >> 1));
    }

    // SET CAMERA BOUNDS; A POSITIVE panFrames PANS THE CAMERA OVER THAT MANY FRAMES
    public static void setBounds(int px, int py, int fx, int fy, int panFrames)
    {
        // Left and top lie in 0..maxScrollX and 0..maxScrollY. fx and fy are far edges in map
        // pixels, so with a 640-pixel map and a 176 view (maxScrollX 464), an fx of 320 gives
        // boundRight 144. Right and bottom are not clamped against left and top.
        boundLeft   = Math.min(maxScrollX, Math.max(px, 0));
        boundTop    = Math.min(maxScrollY, Math.max(py, 0));
        boundRight  = Math.min(fx - viewWidth,  maxScrollX);
        boundBottom = Math.min(fy - viewHeight, maxScrollY);
        // Starts a pan of panFrames frames.
        panDuration   = panFrames;
        panFramesLeft = panFrames;
    }


    // SET CAMERA BOUNDS TO MAP MAXIMUMS
    public static void resetBounds()
    {
        // The far edges maxScroll + view equal the map size, so the bounds cover the whole scroll
        // range.
        setBounds(0, 0, maxScrollX + viewWidth, maxScrollY + viewHeight, 0);
    }

    // PAUSE OR UNPAUSE CAMERA SCROLLING
    public static void setPaused(boolean paused)
    {
        cameraPaused = paused;
    }

    public static void load(DataInputStream in) throws Exception
    {
        layerCount  = in.readByte();
        layerImages = new byte[layerCount];
        layerSizes  = new short[layerCount << 1]; // [width, height] for layer i
        tiles       = new byte[layerCount][];
        flipBits    = new int[layerCount][];
        mapColumns  = 0;
        mapRows     = 0;

        for (int layer = 0; layer < layerCount; layer++)
        {
            layerImages[layer] = in.readByte();
            // Each layer's image is loaded as its id is read, and unload frees it by the same id.
            Assets.loadResource(layerImages[layer] & 0xFF);

            short w = in.readShort();
            short h = in.readShort();

            // Layers may differ in size; the map size comes from the widest and tallest.
            if (w > mapColumns) mapColumns = w;
            if (h > mapRows)    mapRows = h;

            layerSizes[layer << 1]       = w;
            layerSizes[(layer << 1) + 1] = h;

            // tile indices
            tiles[layer] = new byte[w * h];
            in.readFully(tiles[layer]);

            // flip flags, two bits per tile
            int words = in.readInt();
            flipBits[layer] = new int[words];
            for (int i = 0; i < words; i++){
                flipBits[layer][i] = in.readInt();
            }
        }

        // Pixel bounds of the map
        mapWidth  = mapColumns << 4;
        mapHeight = mapRows << 4;

        // Uses viewWidth and viewHeight, so the view size must be set before load. A map smaller
        // than the view makes these negative.
        maxScrollX = mapWidth - viewWidth;
        maxScrollY = mapHeight - viewHeight;

        // dynamic actors
        Actor.load(in);
    }

    // Resets camera, effects and actors for a new level
    public static void startLevel()
    {
        shaking  = false;
        flashing = false;
        setPaused(false);

        // resetBounds needs maxScrollX from load, so a level must be loaded before it starts.
        resetBounds();

        Stage.levelFinished = false;

        if (Assets.substituteActive)
        {
            // put the default actor back into the first slot
            Stage.slots[0][0].visible   = false;
            Stage.defaultActor.visible = true;
            Stage.slots[0][0] = Stage.defaultActor;
            Stage.currentActor = Stage.defaultActor;

            // release the substitute's sheet
            Assets.freeResource(Stage.substitute.sheet.resourceId);
            Stage.substitute = null;
        }

        Actor.resetList();
        Actor.resetPool();
        Actor.resetEvents();

        fading       = false;
        panFramesLeft = 0;
        levelStarted = true;

        Stage.resetLevel();

        // Runs last, so the next drawMap rebuilds the whole buffer for the new map.
        invalidateCache();
    }

    public static void unload() {
        for (int layer = 0; layer < layerCount; layer++)
        {
            Assets.freeResource(layerImages[layer] & 0xFF);
            tiles[layer]    = null;
            flipBits[layer] = null;
        }
        layerImages = null;
        layerSizes  = null;
        tiles       = null;
        flipBits    = null;

        // free resources flagged in the resource bit table
        for (int i = 0; i < Assets.resourceCount; i++){
            // Each resource has a flag at i * resourceStride + resourceOffset in the bit table.
            if (BitUtil.isSet(Assets.resourceFlags, i * Assets.resourceStride + Assets.resourceOffset)){
                Assets.freeResource(i);
            }
        }


        System.gc();

    }


    // Returns the tile index at (tx, ty) of a layer and sets flipX/flipY;
    // outside the layer it returns 10 with no flips
    public static int getTile(int layer, int tx, int ty)
    {
        if (tx < 0 || ty < 0 || tx >= layerSizes[layer << 1] || ty >= layerSizes[(layer << 1) + 1])
        {
            flipX = false;
            flipY = false;
            return 10;
        }

        // Row-major order: in a layer 20 wide, (3, 2) is tile 43, and its flips are bits 86 and
        // 87.
        int tileIndex = layerSizes[layer << 1] * ty + tx;
        int bitIndex = tileIndex << 1;

        // flipX and flipY are shared state, so a caller must read them before the next getTile.
        flipX = BitUtil.isSet(flipBits[layer], bitIndex);
        flipY = BitUtil.isSet(flipBits[layer], bitIndex + 1);

        return tiles[layer][tileIndex] & 0xFF;
    }



    // Draws the rows and columns that scrolled into view since the last call
    public static void updateBuffer(Graphics g)
    {
        // The end adds ceil(view / 16) tiles: a 176 view at viewX 8 spans tiles 0..11.
        int currentTileStartX = viewX >> 4;
        int currentTileEndX = currentTileStartX + (viewWidth + 16 - 1 >> 4);
        int currentTileStartY = viewY >> 4;
        int currentTileEndY = currentTileStartY + (viewHeight + 16 - 1 >> 4);

        // Only the end is clamped to the map; the start is not.
        if (currentTileEndX >= mapColumns) currentTileEndX = mapColumns - 1;
        if (currentTileEndY >= mapRows) currentTileEndY = mapRows - 1;

        // No tiles to draw?
        if (currentTileStartX == cachedTileStartX && currentTileStartY == cachedTileStartY) return;

        boolean drawRows = true, drawColumns;
        int newRowStartY, newRowEndY;
        int restStartY, restEndY; // rows still needing a column pass

        // Rows go first. The band of new rows is drawn across every visible column, then new
        // columns are drawn only for the rows that band left out. The band runs up to and
        // including the old first row, or starts from the old last row when scrolling down.
        if (currentTileStartY < cachedTileStartY)
        {
            newRowStartY = currentTileStartY;
            newRowEndY   = currentTileEndY < cachedTileStartY ? currentTileEndY : cachedTileStartY;
            restStartY = newRowEndY + 1;
            restEndY   = currentTileEndY;
        }
        else if (currentTileEndY > cachedTileEndY)
        {
            newRowEndY   = currentTileEndY;
            newRowStartY = currentTileStartY > cachedTileEndY ? currentTileStartY : cachedTileEndY;
            restStartY = currentTileStartY;
            restEndY   = newRowStartY - 1;
        }
        else
        {
            drawRows = false;
            newRowStartY = 0;
            newRowEndY   = 0;
            restStartY = currentTileStartY;
            restEndY   = currentTileEndY;
        }

        if (drawRows)
            for (int row = newRowStartY; row <= newRowEndY; row++)
                for (int col = currentTileStartX; col <= currentTileEndX; col++)
                {
                    drawTile(col, row);
                }

        if (restEndY >= restStartY) // if no rows are left, it'll do nothing
        {
            drawColumns = true;
            int newColumnStartX = 0, newColumnEndX = 0;

            if (currentTileStartX < cachedTileStartX)
            {
                newColumnStartX = currentTileStartX;
                newColumnEndX   = currentTileEndX < cachedTileStartX ? currentTileEndX : cachedTileStartX;
            }
            else if (currentTileEndX > cachedTileEndX)
            {
                newColumnEndX   = currentTileEndX;
                newColumnStartX = currentTileStartX > cachedTileEndX ? currentTileStartX : cachedTileEndX;
            }
            else drawColumns = false;

            if (drawColumns)
                for (int col = newColumnStartX; col <= newColumnEndX; col++)
                    for (int row = restStartY; row <= restEndY; row++)
                    {
                        drawTile(col, row);
                    }

        }

        // The whole current range becomes the cache, so the next call draws only what scrolls in.
        cachedTileStartX = currentTileStartX;
        cachedTileStartY = currentTileStartY;
        cachedTileEndX   = currentTileEndX;
        cachedTileEndY   = currentTileEndY;
    }

    // RENDERS TILE (tx, ty) INTO the buffer cell that holds that grid position
    public static void drawTile(int tx, int ty)
    {
        // Tiles map to cells by grid position modulo the buffer size. This matches drawMap's viewX
        // % bufferWidth, because bufferWidth is cachedTilesAcross * 16. With 13 tiles across, tile
        // 14 lands at pixel 16.
        int mx = tx % cachedTilesAcross << 4;
        int my = ty % cachedTilesDown << 4;

        // layer 0 is not drawn, start at 1
        for (int layer = 1; layer < layerCount; layer++)
        {
            int gfxId = getTile(layer, tx, ty);

            // Layers are drawn in order over the cell's existing content, with nothing clearing it
            // first, and index 255 draws nothing.
            if (gfxId != 255)
            {
                Image tileImage = Assets.images[layerImages[layer] & 0xFF];

                // The tile image is 16 tiles wide: index 35 sits at srcX 48, srcY 32.
                int srcY = gfxId >> 4 << 4;
                int srcX = (gfxId & 0xf) << 4;

                int transform = Sprite.TRANS_NONE;

                if (flipX && flipY) transform = Sprite.TRANS_ROT180;         // both
                else if (flipX)     transform = Sprite.TRANS_MIRROR;         // horiz
                else if (flipY)     transform = Sprite.TRANS_MIRROR_ROT180;  // vert
                bufferGraphics.drawRegion(tileImage, srcX, srcY, 16, 16,
                               transform, mx, my, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Copies the visible part of the wrapping buffer to the screen in up to four pieces
    public static void drawMap(Graphics g)
    {
        // The buffer is brought up to date first, so every cell copied below is current.
        updateBuffer(g);
        int mx = viewX % bufferWidth;
        int my = viewY % bufferHeight;
        // sx and sy are where the view's far edge falls in the buffer; sx <= mx means it wrapped.
        // With bufferWidth 192, viewWidth 176 and viewX 100, mx is 100 and sx 84, so 92 columns
        // come from 100..191 and 84 from 0..83.
        int sx = (viewX + viewWidth) % bufferWidth;
        int sy = (viewY + viewHeight) % bufferHeight;

        if (sx > mx)
        {
            if (sy > my)
            {
                g.drawRegion(buffer, mx, my, viewWidth,          viewHeight,           0, 0,                      0,                       Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                g.drawRegion(buffer, mx, my, viewWidth,          viewHeight - sy,      0, 0,                      0,                       Graphics.TOP|Graphics.LEFT);
                g.drawRegion(buffer, mx, 0,  viewWidth,          sy,                   0, 0,                      viewHeight - sy,         Graphics.TOP|Graphics.LEFT);
            }
        }
        else
        {
            if (sy > my)
            {
                g.drawRegion(buffer, mx, my, viewWidth - sx,     viewHeight,           0, 0,                      0,                       Graphics.TOP|Graphics.LEFT);
                g.drawRegion(buffer, 0,  my, sx,                 viewHeight,           0, viewWidth - sx,         0,                       Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                g.drawRegion(buffer, mx, my, viewWidth - sx,     viewHeight - sy,      0, 0,                      0,                       Graphics.TOP|Graphics.LEFT);
                g.drawRegion(buffer, mx, 0,  viewWidth - sx,     sy,                   0, 0,                      viewHeight - sy,         Graphics.TOP|Graphics.LEFT);
                g.drawRegion(buffer, 0,  my, sx,                 viewHeight - sy,      0, viewWidth - sx,         0,                       Graphics.TOP|Graphics.LEFT);
                g.drawRegion(buffer, 0,  0,  sx,                 sy,                   0, viewWidth - sx,         viewHeight - sy,         Graphics.TOP|Graphics.LEFT);
            }
        }
    }


    /**
     * Order: update every actor, apply shake and camera, then draw the backdrop, then draw the
     * actors. While fading, the frame stops after the update pass and nothing is drawn.
     */
    public static void updateAndDraw(Graphics g)
    {
        Actor act;

        // phase 1: update actor logic before rendering

        Stage.actionSeen = false;
        act = Actor.head;
        while (act != null)
        {
            // While levelStarted holds, actors with resetOnStart are reset before their update.
            if (levelStarted && act.resetOnStart) act.reset();
            if (act.updatable) act.update();

            // kind 1 actors are removed once hidden or out of view,
            // kind 0 actors with a spawn index once their area is out of view
            if (act.kind == 1)
            {
                if (act.visible && overlapsRect(act.firstBox, 0))
                    act = act.next;
                else
                    act = act.remove(true);
                // remove already returned the following actor, so the act.next at the loop end is
                // skipped.
                continue;
            }
            if (act.kind == 0 && act.spawnIndex >= 0 && !overlapsRect(act.area, 0))
            {
                act = act.remove(false);
                continue;
            }
            act = act.next;
        }

        // drop the pending flag when nothing set the seen flag this frame
        if (!Stage.actionSeen && Stage.actionPending)
            Stage.actionPending = false;

        if (fading) return;

        // The shake only sets a pending offset. scrollTo applies it, and here scrollTo runs only
        // through centerOn when cameraTarget is set.
        if (shaking)
        {
            switch (shakePhase)
            {
                // Each phase lasts 10 frames, with shakeStep running 0..9. In phase 0, dy goes
                // from -5 to 4 and dx is half of that, truncated toward zero, so (-5) / 2 is -2.
                case 0: setPendingOffset((-5 + shakeStep) / 2, -5 + shakeStep);
                    break;
                case 1: setPendingOffset(0, (5 - shakeStep));
                    break;
                case 2: setPendingOffset((5 - shakeStep) / 2, -5 + shakeStep);
                    break;
                case 3: setPendingOffset(0, (5 - shakeStep));
                    break;
                default: break;
            }
            if (++shakeStep >= 10)
            {
                shakeStep = 0;
                if (++shakePhase > 3) shakePhase = 0;
            }
        }

        // camera follow
        if (cameraTarget != null)
            centerOn(cameraTarget.x, cameraTarget.y);

        Actor.prepareAll();

        // backdrop: flash colour, battle background or the tile map
        if (flashing)
        {
            // toggle between white and black every 2 frames
            if (--flashTimer <= 0)
            {
                // startFlash sets the timer to 2, so the first frame is white and the colours then
                // alternate every 2 frames.
                flashTimer = 2;
                flashColour = 1 - flashColour;
            }
            Screen.fill(flashColour == 0 ? 0xFFFFFF : 0x000000);
        }
        else if (Assets.battleMode)
        {
            if (Assets.battleBackground != null)
                g.drawImage(Assets.battleBackground, 0, 0, 0);
        }
        else
            drawMap(g);


        // phase 2: draw all visible actors (positions already updated)
        act = Actor.head;

        while (act != null)
        {
            if (act.visible)
            {
                // These battle adjustments run before drawAndAdvance, so frameNum is the frame
                // about to be drawn.
                if (Assets.battleMode) {
                    // move some animations next to their anchor
                    switch (act.characterId)
                    {
                        // Each listed frame snaps the actor to its anchor plus an offset on every
                        // tick that frame shows. The box update is skipped there and done by
                        // drawAndAdvance after drawing.
                        case 0:
                            if (Assets.battleId == 6)
                            {
                                if (act.animIndex == 9 && act.frameNum == 2)
                                {
                                    alignToAnchor(act, (short) 55, (short) 0);
                                }
                            }
                            break;
                        case 1:
                            if (Assets.battleId == 6)
                            {
                                if (act.animIndex == 9 && act.frameNum == 0)
                                {
                                    alignToAnchor(act, (short) 80, (short) 10);
                                }
                            }
                            break;
                        case 2:
                            if (Assets.battleId == 6)
                            {
                                if (act.animIndex == 9 && act.frameNum == 4)
                                {
                                    alignToAnchor(act, (short) 55, (short) 10);
                                }
                            }
                            break;
                        case 5:
                            if (act.animIndex == 9 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -60, (short) 0);
                            }
                            else if (act.animIndex == 10 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -70, (short) 0);
                            }
                            break;
                        case 6:
                            if (act.animIndex == 9 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -80, (short) 0);
                            }
                            else if (act.animIndex == 10 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -80, (short) 0);
                            }
                            break;
                        case 18:
                            if (act.animIndex == 9 && act.frameNum == 0)
                            {
                                alignToAnchor(act, (short) -45, (short) 0);
                            }
                            break;
                        case 19:
                            if (act.animIndex == 9 && act.frameNum == 1)
                            {
                                alignToAnchor(act, (short) -50, (short) 0);
                            }
                            break;
                        case 20:
                            if (act.animIndex == 9 && act.frameNum == 0)
                            {
                                alignToAnchor(act, (short) -100, (short) 0);
                            }
                            break;
                        case 21:
                            if (act.animIndex == 9 && act.frameNum == 0)
                            {
                                alignToAnchor(act, (short) -35, (short) 0);
                            }
                            break;
                        case 25:
                        case 27:
                            if (act.animIndex == 9 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -50, (short) 0);
                            }
                            else if (act.animIndex == 10 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -100, (short) 0);
                            }
                            break;
                        case 26:
                            if (act.animIndex == 9 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -50, (short) 0);
                            }
                            else if (act.animIndex == 10 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -80, (short) 0);
                            }
                            break;
                        case 28:
                            if (act.animIndex == 9 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -50, (short) 0);
                            }
                            else if (act.animIndex == 10 && act.frameNum == 4)
                            {
                                alignToAnchor(act, (short) -100, (short) 0);
                            }
                            break;
                    }

                    // hp bars
                    switch (act.characterId)
                    {
                        case 5:
                        case 6:
                        case 16:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                            if (act.animIndex == 8)
                            {
                                // Bar fill in pixels out of 20: stat 8 of 30 against stat 9 of 60
                                // gives 10, drawn as 5 two-pixel cells. Stat 9 must be nonzero.
                                int fillWidth = ((Stage) act).getStat(8) * 20 / ((Stage) act).getStat(9);

                                int barOffsetY = 60;
                                // Any failed lookup, including a missing entry, keeps the default
                                // of 60; a found offset gets 10 added.
                                try {barOffsetY = ((Integer)Stage.barOffsets.get(new Integer(act.characterId))).intValue()+10;} catch (Exception ee) {}

                                // Clips to the 20x4 bar so partial cells are cut. The clip is then
                                // reset to the full screen, not to any earlier clip.
                                g.setClip(act.x-viewX-10, act.y-viewY-barOffsetY, 20, 4);

                                for (int i = 0; i < fillWidth / 2; i++) {
                                    Assets.hpBarSprite.drawFrame(g, 0, act.x-viewX+2-10+i*2, act.y-viewY+7-barOffsetY, false);
                                }

                                g.setClip(0, 0, Screen.width, Screen.height);
                                Assets.drawHpFrame(g, act.x-viewX-10, act.y-viewY-barOffsetY, 20);

                            }


                            break;
                    }

                    // flash and shake tied to animation frames
                    if (act.characterId == 3)
                    {
                        if (act.animIndex == 16)
                        {
                            // Flash changes show in the next frame's backdrop, since this frame's
                            // backdrop is already drawn.
                            if (act.frameNum == 5) {
                                startFlash();
                            }
                            else if (act.frameNum == 11) {
                                stopFlash();
                            }

                            // Flags 15 carry no 0x400, so animation 8 restarts from its first
                            // frame.
                            if (act.animDone) {
                                act.animIndex = 8;
                                act.setAnimation(act.animIndex, 15);
                                Stage.attackDone = true;
                            }
                        }
                        else if (act.animIndex == 9)
                        {
                            if (act.frameNum == 1) {
                                startFlash(); startShake();
                            }
                            else if (act.frameNum == 3) {
                                stopFlash();
                                stopShake();
                                // Runs on every tick that frame 3 is shown.
                                Assets.defeatCount++;
                            }
                        }
                    }
                }

                // Negative view offsets turn map coordinates into screen coordinates.
                act.drawAndAdvance(g, -viewX, -viewY);

                if (act.hasOverlay) act.drawOverlay(g, -viewX, -viewY);
            }

            act = act.next;
        }
    }


    // Moves the actor to its anchor plus an offset, keeping the old position
    public static void alignToAnchor(Actor sprite, short offsetX, short offsetY)
    {
        // The actor must be a Stage; without an anchor nothing moves.
        if (((Stage)sprite).anchor == null) {return;}
        int transX = ((Stage)sprite).anchor.x+offsetX;
        int transY = ((Stage)sprite).anchor.y+offsetY;

        // The old position is kept before moving; the draw that follows rebuilds the boxes.
        sprite.prevX = sprite.x;
        sprite.prevY = sprite.y;
        sprite.setPixelPosition(transX, transY, false);
    }

    // bounds holds left, top, right, bottom starting at offset
    public static boolean overlapsRect(short[] bounds, int offset)
    {
        // Edges are inclusive: a box whose left edge equals viewRight still overlaps.
        return  viewX      <= bounds[offset + 2] &&
                viewRight  >= bounds[offset    ] &&
                viewY      <= bounds[offset + 3] &&
                viewBottom >= bounds[offset + 1];
    }

    public static void startShake()
    {
        shaking    = true;
        // Restarting resets the cycle to its first phase.
        shakePhase = 0;
        shakeStep  = 0;
    }


    public static void stopShake()
    {
        shaking = false;
    }

    public static void startFlash() {
        flashing    = true;
        flashColour = 0;
        flashTimer  = 2;
    }

    public static void stopFlash() {
        flashing = false;
    }
}
