// 0:IDLE 1:SHOWING
final class SlotPicker extends GameState {
    /**
     * The squad being browsed; attachSquad must set it before update or stop run, because advance
     * and stop dereference it.
     */
    private Squad roster;
    private Pet selected;
    private Sprite[] sprites;
    private Point2 pos;
    /**
     * Position of the highlighted unit within the list chosen by source; it wraps at both ends.
     */
    private int index;
    private boolean changed;
    /**
     * Selects the list: 0 is all units, counted by counts[9]; 1 and 2 are units of role 0 and role
     * 1.
     */
    private int source;
    private int animTick;
    private int tick;
    /**
     * 0 means no step, 1 next, 2 previous; selectNext and selectPrevious set it for a single
     * advance.
     */
    private int direction;

    public final boolean onEnter() {
        setPending(1280);
        roster = null;
        selected = null;
        changed = false;
        index = 0;
        animTick = 0;
        source = 0;
        direction = 0;
        pos = new Point2(0, 0);
        sprites = new Sprite[3];
        // register must fill the array, because all three entries are used right after; onExit
        // unregisters them.
        MathUtil.register(sprites);
        sprites[0].playRegion(163, 0, new Region(13, 0, 12, 15));
        sprites[0].setVisible(false);
        sprites[1].playRegion(163, 0, new Region(25, 0, 12, 15));
        sprites[1].setVisible(false);
        sprites[2].playRegion(163, 0, new Region(67, 0, 15, 15));
        sprites[2].setVisible(false);
        return true;
    }

    public final void onExit() {
        MathUtil.unregister(sprites);
        sprites = null;
        pos = null;
    }

    public final void update() {
        tick = getTimer();
        if (getState() == 1)
            advance();
    }

    public final void attachSquad(Squad squad) {
        attachSquad(squad, 0);
    }

    public final void attachSquad(Squad squad, int source) {
        roster = squad;
        this.source = source;
        direction = 0;
        setState(1);
    }

    public final void selectNext() {
        direction = 1;
        setTimer(0);
        advance();
    }

    public final void selectPrevious() {
        direction = 2;
        setTimer(0);
        advance();
    }

    public final void confirm() {
        stop(true);
    }

    /**
     * Hides the three markers and returns to state 0; with resetScale, the current unit goes from
     * the 512 highlight scale back to 256.
     */
    public final void stop(boolean resetScale) {
        changed = false;
        sprites[0].setVisible(false);
        sprites[1].setVisible(false);
        sprites[2].setVisible(false);
        if (resetScale) {
            (source == 0 ? roster.getUnit(index) : roster.findUnitByRole(source - 1, index)).setScale(256, 256);
        }
        setState(0);
    }

    public final Pet getSelected() {
        return selected;
    }

    public final boolean hasChanged() {
        return changed;
    }

    private void advance() {
        changed = false;
        // A tick of 0 forces the highlight and marker anchor to be recomputed even without a key
        // press.
        if (tick == 0) {
            changed = true;
        }
        int count = 0;
        switch (source) {
        case 0:
            count = roster.counts[9];
            break;
        case 1:
            count = roster.countByRole(0);
            break;
        case 2:
            count = roster.countByRole(1);
            break;
        default:
            break;
        }
        int prevIndex = index;
        // Key masks are checked alongside direction, and the previous step wins over the next step
        // when both apply.
        if (MathUtil.wasPressed(196608) || direction == 2) {
            index = index - 1;
            changed = true;
        } else if (MathUtil.wasPressed(786432) || direction == 1) {
            index = index + 1;
            changed = true;
        }
        if (changed) {
            // Wrap example: with count 4, stepping back from 0 gives 3 and stepping forward from 3
            // gives 0.
            if (index < 0)
                index = count - 1;
            if (index >= count)
                index = 0;
            Pet pet = null;
            switch (source) {
            case 0:
                pet = roster.getUnit(prevIndex);
                break;
            case 1:
                pet = roster.findUnitByRole(0, prevIndex);
                break;
            case 2:
                pet = roster.findUnitByRole(1, prevIndex);
                break;
            default:
                break;
            }
            // The old unit may be missing, so it is checked; the new unit is used unchecked, so
            // the list needs at least one unit.
            if (pet != null)
                pet.setScale(256, 256);
            switch (source) {
            case 0:
                pet = roster.getUnit(index);
                break;
            case 1:
                pet = roster.findUnitByRole(0, index);
                break;
            case 2:
                pet = roster.findUnitByRole(1, index);
                break;
            default:
                break;
            }
            pet.setScale(512, 512);
            Point2 unitPos = pet.getPosition();
            Point2 unitOffset = pet.getOffset();
            // The markers are anchored at the unit's position plus its offset.
            pos.x = unitPos.x + unitOffset.x;
            pos.y = unitPos.y + unitOffset.y;
            selected = pet;
            animTick = 0;
        }
        if (direction == 0) {
            // animTick % 6 cycles the sine angle through 0, 18, 36, 54, 72 and 90; shifting left 3
            // and then right 8 scales the sine to a pixel bounce.
            int bounce = MathUtil.sin(18 * (animTick % 6)) << 3;
            bounce >>= 8;
            // This resolves to x - 16 - bounce and x + 16 + bounce for the side markers, and (x -
            // 1, y - 54 + bounce) for the top one, so the side markers spread apart as bounce
            // grows.
            sprites[0].setPosition(pos.x - 32 - bounce + 16, pos.y - 32);
            sprites[1].setPosition(pos.x + 32 + bounce - 16, pos.y - 32);
            sprites[2].setPosition(pos.x + 32 - 16 - 17, pos.y - 32 - 22 + bounce);
            sprites[0].setVisible(true);
            sprites[1].setVisible(true);
            sprites[2].setVisible(true);
            animTick++;
        } else
            direction = 0;
    }
}
