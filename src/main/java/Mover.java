/*
 * Base for drawable objects that hold a position, color, depth and visibility, and can glide
 * between two points over a number of update calls. moveTo records a start and a target and sets
 * the moving flag (bit 4). Each update then advances one step, easing the position until it lands
 * exactly on the target and clears the flag. Subclasses supply paint.
 */
import javax.microedition.lcdui.Graphics;

abstract class Mover extends FlagHolder
{
    protected Point2 position = new Point2(0, 0);
    protected int color;
    private int depth;
    private Point2 startPos = new Point2(0, 0);
    private Point2 endPos = new Point2(0, 0);
    private int duration;
    private int elapsed;
    private int easing;

    /**
     * Shared by every Mover; followView stores the given point object itself, not a copy.
     */
    protected static Point2 offset;

    public Mover()
    {
        color = 0;
        duration = 0;
        elapsed = 0;
        easing = 0;
        depth = 0;
        // Bit 2 is the visibility bit, so new movers start shown.
        flags = 0x40000002;
    }

    public static void followView(Point2 p) { offset = p; }

    public final void setPositionXY(int x, int y) { position.xCoord = x; position.yCoord = y; }
    public final void setPosition(Point2 p) { position.xCoord = p.xCoord; position.yCoord = p.yCoord; }
    /**
     * Returns a copy, so editing the result does not move the object.
     */
    public final Point2 getPosition() { return new Point2(position.xCoord, position.yCoord); }
    public final int getY() { return position.yCoord; }
    public final void setVisible(boolean visible) { if (visible) flags |= 2; else flags &= ~2; }
    public final boolean isVisible() { return (flags & 2) != 0; }
    public final void setColor(int color) { this.color = color; }
    public final void resetColor(int a, int b, int c) { color = 0; }
    public final void release() { flags |= 1; MathUtil.markDirty(1024); }
    public final void setDepth(int s) { depth = s; MathUtil.markDirty(2048); }
    public final int getDepth() { return depth; }

    public final void moveTo(int x, int y, int dur, int easeMode)
    {
        // If a move is still running, snap to its target first so the new move starts from there
        // instead of mid-flight.
        if ((flags & 4) != 0) { position.xCoord = endPos.xCoord; position.yCoord = endPos.yCoord; }
        startPos.xCoord = position.xCoord; startPos.yCoord = position.yCoord;
        endPos.xCoord = x; endPos.yCoord = y;
        duration = dur;
        elapsed = 0;
        easing = easeMode;
        flags |= 4;
    }

    public final void stopMoving() { flags &= ~4; }

    public abstract void paint(Graphics g);

    public void update()
    {
        if ((flags & 4) != 0)
        {
            // A duration of 0 or 1 lands on the target on the first update, which also keeps the
            // divisions below from dividing by zero.
            if (++elapsed < duration)
            {
                // progress in 1/65536 units: 0 linear, 1 accelerating, 2 decelerating
                int fraction;
                // Accelerating and decelerating use ratios of triangular numbers. With duration 4
                // and step 1, accelerating covers 1/10 of the distance and decelerating 4/10,
                // against 16384 (1/4) for linear.
                if (easing == 0) fraction = 65536 / duration * elapsed;
                else if (easing == 1) fraction = (int) (((long) ((elapsed + 1) * elapsed >> 1) << 16) / ((duration + 1) * duration >> 1));
                else if (easing == 2) fraction = (int) (((long) (((duration << 1) - elapsed + 1) * elapsed >> 1) << 16) / ((duration + 1) * duration >> 1));
                else fraction = 0;
                position.xCoord = startPos.xCoord + ((endPos.xCoord - startPos.xCoord) * fraction >> 16);
                position.yCoord = startPos.yCoord + ((endPos.yCoord - startPos.yCoord) * fraction >> 16);
            }
            else { position.xCoord = endPos.xCoord; position.yCoord = endPos.yCoord; flags &= ~4; }
        }
    }
}
