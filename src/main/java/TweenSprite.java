/*
 * Gives drawable widgets a position, a color, a drawing depth, visibility and a step-based move.
 * moveTo records the start and target points and sets flag bit 4. Each update call then
 * advances one step, interpolating with a 16.16 fixed-point eased fraction, and snaps to the
 * target on the last step. Flag bit 2 means visible and release sets bit 1. Subclasses supply
 * paint.
 */
import javax.microedition.lcdui.Graphics;

abstract class TweenSprite extends Flags {
    protected Point position;
    protected int color;
    private int depth;
    private Point startPosition;
    private Point targetPosition;
    private int totalSteps;
    private int stepIndex;
    private int easing;
    /**
     * The field is static, so followView changes it for every instance at once.
     */
    protected static Point2 offset = new Point2(0, 0);

    public TweenSprite() {
        position = new Point(0, 0);
        startPosition = new Point(0, 0);
        targetPosition = new Point(0, 0);
        color = 0;
        totalSteps = 0;
        stepIndex = 0;
        easing = 0;
        depth = 0;
        // This value includes bit 2, so new sprites start visible.
        flags = 1073741826;
    }

    public static void followView(Point2 offset) {
        TweenSprite.offset = offset;
    }

    public final void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
    }

    public final void placeAt(Point2 p) {
        position.x = p.x;
        position.y = p.y;
    }

    public final Point getPosition() {
        // Returns a copy, so callers cannot move the sprite through the returned Point.
        return new Point(position.x, position.y);
    }

    public final int getY() {
        return position.y;
    }

    public final void setVisible(boolean visible) {
        if (visible) {
            flags |= 2;
            return;
        }
        flags &= ~2;
    }

    public final boolean isVisible() {
        if ((flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setRgb(int r, int g, int b) {
        // Each component is masked to 0-255 and packed as 0xRRGGBB, so (255, 0, 16) gives
        // 0xFF0010.
        color = (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
    }

    public final void release() {
        flags |= 1;
        GameScreen2.addFlags(1024);
    }

    public final void setDepth(int depth) {
        this.depth = depth;
        GameScreen2.addFlags(2048);
    }

    public final int getDepth() {
        return depth;
    }

    public final void moveTo(int x, int y, int steps, int easing) {
        // a move still in progress jumps to its target first
        if ((flags & 4) != 0) {
            position.x = targetPosition.x;
            position.y = targetPosition.y;
        }
        startPosition.x = position.x;
        startPosition.y = position.y;
        targetPosition.x = x;
        targetPosition.y = y;
        // Steps of 0 or 1 make the first update snap straight to the target. The eased formula
        // runs only while stepIndex < totalSteps, so it never divides by zero.
        totalSteps = steps;
        stepIndex = 0;
        this.easing = easing;
        flags |= 4;
    }

    public final void stopMove() {
        // Stops where the sprite stands, without snapping to the target.
        flags &= ~4;
    }

    public abstract void paint(Graphics graphics);

    public void update() {
        if ((flags & 4) != 0) {
            if (++stepIndex < totalSteps) {
                int step = stepIndex;
                int steps = totalSteps;
                // progress as 16.16 fixed point: 0 linear, 1 ease-in, 2 ease-out
                int eased = easing == 0 ? 65536 / steps * step
                        : easing == 1 ? (int) (((long) ((step + 1) * step >> 1) << 16) / ((steps + 1) * steps >> 1))
                        : easing == 2 ? (int) (((long) (((steps << 1) - step + 1) * step >> 1) << 16) / ((steps + 1) * steps >> 1)) : 0;
                // With steps 4, step 1 and x moving from 0 to 100: linear gives 16384, or 25; type
                // 1 gives 65536/10 = 6553, or 9; type 2 gives 262144/10 = 26214, or 39. Any other
                // easing gives 0, so the sprite holds its start until the snap.
                position.x = startPosition.x + ((targetPosition.x - startPosition.x) * eased >> 16);
                position.y = startPosition.y + ((targetPosition.y - startPosition.y) * eased >> 16);
                return;
            }
            // The last step lands exactly on the target, undoing rounding, and clears bit 4 so
            // later calls do nothing.
            position.x = targetPosition.x;
            position.y = targetPosition.y;
            flags &= ~4;
        }
    }
}
