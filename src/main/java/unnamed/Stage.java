package unnamed;

import java.util.Hashtable;

// A battle participant and the player: an actor with stats and an anchor
public class Stage extends Actor
{
    static boolean         actionSeen;
    static boolean         actionPending;
    static boolean         levelFinished;
    static boolean         attackDone;

    static Stage[][]       slots = new Stage[1][1];
    static Stage           defaultActor;  // the level's player
    static Stage           currentActor;  // the actor the camera follows
    static Stage           substitute;    // stands in slots[0][0] while Assets.substituteActive
    static Hashtable       barOffsets = new Hashtable();  // Integer character id -> Integer hp bar offset

    int[]                  stats;         // 8 is hp, 9 its maximum
    Actor                  anchor;        // attack frames snap to this actor

    public int getStat(int i)
    {
        return stats[i];
    }

    public static void resetLevel()
    {
        attackDone    = false;
        actionPending = false;
        TileMap.cameraTarget = currentActor;
    }
}
