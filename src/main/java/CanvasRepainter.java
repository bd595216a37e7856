/*
 * Wraps a GameCanvas so that callers can request a repaint through refresh.
 */
import javax.microedition.lcdui.game.GameCanvas;

final class CanvasRepainter {
    private GameCanvas canvas;

    public CanvasRepainter(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void refresh() {
        this.canvas.repaint();
    }
}
