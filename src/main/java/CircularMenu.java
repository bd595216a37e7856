// Ring-shaped menu that holds up to 8 Gauge entries and shows a shared
// bar plus a 3-digit counter.
final class CircularMenu extends Entity {
    // Indices into data[]
    private static final int D_MODE        = 4;   // bar and counter are shown only while 0
    private static final int D_ORIGIN_X    = 5;
    private static final int D_ORIGIN_Y    = 6;
    private static final int D_OFFSET_X    = 7;
    private static final int D_OFFSET_Y    = 8;
    private static final int D_RADIUS      = 9;
    private static final int D_COUNT       = 10;
    private static final int D_ID_BASE     = 11;  // ids at data[11..18]

    private ProgressBar healthBar;
    private Sprite[] counter;            // counter: [0] leading glyph, [1..3] digits
    private Point2 startPoint;
    private Point2 endPoint;
    private int duration;
    private int elapsed;
    private int easing;
    private boolean finished;
    private boolean visible;            // hides bar + counter while false

    public CircularMenu() {
        // Nineteen ints: fields up to index 10 plus the eight id slots at 11..18.
        super.dataLength = 19;
        super.data = new int[19];
        super.data[0] = 3;
    }

    // Lays out children relative to the current origin.
    private void arrangeItems() {
        // With no items nothing is laid out and data[9] keeps its old value; item 0's preset sizes
        // every item.
        if (super.data[D_COUNT] > 0) {
            Point size = getItem(0).getPreset();
            Point2 offset = new Point2(super.data[D_OFFSET_X], super.data[D_OFFSET_Y]);
            Point2 origin = getOrigin();

            for (int i = 0; i < super.data[D_COUNT]; i++) {
                getItem(i).setCenterOffset(offset.x + origin.x, offset.y + origin.y);
            }

            int radius;
            if (super.data[D_COUNT] == 1) {
                getItem(0).moveTo(0, 0);
                radius = 0;
            } else if (super.data[D_COUNT] == 2) {
                // Two items sit half a width to either side, item 0 raised by 8, and the radius is
                // that half width.
                getItem(0).moveTo(size.x / 2, -8);
                getItem(1).moveTo(-size.x / 2, 0);
                radius = size.x / 2;
            } else {
                // Ring radius and height are 160/256 of item 0's preset, so a 32x24 preset gives
                // 20 and 15.
                radius = (size.x * 160) >> 8;
                int height = (size.y * 160) >> 8;
                for (int i = 0; i < super.data[D_COUNT]; i++) {
                    // 92160 is 360 << 8, so items are spaced 360/count degrees apart: with 3
                    // items, i = 1 gives 30720 >> 8 = 120.
                    int angle = (92160 / super.data[D_COUNT] * i) >> 8;
                    getItem(i).moveTo(
                        (GameScreen2.cosDeg(angle) * radius) >> 8,
                        (GameScreen2.sinDeg(angle) * height) >> 8
                    );
                }
            }
            // With a single item the radius part is 0, leaving only item 0's bonus.
            super.data[D_RADIUS] = getItem(0).getRadius() + radius;
        }
    }

    // Repositions the bar and refreshes its MaxValue and Value.
    private void updateHealthBar() {
        Point2 center = getCenter();
        // The bar sits 4 pixels below the center.
        this.healthBar.setPosition(center.x, center.y + 4);

        int max = 0;
        // The bar max is the summed data[13] of the items, and its value is the summed data[14]
        // from sumHealth.
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            max += getItem(i).data[13];
        }
        this.healthBar.setMaxValue(max);
        this.healthBar.setValue(sumHealth());
        this.healthBar.setDepth(20480);
        // Shown only while the mode is 0 and enableAll is in effect.
        this.healthBar.setVisible(super.data[D_MODE] == 0 && this.visible);
    }

    // Updates the 3-digit counter below the bar.
    private void updateCounter() {
        int total = 0;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            total += getItem(i).getReward();
        }

        int power;
        int digits;
        // Digit count follows the summed total: 0..9 gives 1, 10..99 gives 2, 100 and up gives 3,
        // and 0 shows a single 0.
        if (total >= 100) {
            power = 100;
            digits = 3;
        } else if (total >= 10) {
            power = 10;
            digits = 2;
        } else {
            power = 1;
            digits = 1;
        }

        // Hide all digit sprites before the used ones are set up again.
        for (int i = 0; i < 3; i++) {
            counter[i + 1].setVisible(false);
        }

        Point2 center = getCenter();
        int value = total;
        for (int i = 0; i < digits; i++) {
            // Most significant digit first: for 42, power 10 gives 4 with remainder 2, then power
            // 1 gives 2.
            int digit = value / power;
            value -= digit * power;
            // Digit glyphs are 8x10 cells in image 147, placed at x = digit * 8.
            counter[i + 1].setImageRegion(147, 1, new Rect(digit * 8, 0, 8, 10));
            // Digits are centred on center.x, 8 pixels apart; two digits start at center.x - 3.
            counter[i + 1].setPosition(center.x - (digits * 8) / 2 + i * 8 + 5,
                                       center.y + 8);
            counter[i + 1].setDepth(20480);
            counter[i + 1].setVisible(super.data[D_MODE] == 0 && this.visible);
            power /= 10;
        }

        counter[0].setImageRegion(147, 1, new Rect(88, 0, 11, 10));
        // The leading glyph sits left of the digits; with two digits it starts at center.x - 14.
        counter[0].setPosition(center.x - (digits * 8) / 2 - 6, center.y + 8);
        counter[0].setDepth(20480);
        counter[0].setVisible(super.data[D_MODE] == 0 && this.visible);
    }

    @Override
    public final void onStart() {
        this.visible = true;
        // finished starts true so onTick does nothing until startMove, which writes into these
        // points rather than creating new ones.
        this.finished = true;
        this.startPoint = new Point2(0, 0);
        this.endPoint = new Point2(0, 0);

        this.counter = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            this.counter[i] = GameScreen2.addObject(new Sprite());
            this.counter[i].setFlag(1073741824);
        }

        this.healthBar = (ProgressBar) GameScreen2.addObject(new ProgressBar(0));
        this.healthBar.setFlag(1073741824);
        this.healthBar.setVisible(false);

        super.data[D_COUNT] = 0;
        for (int i = 0; i < 8; i++) {
            // -1 marks an empty slot, and removeEmpty compacts around it.
            super.data[D_ID_BASE + i] = -1;
        }
    }

    // Stores the mode and passes it on to every item.
    public final void setMode(int mode) {
        // Any nonzero mode hides the bar and counter.
        super.data[D_MODE] = mode;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            getItem(i).setDisplayMode(mode);
        }
        updateHealthBar();
        updateCounter();
    }

    public final void setOrigin(int x, int y) {
        super.data[D_ORIGIN_X] = x;
        super.data[D_ORIGIN_Y] = y;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            // Items get the raw origin here, while arrangeItems adds the offset first.
            getItem(i).setCenterOffset(x, y);
        }
        updateHealthBar();
        updateCounter();
    }

    // The move takes time ticks.
    public final void startMove(int destX, int destY, int time, int easing) {
        // The move starts from the current origin, so a call during a move continues from where
        // the menu is.
        this.startPoint.x = super.data[D_ORIGIN_X];
        this.startPoint.y = super.data[D_ORIGIN_Y];
        this.endPoint.x = destX;
        this.endPoint.y = destY;
        this.duration = time;
        this.elapsed = 0;
        this.easing = easing;
        this.finished = false;
    }

    // Registers one of the 8 slots; returns false if full.
    public final boolean addItem(Gauge gauge) {
        if (super.data[D_COUNT] >= 8) {
            return false;
        }
        // Only the gauge's data[1] id is stored, and getItem looks it up on every call. The same
        // gauge added twice fills two slots.
        super.data[D_ID_BASE + super.data[D_COUNT]] = gauge.data[1];
        super.data[D_COUNT]++;
        arrangeItems();
        return true;
    }

    public final Gauge getItem(int index) {
        // index is not checked against data[10]; every caller here passes an index below the
        // count.
        return (Gauge) BattleScene.findObjectById(super.data[D_ID_BASE + index]);
    }

    @Override
    public final void onTick() {
        int t;
        if (!this.finished) {
            this.elapsed++;
            if (this.elapsed < this.duration) {
                // 8.8 fixed point: start 0, end 100 and t = 128 give (0 + 12800) >> 8 = 50.
                t = GameScreen2.easeValue(this.duration, this.elapsed, this.easing);
                setOrigin(
                    ((this.startPoint.x << 8) + (this.endPoint.x - this.startPoint.x) * t) >> 8,
                    ((this.startPoint.y << 8) + (this.endPoint.y - this.startPoint.y) * t) >> 8
                );
            } else {
                // The last tick sets the exact end, so rounding in the shifts leaves no
                // remainder.
                setOrigin(this.endPoint.x, this.endPoint.y);
                this.finished = true;
            }
        }
    }

    @Override
    public final void onRelease() {
        this.healthBar.release();
        for (int i = 0; i < 4; i++) {
            this.counter[i].release();
        }
        // After release, nothing that uses counter or the points may be called.
        this.counter = null;
        this.startPoint = null;
        this.endPoint = null;
    }

    // Base position; items are placed at this point plus the offset.
    public final Point2 getOrigin() {
        return new Point2(super.data[D_ORIGIN_X], super.data[D_ORIGIN_Y]);
    }

    // Origin plus offset; the bar and counter are placed relative to it.
    public final Point2 getCenter() {
        return new Point2(
            super.data[D_OFFSET_X] + super.data[D_ORIGIN_X],
            super.data[D_OFFSET_Y] + super.data[D_ORIGIN_Y]
        );
    }

    public final void snapToEnd() {
        // Before any startMove the end point is (0,0).
        setOrigin(this.endPoint.x, this.endPoint.y);
        this.finished = true;
    }

    // Drops items whose data[14] is 0 and compacts the remaining slots.
    public final void removeEmpty() {
        int removed = 0;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            Gauge gauge = (Gauge) BattleScene.findObjectById(super.data[D_ID_BASE + i]);
            if (gauge.data[14] == 0) {
                super.data[D_ID_BASE + i] = -1;
                removed++;
            }
        }

        if (removed > 0) {
            // Each hole takes the next live id after it, keeping order: [A,-1,-1,B] becomes
            // [A,B,-1,-1] and the count drops from 4 to 2.
            for (int i = 0; i < super.data[D_COUNT] - 1; i++) {
                if (super.data[D_ID_BASE + i] == -1) {
                    for (int j = i + 1; j < super.data[D_COUNT]; j++) {
                        if (super.data[D_ID_BASE + j] != -1) {
                            super.data[D_ID_BASE + i] = super.data[D_ID_BASE + j];
                            super.data[D_ID_BASE + j] = -1;
                            break;
                        }
                    }
                }
            }
            super.data[D_COUNT] -= removed;
        }
        // Runs even when nothing was removed.
        arrangeItems();
    }

    // Sums data[14] of all items.
    public final int sumHealth() {
        int total = 0;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            total += getItem(i).data[14];
        }
        return total;
    }

    public final void enableAll() {
        this.visible = true;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            getItem(i).show();
        }
        updateHealthBar();
        updateCounter();
    }

    public final void disableAll() {
        this.visible = false;
        for (int i = 0; i < super.data[D_COUNT]; i++) {
            getItem(i).hide();
        }
        updateHealthBar();
        updateCounter();
    }
}
