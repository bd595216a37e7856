/*
 * Covers the 240 by 320 screen at offset with the sprite's color while the state is 1 or 2, after
 * begin starts it. State 1 stays until begin is called again; state 2 clears itself and hides the
 * sprite.
 */
import javax.microedition.lcdui.Graphics;

final class Transition extends Sprite {
   private int state;
   private int timer;

   Transition() {
      this.state = 0;
   }

   @Override
   public final void update() {
      // begin(2) resets timer to 0; the first update only raises it to 1, and the second update
      // ends the state.
      if(this.state == 2 && this.timer == 1) {
         this.state = 0;
         this.setVisible(false);
      }

      ++this.timer;
   }

   @Override
   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 1:
         graphics.setColor(this.color);
         graphics.fillRect(offset.x, offset.y, 240, 320);
         return;
      case 2:
         graphics.setColor(this.color);
         graphics.fillRect(offset.x, offset.y, 240, 320);
         return;
      default:
      }
   }

   public final void begin(int mode) {
      this.state = mode;
      this.timer = 0;
      this.setVisible(true);
   }

   public final boolean isActive() {
      boolean active;
      if(this.state != 0) {
         active = true;
      } else {
         active = false;
      }

      return active;
   }
}
