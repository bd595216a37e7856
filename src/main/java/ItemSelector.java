/**
 * Highlights one creature of a Squad, from the whole roster or from one sex, by enlarging it to 2x
 * and framing it with three pulsing cursor sprites. attachSquad sets the roster and list mode and
 * enters state 1, after which each tick runs updateSelection. updateSelection steps the index on a
 * key tap or on a move queued by selectNext or selectPrevious, wraps it, shrinks the previous
 * creature and moves the cursor. stop hides the cursor and can shrink the current creature back to
 * 1x.
 */
final class ItemSelector extends Screen {
    private Squad roster;
    private Creature selected;
    private Sprite[] sprites;
    private Point2 position;
    private int index;
    private boolean changed;
    private int mode;
    private int animTick;
    private int tick;
    private int pendingMove;

    /**
     * changed ends true when the selection moved or on tick 0; callers read it through hasChanged.
     */
    private void updateSelection() {
        changed = false;
        if (tick == 0) {
            changed = true;
        }

        int count;
        switch (mode) {
            case 0:
                count = roster.data[9];
                break;
            case 1:
                count = roster.countBySex(0);
                break;
            case 2:
                count = roster.countBySex(1);
                break;
            default:
                count = 0;
                break;
        }

        int previousIndex = index;
        // A back tap or a queued back move is checked first, so it wins over a forward tap in the
        // same update.
        if (!GameScreen2.isKeyTapped(0x30000) && pendingMove != 2) {
            if (GameScreen2.isKeyTapped(0xC0000) || pendingMove == 1) {
                index++;
                changed = true;
            }
        } else {
            index--;
            changed = true;
        }

        if (changed) {
            // Wraps around: with 3 members, -1 becomes 2 and 3 becomes 0.
            if (index < 0) {
                index = count - 1;
            }

            if (index >= count) {
                index = 0;
            }

            Creature creature = memberAt(previousIndex);

            // Shrinks the unit being left back to 1x before enlarging the new one. An index left
            // from a larger squad or another mode finds no unit, and nothing is shrunk.
            if (creature != null) {
                creature.setScale(1 << 8, 1 << 8);
            }
            creature = memberAt(index);

            // Enlarges the new unit to 2x and anchors the cursor at its position plus offset.
            creature.setScale(2 << 8, 2 << 8);
            Point2 offset = creature.getOffsetPos();
            Point2 pos = creature.getPosition();
            position.x = offset.x + pos.x;
            position.y = offset.y + pos.y;
            selected = creature;
            animTick = 0;
        }

        // A queued move skips drawing and clears pendingMove, so the next update reads keys again
        // instead of repeating the step.
        if (pendingMove == 0) {
            // Pulse of 0 to 8 px over 6 updates: animTick 5 gives sin 90, so 8.
            int offset = (GameScreen2.sinDeg((animTick % 6) * 18) << 3) >> 8;
            // The two side cursors spread apart by the pulse, and the top one moves down with it.
            sprites[0].setPosition((position.x - 32 - offset) + 16, position.y - 32);
            sprites[1].setPosition((position.x + 32 + offset) - 16, position.y - 32);
            sprites[2].setPosition((position.x + 32 - 16) - 17, (position.y - 32 - 22) + offset);
            sprites[0].setVisible(true);
            sprites[1].setVisible(true);
            sprites[2].setVisible(true);
            animTick++;
        } else {
            pendingMove = 0;
        }
    }

    /** The member at index i of the list that mode shows: the whole squad (0), sex 0 (1) or sex 1 (2). */
    private Creature memberAt(int i) {
        return mode == 0 ? roster.getUnit(i) : roster.findBySex(mode - 1, i);
    }

    public final void attachSquad(Squad squad) {
        attachSquad(squad, 0);
    }

    public final void attachSquad(Squad squad, int mode) {
        roster = squad;
        this.mode = mode;
        pendingMove = 0;
        changeState(1);
    }

    /**
     * shrink returns the current unit to 1x; without it, the unit stays at 2x.
     */
    public final void stop(boolean shrink) {
        changed = false;
        sprites[0].setVisible(false);
        sprites[1].setVisible(false);
        sprites[2].setVisible(false);
        if (shrink) {
            memberAt(index).setScale(1 << 8, 1 << 8);
        }
        changeState(0);
    }

    @Override
    public final boolean activate() {
        // Resets every field, so a reused selector starts at index 0 in mode 0 with the cursor
        // hidden.
        setPriority(5 << 8);
        roster = null;
        selected = null;
        changed = false;
        index = 0;
        animTick = 0;
        mode = 0;
        pendingMove = 0;
        position = new Point2(0, 0);
        sprites = new Sprite[3];
        GameScreen2.fillSprites(sprites);
        sprites[0].setImageRegion(163, 0, new Rect(13, 0, 12, 15));
        sprites[0].setVisible(false);
        sprites[1].setImageRegion(163, 0, new Rect(12 + 13, 0, 12, 15));
        sprites[1].setVisible(false);
        sprites[2].setImageRegion(163, 0, new Rect(22 + 45, 0, 15, 15));
        sprites[2].setVisible(false);
        return true;
    }

    @Override
    public final void release() {
        GameScreen2.releaseSprites(sprites);
        sprites = null;
        position = null;
    }

    @Override
    public final void tick() {
        tick = nextTick();
        if (getState() != 1) {
            return;
        }

        updateSelection();
    }

    /**
     * Runs updateSelection at once, even outside state 1, so a roster must already be attached.
     */
    public final void selectNext() {
        pendingMove = 1;
        setTick(0);
        updateSelection();
    }

    public final void selectPrevious() {
        pendingMove = 2;
        setTick(0);
        updateSelection();
    }

    public final void resetSelection() {
        stop(true);
    }

    /**
     * Null until the first change after activate.
     */
    public final Creature getSelected() {
        return selected;
    }

    public final boolean hasChanged() {
        return changed;
    }
}
