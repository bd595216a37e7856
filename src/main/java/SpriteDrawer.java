/*
 * Draws a rectangular region of an image, optionally transformed, at a destination point. Both
 * methods behave identically and always anchor at the top-left corner, whatever anchor value is
 * passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer
{
    public static void drawSprite(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor)
    {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSpriteAlt(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor)
    {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
