/*
 * Wraps a game canvas so callers can request a repaint without holding the canvas.
 */
import javax.microedition.lcdui.game.GameCanvas;

final class Repainter
{
    private GameCanvas canvas;

    public Repainter(GameCanvas canvas) { this.canvas = canvas; }

    public final void refresh() { canvas.repaint(); }
}
