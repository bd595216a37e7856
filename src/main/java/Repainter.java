import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

final class Repainter
{
    private GameCanvas c;

    public Repainter(GameCanvas g) { c = g; }

    public final void repaint2() { ((Canvas)c).repaint(); }
}
