package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimator
{
    SpriteSheet sheet;  // sheet providing frames, offsets and boxes

    // STATE
    byte[]  frameData;
    int     animIndex;
    int     frameCount;
    int     frameNum;
    int     frameTick;
    boolean animDone;
    boolean mirrored;

    // FIXED-POINT VALUES (8 fractional bits)
    int posXFixed, posYFixed;   // position
    int offXFixed, offYFixed;   // offset from the animation parameters
    int boundXFixed, boundYFixed;

    // PIXEL VALUES (integer form)
    int x, y;           // current position
    int offX, offY;    // current offset
    int boundX;
    int boundY;

    // Previous position, stored by TileMap.alignToAnchor
    int prevX;
    int prevY;

    // FRAME BOXES, each ordered left(0), top(1), right(2), bottom(3)
    short[] firstBox;  // box from the frame's first box index
    short[] secondBox;  // box from the frame's second box index

    public SpriteAnimator(){


        prevX = 0;
        prevY = 0;
        firstBox = new short[4];
        secondBox = new short[4];

    }

    // Attach a sprite sheet to this sprite and load its resource
    public void attach(SpriteSheet sheet){
        this.sheet = sheet;
        Assets.loadResource(this.sheet.resourceId);
    }

    // Set current animation (re-applies mirroring if this.mirrored is true)
    // Flags: 0x3 = reload offsets and bounds, 0xC = rebuild boxes,
    //        0x400 = skip if this animation is already set
    public void setAnimation(int anim, int flags){
        if ((flags & 0x400) != 0 && anim == animIndex) {
            return;
        }
        animIndex = anim;
        frameData = sheet.animations[animIndex];
        animDone = false;
        frameNum = 0;
        // Starting at -1 lets the first advanceFrame count up to 0, so the first frame lasts one
        // tick longer than its duration.
        frameTick = -1;
        // Byte 0 picks the parameter group and each frame takes a (frame, duration) pair after it,
        // so a 7-byte array holds (7 - 1) >> 1 = 3 frames.
        frameCount = frameData.length - 1 >> 1;
        // Each group holds four animParams: x offset, y offset, bound width and bound height, all
        // fixed-point.
        int paramIndex = (frameData[0] & 0xff) << 2;
        if ((flags & 3) != 0) {
            setXOffset(sheet.animParams[paramIndex]);
            setYOffset(sheet.animParams[paramIndex + 1]);
            setBounds(sheet.animParams[paramIndex + 2], sheet.animParams[paramIndex + 3]);
        }
        if ((flags & 0xc) != 0) {
            updateHitbox();
        }
        // Offsets were just reloaded unflipped and updateHitbox already built the boxes mirrored.
        // So 0x400 and 0xC are masked off: only the offset bits remain, and the same-flag early
        // return cannot fire. If flags lacks 0x3, nothing is flipped here.
        if (mirrored) {
            // boxes are already built mirrored, only flip the offsets again
            setMirrored(mirrored, flags & ~0x40c);
        }
    }

    // Set the mirrored flag and flip boxes (0xC) and offsets (0x3) around x
    public void setMirrored(boolean flag, int flags){
        // Without 0x400 the flip always runs, even when the flag is unchanged, so two calls with
        // the same flag flip back.
        if (flag == mirrored && (flags & 0x400) != 0) {
            return;
        }
        mirrored = flag;
        if ((flags & 0xc) != 0) {
            short left = firstBox[0];
            short right = firstBox[2];
            // Reflect the left and right edges of both boxes about x: with x 100, left 95 and
            // right 120 become 80 and 105. Indexes 1 and 3 are vertical and stay.
            firstBox[0] = (short) ((x << 1) - right);
            firstBox[2] = (short) ((x << 1) - left);
            short left2 = secondBox[0];
            short right2 = secondBox[2];
            secondBox[0] = (short) ((x << 1) - right2);
            secondBox[2] = (short) ((x << 1) - left2);
        }
        if ((flags & 3) != 0) {
            offX = -offX;
            offXFixed = -offXFixed;
            boundX = -boundX;
            boundXFixed = -boundXFixed;
        }
    }

    // Draw the current frame at the given screen position
    public void drawAt(Graphics g, int x, int y){
        int frame = frameData[1 + (frameNum << 1)] & 0xff;
        sheet.drawFrame(g, frame, x, y, mirrored);
    }

    // Draw frame from different animation (doesn't change current animation)
    public void drawFrameAt(Graphics g, int anim, int x, int y){
        // Uses this sprite's frameNum, which must be below the other animation's frame count.
        int frame = sheet.animations[anim][1 + (frameNum << 1)] & 0xff;
        sheet.drawFrame(g, frame, x, y, mirrored);
    }


    // Animation playback - increments frame, wraps and sets animDone
    public void advanceFrame(){
        // The duration belongs to the frame being left. On wrapping, animDone is set, and only
        // setAnimation clears it.
        int duration = frameData[2 + (frameNum << 1)] & 0xff;
        if (++frameTick >= duration) {
            if (++frameNum >= frameCount) {
                frameNum = 0;
                animDone = true;
            }
            frameTick = 0;
        }
    }

    // Draw at current position, then advance and update boxes
    public void draw(Graphics g){
        drawAndAdvance(g, 0, 0);
    }

    // Draw at position (x + offsetX, y + offsetY), then advance and update hitbox
    public void drawAndAdvance(Graphics g, int offsetX, int offsetY){
        drawAt(g, x + offsetX, y + offsetY);
        advanceFrame();
        updateHitbox();
    }

    // Compute current boxes from animation frame data
    public void updateHitbox(){
        int frame = frameData[1 + (frameNum << 1)] & 0xff;
        // Each box index covers four shorts of boxCoords, hence << 2.
        int box1 = (sheet.frameBoxes[frame][0] & 0xff) << 2;
        int box2 = (sheet.frameBoxes[frame][1] & 0xff) << 2;
        boolean isX = true;
        // i alternates x and y: 0 left, 1 top, 2 right, 3 bottom.
        for (int i = 0; i < 4; i++) {
            int base = isX ? x : y;
            if (isX && mirrored) {
                // mirrored x: take the opposite edge and negate it
                firstBox[i] = (short) (-sheet.boxCoords[box1 + 2 - i] + base);
                secondBox[i] = (short) (-sheet.boxCoords[box2 + 2 - i] + base);
            } else {
                firstBox[i] = (short) (sheet.boxCoords[box1 + i] + base);
                secondBox[i] = (short) (sheet.boxCoords[box2 + i] + base);
            }
            isX = !isX;
        }
    }


    // Primary position setter (x, y in pixels)
    public void setPixelPosition(int x, int y, boolean update){
        setPosition(x << 8, y << 8, update);
    }

    // Secondary position setter (x, y in fixed-point)
    public void setPosition(int xFixed, int yFixed, boolean update){
        posXFixed = xFixed;
        posYFixed = yFixed;
        // >> 8 floors, so a fixed value of -1 gives pixel -1, not 0.
        x = posXFixed >> 8;
        y = posYFixed >> 8;
        if (update) {
            updateHitbox();
        }
    }

    // Add delta to current fixed position
    public void movePosition(int dx, int dy, boolean update){
        setPosition(posXFixed + dx, posYFixed + dy, update);
    }

    // OFFSET FUNCTIONS
    public void setBounds(int w, int h){
        boundXFixed = w;
        boundYFixed = h;
        boundX = boundXFixed >> 8;
        boundY = boundYFixed >> 8;
    }

    public void setXOffset(int offsetX){
        offXFixed = offsetX;
        offX = offsetX >> 8;
    }

    public void setYOffset(int offsetY){
        offYFixed = offsetY;
        offY = offsetY >> 8;
    }

    // Move so that the centre of the first box lands on (centerX, centerY)
    public void centerOn(int centerX, int centerY){
        // Uses the first box as last built, so it must be current; + binds before >>. With x 100
        // and a box of 90..120 the centre is 105, so x becomes centerX - 5.
        setPixelPosition(x - (firstBox[0] + firstBox[2] >> 1) + centerX, y - (firstBox[1] + firstBox[3] >> 1) + centerY, true);
    }

    // Toggle mirrored flag and apply with flags 0xF
    public void toggleMirror(){
        // 0xF flips both boxes and offsets, and without 0x400 it always applies.
        setMirrored(!mirrored, 15);
    }
}
