import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite on a TextRenderer sheet. Positions are 8.8 fixed point and, with a parent,
 * relative to the parent's position.
 */
public class Sprite {

    TextRenderer sheet;
    int posX;
    int posY;
    int animId = -1;
    int frame;
    int frameTime;
    int flip;
    Sprite parent;

    private boolean done;

    Sprite(TextRenderer sheet, int x, int y, Sprite parent) {
        this.sheet = sheet;
        this.posX = x << 8;
        this.posY = y << 8;
        this.parent = parent;
    }

    /**
     * Setting the animation already playing keeps its place; animId -1 forces a restart.
     */
    void setAnim(int anim) {
        // Setting the animation already running keeps its frame and timing.
        if (anim != animId) {
            animId = anim;
            frame = 0;
            frameTime = 0;
            done = false;
        }
    }

    /**
     * Steps the animation; after its last frame it starts again and counts as done.
     */
    void update() {
        if (animId < 0 || sheet == null) {
            return;
        }
        int count = sheet.frameCount(animId);
        if (count == 0) {
            // An animation with no frames counts as done at once.
            done = true;
            return;
        }
        // ticks 3 shows each frame for 3 updates.
        if (++frameTime >= sheet.ticks(animId)) {
            frameTime = 0;
            if (++frame >= count) {
                frame = 0;
                // done stays true through later loops until setAnim picks another animation.
                done = true;
            }
        }
    }

    boolean isAnimDone() {
        return done;
    }

    private int x() {
        // Positions add up along the parent chain, which must end.
        return parent == null ? posX : posX + parent.x();
    }

    private int y() {
        return parent == null ? posY : posY + parent.y();
    }

    void paint(Graphics g) {
        if (animId < 0 || sheet == null) {
            return;
        }
        // The shift turns 8.8 into pixels, rounding down, so -1 gives -1.
        sheet.drawFrame(g, animId, frame, x() >> 8, y() >> 8, flip, 0, 0);
    }

    /**
     * The pixel position {x, y} of layout marker k in the current frame.
     */
    int[] getModuleRect(int k) {
        int[] offset = sheet.markerOffset(animId, frame, k);
        if (offset == null) {
            // A frame without that marker gives the sprite's own pixel position.
            offset = new int[2];
        }
        return new int[]{(x() >> 8) + offset[0], (y() >> 8) + offset[1]};
    }

    /**
     * {left, top, right, bottom} of the current frame in 8.8.
     */
    int[] getBounds() {
        int[] bounds = new int[4];
        // The 8.8 origin is passed as it is; getFrameRect scales the module offsets to match.
        sheet.getFrameRect(bounds, animId, frame, x(), y(), flip, 0, 0);
        return bounds;
    }
}
