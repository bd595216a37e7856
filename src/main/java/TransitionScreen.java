/*
 * Fills a 240 by 320 rectangle in the sprite's color at Mover.offset while state is 1 or 2.
 * begin(mode) sets the state, restarts the frame count and shows the sprite; state 1 lasts until
 * the next begin, while state 2 ends itself in update.
 */
import javax.microedition.lcdui.Graphics;

final class TransitionScreen extends Sprite
{
    private int state;
    private int frames;

    public TransitionScreen()
    {
        state = 0;
        frames = 0;
    }

    // paint
    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 0:
            break;

        case 1:
        {
            g.setColor(color);
            g.fillRect(Mover.offset.x, Mover.offset.y, 240, 320);
            break;
        }

        case 2:
        {
            g.setColor(color);
            g.fillRect(Mover.offset.x, Mover.offset.y, 240, 320);
            break;
        }
       }
    }

    // State 2 hides itself once it has been shown for one frame.
    public final void update()
    {
        if(state == 2 && frames == 1)
        {
            state = 0;
            setVisible(false);
        }
        // After begin(2), the first update moves frames to 1 and the second hides.
        frames++;
    }

    public final void begin(int mode)
    {
        state = mode;
        frames = 0;
        setVisible(true);
    }

    public final boolean isActive()
    {
        return state != 0;
    }
}
