/**
 * Gathers up to eight creatures, kept by id, into one unit that animates between points, arranges
 * its members around itself, and shows a shared health bar and capacity counter. Its state lives
 * in the inherited values array: slot 4 is the mode, 5-6 the position, 7-8 the center offset, 10
 * the member count and 11-18 the member ids, with -1 for empty. onEnter must run first, since it
 * creates the sprites and points the other methods use. onExit drops them. Changes of position,
 * mode or visibility refresh member offsets, the bar and the counter together.
 */
final class UnitGroup extends Actor
{
    private Sprite[] counter;
    private ProgressBar healthBar;
    private Point2 from;
    private Point2 to;
    private int steps;
    private int step;
    private int easing;
    private boolean finished;
    private boolean visible;

    public UnitGroup()
    {
        count = 19;
        values = new int[19];
        values[0] = 3;
    }

    public final void onEnter()
    {
        finished = true;
        visible = true;
        from = new Point2(0,0);
        to = new Point2(0,0);
        counter = new Sprite[4];
        // Slot 0 of counter holds the icon and slots 1-3 hold the digits.
        for (int i = 0; i < 4; i++) { counter[i] = MathUtil.addSprite(new Sprite()); counter[i].setFlag(1<<30); }
        healthBar = (ProgressBar)MathUtil.addSprite(new ProgressBar(0));
        healthBar.setFlag(1<<30);
        healthBar.setEnabled(false);
        values[10] = 0;
        // All eight id slots start empty (-1) with a member count of zero.
        for (int i = 0; i < 8; i++) values[11+i] = -1;
    }

    public final void onExit()
    {
        healthBar.requestRepaint();
        for (int i = 0; i < 4; i++) counter[i].requestRepaint();
        // Until onEnter runs again, calls that touch positions or the counter would hit these
        // nulled fields.
        counter = null; from = null; to = null;
    }

    public final void update()
    {
        if (!finished)
        {
            if (++step < steps)
            {
                // The eased fraction is read as 1/256ths, and the shift applies after the
                // addition. Going from 10 to 20 with fraction 128 gives (2560 + 1280) >> 8 = 15.
                int fraction = MathUtil.ease(steps, step, easing);
                setPosition(
                    (from.xCoord << 8) + (to.xCoord - from.xCoord) * fraction >> 8,
                    (from.yCoord << 8) + (to.yCoord - from.yCoord) * fraction >> 8);
            }
            else
            {
                setPosition(to.xCoord, to.yCoord);
                finished = true;
            }
        }
    }

    public final void setPosition(int x, int y)
    {
        values[5] = x; values[6] = y;
        // Members are offset by the group's position so their own positions stay relative to it.
        for (int i = 0; i < values[10]; i++) getItem(i).setOffset(x, y);
        updateHealthBar();
        updateCounter();
    }

    public final Point2 getPosition() { return new Point2(values[5], values[6]); }
    public final Point2 getCenter() { return new Point2(values[7] + values[5], values[8] + values[6]); }

    public final void animateTo(int x, int y, int speed, int easingType)
    {
        // Starts from the current position; update then steps toward the target over speed calls.
        from.xCoord = values[5]; from.yCoord = values[6];
        to.xCoord = x; to.yCoord = y;
        steps = speed;
        step = 0;
        easing = easingType;
        finished = false;
    }

    public final void finishAnimation()
    {
        // Jumps straight to the target, ending any running animation.
        setPosition(to.xCoord, to.yCoord);
        finished = true;
    }

    public final void setMode(int mode)
    {
        values[4] = mode;
        for (int i = 0; i < values[10]; i++) getItem(i).setHighlight(mode);
        updateHealthBar();
        updateCounter();
    }

    public final boolean addItem(Creature c)
    {
        int cnt;
        // A group holds at most eight members; a full group rejects the creature and returns
        // false.
        if ((cnt = values[10]) < 8)
        {
            // Stores the creature's id from its slot 1, not the object; getItem looks it up again
            // on every use.
            values[11 + cnt] = c.values[1];
            values[10] = cnt + 1;
            layoutItems();
            return true;
        }
        return false;
    }

    public final void removeDead()
    {
        int dead = 0;
        for (int i = 0; i < values[10]; i++)
        {
            Creature c = (Creature)GameScreen.findNode(values[11 + i]);
            // Zero in slot 14, the health that sumHealth adds up, marks a dead member.
            if (c.values[14] == 0) { values[11 + i] = -1; dead++; }
        }
        if (dead > 0)
        {
            // compact the remaining ids to the front of the list
            for (int i = 0; i < values[10] - 1; i++)
                if (values[11 + i] == -1)
                    for (int j = i + 1; j < values[10]; j++)
                        if (values[11 + j] != -1) { values[11 + i] = values[11 + j]; values[11 + j] = -1; break; }
            // For example, ids [5, -1, 7] become [5, 7, -1] above, and the count drops from 3 to
            // 2.
            values[10] -= dead;
        }
        // Layout runs even when no member died.
        layoutItems();
    }

    public final Creature getItem(int i)
    {
        return (Creature)GameScreen.findNode(values[11 + i]);
    }

    public final int sumHealth()
    {
        int t = 0;
        for (int i = 0; i < values[10]; i++) t += getItem(i).values[14];
        return t;
    }

    private void layoutItems()
    {
        int n;
        // An empty group has nothing to place.
        if ((n = values[10]) <= 0) return;
        Point sz = getItem(0).getSize();
        Point2 off = new Point2(values[7], values[8]);
        Point2 pos = getPosition();
        for (int i = 0; i < n; i++) getItem(i).setOffset(off.xCoord + pos.xCoord, off.yCoord + pos.yCoord);
        // A single member sits at the center, and slot 9 takes the first member's level plus the
        // layout's reach, which is 0 here.
        if (n == 1) { getItem(0).setPosition(0, 0); values[9] = getItem(0).getLevel(); return; }
        if (n == 2)
        {
            // Two members sit half a width to either side, and the first is raised 8 pixels.
            getItem(0).setPosition(sz.xCoord / 2, -8);
            getItem(1).setPosition(-sz.xCoord / 2, 0);
            values[9] = getItem(0).getLevel() + sz.xCoord / 2;
            return;
        }
        // three or more items are spread evenly on an ellipse
        int radius = sz.xCoord * 160 >> 8, height = sz.yCoord * 160 >> 8;
        // The ellipse radii are 160/256 of the member width and height.
        for (int i = 0; i < n; i++)
        {
            // 92160 >> 8 is 360, so angles are in degrees: four members get 0, 90, 180 and 270,
            // and three get 0, 120 and 240.
            int angle = 92160 / n * i >> 8;
            // The shift reads cos and sin as 1/256ths.
            getItem(i).setPosition((MathUtil.cos(angle) * radius) >> 8, (MathUtil.sin(angle) * height) >> 8);
        }
        values[9] = getItem(0).getLevel() + radius;
    }

    public final void enableAll()
    {
        visible = true;
        for (int i = 0; i < values[10]; i++) getItem(i).show();
        updateHealthBar();
        updateCounter();
    }

    public final void disableAll()
    {
        visible = false;
        for (int i = 0; i < values[10]; i++) getItem(i).hide();
        updateHealthBar();
        updateCounter();
    }

    private void updateHealthBar()
    {
        Point2 center = getCenter();
        // The bar sits 4 pixels below the center and runs from the summed maximum (slot 13) to the
        // summed current health.
        healthBar.setPositionXY(center.xCoord, center.yCoord + 4);
        int max = 0;
        for (int i = 0; i < values[10]; i++) max += getItem(i).values[13];
        healthBar.setMax(max);
        healthBar.anchorPoint(sumHealth());
        healthBar.setSpeed(20480);
        // Like the counter, the bar shows only in mode 0 while the group is visible.
        healthBar.setEnabled(values[4] == 0 ? visible : false);
    }

    private void updateCounter()
    {
        int total = 0;
        for (int i = 0; i < values[10]; i++) total += getItem(i).getCapacity();
        int power = 0, size = 0, value = total;
        // The digit count comes from the total: 1 below 10, 2 below 100, otherwise 3.
        if (value >= 100) { size = 3; power = 100; }
        else if (value >= 10) { size = 2; power = 10; }
        else { size = 1; power = 1; }
        Point2 center = getCenter();
        // All digit sprites are hidden first, so digits left over from a longer earlier total
        // disappear.
        for (int i = 0; i < 3; i++) counter[1 + i].setEnabled(false);
        for (int i = 0; i < size; i++)
        {
            // Digits are taken from the highest place down, so a total of 42 gives 4 and then 2.
            int digit = value / power; value -= digit * power;
            // Each digit is an 8 by 10 cell in strip 147, at x = digit * 8.
            counter[1 + i].playRegion(147, 1, new Region(digit << 3, 0, 8, 10));
            // Digits are centered on the group, 8 pixels apart and shifted right by 5. With two
            // digits, the first lands at center - 8 + 5.
            counter[1 + i].setPositionXY(center.xCoord - (size << 3) / 2 + (i << 3) + 5, center.yCoord + 8);
            counter[1 + i].setSpeed(20480);
            counter[1 + i].setEnabled(values[4] == 0 ? visible : false);
            power /= 10;
        }
        // The icon is 11 pixels wide and placed 11 pixels left of the first digit, so it ends
        // where that digit begins.
        counter[0].playRegion(147, 1, new Region(88, 0, 11, 10));
        counter[0].setPositionXY(center.xCoord - (size << 3) / 2 - 6, center.yCoord + 8);
        counter[0].setSpeed(20480);
        counter[0].setEnabled(values[4] == 0 ? visible : false);
    }
}
