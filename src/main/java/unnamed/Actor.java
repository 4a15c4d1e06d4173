package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A level's actor, read from the actor stream that follows the map.
 *
 * ── File-format on-disk ───────────────────────────────────────────────────
 * [byte] actor count, then for each actor:
 *   [byte] 0 Actor, 1 Stage
 *   [byte] characterId  [byte] sheet resource id  [byte] kind
 *   [byte] flags: 1 visible, 2 updatable, 4 resetOnStart, 8 mirrored, 16 hasOverlay
 *   [short] x  [short] y                     (pixels)
 *   [byte] animation  [byte] overlay animation
 *   [short] speedX  [short] speedY           (fixed point, 8 fractional bits, per frame)
 *   [byte] spawn index (-1 none); when >= 0: [short] area left, top, right, bottom
 *   Stage only: [byte] anchor (index of an actor in this stream, -1 none)
 *               [byte] hp bar offset (-1 none)
 *               [byte] stat count, then [short] each stat
 */
public class Actor extends SpriteAnimator
{
    static Actor           head;          // the list updateAndDraw walks
    static Actor[]         pool;          // the level's actors in stream order
    static boolean[]       events = new boolean[128];  // [spawn index] -> actor is spawned

    Actor                  next;
    int                    characterId;
    int                    kind;
    int                    spawnIndex;    // -1: always in the list
    short[]                area = new short[4];  // left, top, right, bottom in map pixels
    boolean                visible;
    boolean                updatable;
    boolean                resetOnStart;
    boolean                hasOverlay;

    // state from the stream, restored by reset()
    int                    startX;
    int                    startY;
    boolean                startVisible;
    boolean                mirroredFlag;
    int                    anim;
    int                    overlayAnim;
    int                    speedX;
    int                    speedY;

    public static void load(DataInputStream in) throws IOException
    {
        pool = new Actor[in.readByte()];
        byte[] anchors = new byte[pool.length];
        for (int i = 0; i < pool.length; i++)
        {
            Actor act = in.readByte() == 1 ? new Stage() : new Actor();
            act.characterId = in.readByte();
            int sheetId     = in.readUnsignedByte();
            act.kind        = in.readByte();
            int flags       = in.readByte();
            act.startVisible = (flags & 1) != 0;
            act.updatable    = (flags & 2) != 0;
            act.resetOnStart = (flags & 4) != 0;
            act.mirroredFlag = (flags & 8) != 0;
            act.hasOverlay   = (flags & 16) != 0;
            act.startX      = in.readShort();
            act.startY      = in.readShort();
            act.anim        = in.readByte();
            act.overlayAnim = in.readByte();
            act.speedX      = in.readShort();
            act.speedY      = in.readShort();
            act.spawnIndex  = in.readByte();
            if (act.spawnIndex >= 0)
                for (int j = 0; j < 4; j++)
                    act.area[j] = in.readShort();

            anchors[i] = -1;
            if (act instanceof Stage)
            {
                Stage stage = (Stage) act;
                anchors[i] = in.readByte();
                int barOffset = in.readByte();
                if (barOffset >= 0)
                    Stage.barOffsets.put(new Integer(act.characterId), new Integer(barOffset));
                stage.stats = new int[in.readByte()];
                for (int j = 0; j < stage.stats.length; j++)
                    stage.stats[j] = in.readShort();
            }
            act.attach(new SpriteSheet(sheetId));
            pool[i] = act;
        }

        for (int i = 0; i < pool.length; i++)
            if (anchors[i] >= 0)
                ((Stage) pool[i]).anchor = pool[anchors[i]];

        // the first actor is the player
        Stage.defaultActor = (Stage) pool[0];
        Stage.currentActor = Stage.defaultActor;
        Stage.slots[0][0]  = Stage.defaultActor;
    }

    // The list becomes the level's actors that have no spawn index, in stream order
    public static void resetList()
    {
        head = null;
        for (int i = 0; i < pool.length; i++)
            if (pool[i].spawnIndex < 0) pool[i].append();
    }

    public static void resetPool()
    {
        for (int i = 0; i < pool.length; i++)
            pool[i].reset();
    }

    public static void resetEvents()
    {
        for (int i = 0; i < events.length; i++)
            events[i] = false;
    }

    // Spawns each actor whose event is clear and whose area is in view
    public static void prepareAll()
    {
        for (int i = 0; i < pool.length; i++)
        {
            Actor act = pool[i];
            if (act.spawnIndex >= 0 && !events[act.spawnIndex] && TileMap.overlapsRect(act.area, 0))
            {
                events[act.spawnIndex] = true;
                act.reset();
                act.append();
            }
        }
    }

    void append()
    {
        next = null;
        if (head == null)
        {
            head = this;
            return;
        }
        Actor last = head;
        while (last.next != null) last = last.next;
        last.next = this;
    }

    // Unlinks this actor and returns the one that followed it. Unless gone, a spawned actor's
    // event is cleared so it spawns again when its area is back in view.
    Actor remove(boolean gone)
    {
        if (head == this)
            head = next;
        else
        {
            Actor prev = head;
            while (prev.next != this) prev = prev.next;
            prev.next = next;
        }
        if (!gone && spawnIndex >= 0) events[spawnIndex] = false;

        Actor following = next;
        next = null;
        return following;
    }

    // Back to the state the stream gave
    void reset()
    {
        setPixelPosition(startX, startY, false);
        visible = startVisible;
        setAnimation(anim, 15);
        setMirrored(mirroredFlag, 0x40f);
    }

    void update()
    {
        movePosition(speedX, speedY, true);
    }

    void drawOverlay(Graphics g, int offX, int offY)
    {
        drawFrameAt(g, overlayAnim, x + offX, y + offY);
    }
}
