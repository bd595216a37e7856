/*
 * Draws a horizontal bar filled in proportion to value out of maxValue. Style 0 is a 30 by 3 bar
 * centred on the position, and style 1 is a 32 by 5 bar starting at it; any other style draws
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

final class ProgressBar extends Sprite
{
    private int style;
    private int value;
    private int maxValue;

    public ProgressBar(int s)
    {
        style = s;
        value = 0;
        maxValue = 100;
    }

    @Override
    public final void paint(Graphics g)
    {
        Point2 viewPos = GameScreen2.getViewOffset();
        Point2 cam = GameScreen2.getCamera();

        int camX = 0;
        int camY = 0;

        // With bit 0x40000000 set, the camera offset is added on top of the view offset.
        if ((flags & 0x40000000) != 0) {
            camX = cam.x;
            camY = cam.y;
        }

        int barWidth = 0;

        switch (style) {
            case 0:
                if (value < maxValue) {
                    // 7168 is 28 << 8, so this is 28 * value / maxValue with the division done
                    // first; value 50 of 100 gives 71 * 50 >> 8 = 13. Values at or over maxValue
                    // fill all 28 pixels.
                    barWidth = 7168 / maxValue * value >> 8;
                } else {
                    barWidth = 28;
                }

                g.setColor(0);
                g.fillRect(viewPos.x + camX + position.x - 15,
                           viewPos.y + camY + position.y, 30, 3);
                g.setColor(4194304);
                g.fillRect(viewPos.x + camX + position.x - 15 + 1,
                           viewPos.y + camY + position.y + 1, 28, 1);
                g.setColor(16711680);
                g.fillRect(camX + viewPos.x + position.x - 15 + 1,
                           viewPos.y + camY + position.y + 1, barWidth, 1);
                break;

            case 1:
                if (value < maxValue) {
                    // 7680 is 30 << 8; value 50 of 100 gives 76 * 50 >> 8 = 14 of 30 pixels.
                    barWidth = 7680 / maxValue * value >> 8;
                } else {
                    barWidth = 30;
                }

                g.setColor(0);
                g.fillRect(viewPos.x + camX + position.x,
                           viewPos.y + camY + position.y, 32, 5);
                g.setColor(1973790);
                g.fillRect(viewPos.x + camX + position.x + 1,
                           viewPos.y + camY + position.y + 1, 30, 3);
                g.setColor(13393245);
                g.fillRect(camX + viewPos.x + position.x + 1,
                           viewPos.y + camY + position.y + 1, barWidth, 3);
                break;
        }
    }

    public final void setValue(int v)
    {
        value = v;
    }

    public final void setMaxValue(int mv)
    {
        maxValue = mv;
    }
}
