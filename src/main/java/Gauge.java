/**
 * A gauge entity that keeps its state in 17 data slots: position in 5 and 6, center offset in 7
 * and 8, radius in 9, display switch in 10, type in 11, frame in 12, maximum in 13, value in 14
 * and reward in 15. onStart creates six sprites and a progress bar, rolls the maximum and reward
 * from the type's parameters, and starts the body animation. moveTo places everything from
 * position plus offset, glideTo starts an eased move that onTick advances, and the value and
 * visibility setters redraw the bar and digits.
 */
final class Gauge extends Entity {
   private int easeMode;
   private boolean finished;
   private Sprite[] segments;
   private ProgressBar healthBar;
   private boolean visible;
   private Point2 startPoint;
   private Point2 endPoint;
   private int durationFrames;
   private int elapsedFrames;
   /**
    * Three body frames per type, indexed by 3 * type + frame; type 2 with frame 1 reads index 7,
    * value 142.
    */
   private static int[] frameIndices = new int[]{135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 153, 154, 155, 156, 157, 158, 150, 151, 152};
   /**
    * Eight columns per type: +0/+8 and +16/+24 are base and spread for slots 15 and 13, +32 is the
    * radius, +40 the effect variant.
    */
   private static int[] paramTable = new int[]{100, 56, 10, 6, 1, 8, 2, 72, 8, 10, 2, 2, 0, 4, 1, 12, 800, 300, 160, 30, 6, 50, 12, 500, 48, 36, 24, 4, 2, 8, 4, 48, 60, 50, 40, 30, 30, 30, 30, 70, 2, 2, 1, 1, 0, 0, 0, 2, 19, 15, 27, 20, 20, -1, -1, 28};
   /**
    * One point per type 0..7; getPreset returns it wrapped in a new Point.
    */
   private static final Point[] presets = new Point[]{new Point(90, 90), new Point(70, 70), new Point(60, 60), new Point(50, 50), new Point(50, 50), new Point(55, 55), new Point(50, 50), new Point(100, 100)};

   public Gauge(int type) {
      super.dataLength = 17;
      super.data = new int[super.dataLength];
      this.startPoint = new Point2(0, 0);
      this.endPoint = new Point2(0, 0);
      super.data[0] = 4;
      // The type indexes frameIndices, presets and paramTable, so it stays in 0..7.
      super.data[11] = type;
   }

   /**
    * The bar shows only while data[10] is nonzero and the gauge is not hidden.
    */
   private void updateHealthBar() {
      Point2 center = this.getCenter();
      this.healthBar.setPosition(center.x, center.y + 4);
      this.healthBar.setMaxValue(super.data[13]);
      this.healthBar.setValue(super.data[14]);
      this.healthBar.setDepth(20480);
      boolean shown;
      if(super.data[10] != 0) {
         shown = this.visible;
      } else {
         shown = false;
      }

      this.healthBar.setVisible(shown);
   }

   // Segments 2..5 show the current value digit by digit, segment 1 the label in front of it.
   private void updateSegments() {
      // The divisor is the place value of the leading digit: 345 gives divisor 100 and three
      // digits.
      int divisor = 100;
      int value = super.data[14];
      int digitCount;
      if(value >= 1000) {
         divisor = 1000;
         digitCount = 4;
      } else if(value >= 100) {
         digitCount = 3;
      } else if(value >= 10) {
         digitCount = 2;
         divisor = 10;
      } else {
         divisor = 1;
         digitCount = 1;
      }

      Point2 center = this.getCenter();

      for(int i = 0; i < 4; ++i) {
         // All four digit slots are hidden first so a shorter number leaves no stale digit.
         this.segments[i + 2].setVisible(false);
      }

      for(int i = 0; i < digitCount; ++i) {
         int digit = value / divisor;
         value -= digit * divisor;
         // Digits are 8-pixel-wide cells in image 147, so digit d is cut from x = d * 8.
         this.segments[i + 2].setImageRegion(147, 1, new Rect(digit << 3, 0, 8, 10));
         // The number is centered: with three digits they start at center.x - 7, center.x + 1 and
         // center.x + 9.
         this.segments[i + 2].setPosition(center.x - (digitCount << 3) / 2 + (i << 3) + 5, center.y + 8);
         this.segments[i + 2].setDepth(20480);
         boolean digitShown;
         if(super.data[10] != 0) {
            digitShown = this.visible;
         } else {
            digitShown = false;
         }

         this.segments[i + 2].setVisible(digitShown);
         divisor /= 10;
      }

      this.segments[1].setImageRegion(147, 1, new Rect(99, 0, 11, 10));
      // The 11-pixel label ends where the first digit begins: for three digits it starts at
      // center.x - 18 and ends at center.x - 7.
      this.segments[1].setPosition(center.x - (digitCount << 3) / 2 - 6, center.y + 8);
      this.segments[1].setDepth(20480);
      boolean labelShown;
      if(super.data[10] != 0) {
         labelShown = this.visible;
      } else {
         labelShown = false;
      }

      this.segments[1].setVisible(labelShown);
   }

   @Override
   public final void onStart() {
      // finished starts true, so onTick moves nothing until glideTo sets up a glide.
      this.finished = true;
      this.visible = true;
      this.segments = new Sprite[6];

      int type;
      for(type = 0; type < this.segments.length; ++type) {
         this.segments[type] = GameScreen2.addObject(new Sprite());
         this.segments[type].setFlag(1073741824);
      }

      this.healthBar = (ProgressBar)GameScreen2.addObject(new ProgressBar(0));
      this.healthBar.setFlag(1073741824);
      this.healthBar.setVisible(false);
      type = super.data[11];
      // Reward is base minus spread plus a random offset in 0..2*spread, for a non-negative random
      // number; type 0 gives 92..108.
      super.data[15] = paramTable[type] - paramTable[type + 8] + GameScreen2.nextRandom() % (1 + 2 * paramTable[type + 8]);
      // The maximum uses the same scheme on columns 16 and 24; type 0 gives 752..848, and the
      // value starts full.
      super.data[13] = paramTable[type + 16] - paramTable[type + 24] + GameScreen2.nextRandom() % (1 + 2 * paramTable[type + 24]);
      super.data[14] = super.data[13];
      super.data[9] = paramTable[type + 32];
      this.selectFrame(0);
   }

   public final void selectFrame(int frame) {
      super.data[12] = frame;
      this.segments[0].startSequence(frameIndices[3 * super.data[11] + super.data[12]], GameScreen2.nextRandom() % 3);
   }

   /**
    * Only valid after onStart, since the bar and segments are created there; setCenterOffset,
    * setValue, show and hide call this or the same updates.
    */
   public final void moveTo(int x, int y) {
      super.data[5] = x;
      super.data[6] = y;
      int offsetX = super.data[7];
      int offsetY = super.data[8];
      this.segments[0].setPosition(offsetX + x, offsetY + y);
      // Depth falls by 10 for each pixel of the body's y: y 100 gives 23576.
      this.segments[0].setDepth(24576 - (offsetY + y) * 10);
      this.updateHealthBar();
      this.updateSegments();
   }

   public final void glideTo(int x, int y, int frames, int mode) {
      // Zero frames moves at once without touching finished, so a glide already running continues
      // on the next tick.
      if(frames == 0) {
         this.moveTo(x, y);
      } else {
         // The glide starts from the current position slots, so a new glideTo during a glide
         // continues from where the gauge is.
         this.startPoint.x = super.data[5];
         this.startPoint.y = super.data[6];
         this.endPoint.x = x;
         this.endPoint.y = y;
         this.durationFrames = frames;
         this.elapsedFrames = 0;
         this.easeMode = mode;
         this.finished = false;
      }
   }

   public final void setDisplayMode(int mode) {
      super.data[10] = mode;
      this.updateHealthBar();
      this.updateSegments();
   }

   public final void setCenterOffset(int x, int y) {
      super.data[7] = x;
      super.data[8] = y;
      this.moveTo(super.data[5], super.data[6]);
   }

   @Override
   public final void onTick() {
      if(!this.finished) {
         ++this.elapsedFrames;
         if(this.elapsedFrames < this.durationFrames) {
            int ease = GameScreen2.easeValue(this.durationFrames, this.elapsedFrames, this.easeMode);
            // The ease value acts as a fraction over 256: from x 0 to 100, ease 128 gives (0 + 128
            // * 100) >> 8 = 50.
            this.moveTo(((this.startPoint.x << 8) + ease * (this.endPoint.x - this.startPoint.x)) >> 8, ((this.startPoint.y << 8) + ease * (this.endPoint.y - this.startPoint.y)) >> 8);
         } else {
            // The last frame lands exactly on the end point, free of any rounding left by the
            // shift.
            this.moveTo(this.endPoint.x, this.endPoint.y);
            this.finished = true;
         }
      }

   }

   @Override
   public final void onRelease() {
      this.healthBar.release();

      for(int i = 0; i < this.segments.length; ++i) {
         this.segments[i].release();
      }

      // After this, show, hide and setDepth fail; the healthBar field is kept.
      this.segments = null;
   }

   /**
    * Sets the same depth on all six segments; the bar keeps its own.
    */
   public final void setDepth(int depth) {
      for(int i = 0; i < this.segments.length; ++i) {
         this.segments[i].setDepth(depth);
      }

   }

   public final void setValue(int value) {
      int max = super.data[13];
      // Clamped to 0..max: with max 80, setValue(95) stores 80 and setValue(-5) stores 0.
      if(value < 0) {
         value = 0;
      }

      if(value > max) {
         value = max;
      }

      super.data[14] = value;
      this.updateHealthBar();
      this.updateSegments();
   }

   public final void addValue(int delta) {
      // addValue goes through the same clamp, so a large negative delta bottoms out at 0.
      this.setValue(super.data[14] + delta);
   }

   public final Point2 getPosition() {
      return new Point2(super.data[5], super.data[6]);
   }

   public final Point2 getCenterOffset() {
      return new Point2(super.data[7], super.data[8]);
   }

   public final Point2 getCenter() {
      return new Point2(super.data[7] + super.data[5], super.data[8] + super.data[6]);
   }

   public final int getType() {
      return super.data[11];
   }

   public final void show() {
      this.visible = true;

      // Segment 0 stays shown; the updates below reapply the display switch to the bar, digits
      // and label.
      for(int i = 0; i < this.segments.length; ++i) {
         this.segments[i].setVisible(true);
      }

      this.updateHealthBar();
      this.updateSegments();
   }

   public final void hide() {
      this.visible = false;

      for(int i = 0; i < this.segments.length; ++i) {
         this.segments[i].setVisible(false);
      }

      this.updateHealthBar();
      this.updateSegments();
   }

   public final int getSequenceId() {
      return this.segments[0].getSequenceId();
   }

   public final int getReward() {
      return super.data[15];
   }

   public final Point getPreset() {
      return new Point(presets[super.data[11]]);
   }

   public final int getRadius() {
      return super.data[9];
   }

   public final int getEffectVariant() {
      // For type 3 this reads paramTable[43], which is 1.
      return paramTable[super.data[11] + 40];
   }

   // Draw depth of the body sprite, as moveTo sets it.
   public final int getDepth() {
      return this.segments[0].getDepth();
   }
}
