/**
 * One side's choice at a meeting of tribes (BattleScene states 3 to 5): 0 give 20 food, 1 give 30
 * tools, 2 hand over a male, 3 hand over a female. The four icons stand in a row centred on the
 * position, with a pointer over the selected one. Options 2 and 3 are left out while the roster
 * has no member of that sex other than the leader, since the caller then picks one of them.
 * With choice 0 the player moves the pointer with the keys; otherwise it moves by itself. Only
 * the choice last opened or given a selection takes part, so the other one keeps its pointer.
 */
final class ChoiceSprite extends Screen {
    /**
     * Options 0 and 1 use the icons the caller's projectiles use (bitmap 2); 2 and 3 use two
     * cells of the same sheet that nothing else draws.
     */
    private static final Rect[] icons = {
        new Rect(120, 0, 20, 20), new Rect(20, 0, 20, 20),
        new Rect(60, 0, 20, 20), new Rect(120, 20, 20, 20)
    };
    private static ChoiceSprite current;
    private int choice;
    private Squad roster;
    private Sprite[] sprites;
    private Point2 position;
    private int selection;
    private boolean[] allowed;

    public ChoiceSprite(int choice) {
        this.choice = choice;
    }

    private boolean hasMember(int sex) {
        for (int i = 0; i < roster.data[9]; i++) {
            Creature unit = roster.getUnit(i);
            if (unit.data[17] == sex && unit.data[23] != 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the next allowed option in the given direction; options 0 and 1 are always allowed.
     */
    private void step(int direction) {
        do {
            selection = (selection + direction + 4) % 4;
        } while (!allowed[selection]);
    }

    private void place() {
        for (int i = 0; i < 4; i++) {
            sprites[i].setPosition(position.x - 36 + i * 24, position.y);
        }
        sprites[4].setPosition(position.x - 36 + selection * 24, position.y - 12);
    }

    private void show() {
        for (int i = 0; i < 4; i++) {
            sprites[i].setVisible(allowed[i]);
        }
        sprites[4].setVisible(true);
        place();
    }

    public final void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
        place();
    }

    public final void setRoster(Squad roster) {
        this.roster = roster;
        allowed[2] = hasMember(0);
        allowed[3] = hasMember(1);
        if (!allowed[selection]) {
            selection = 0;
        }
    }

    public final void open() {
        show();
        current = this;
        changeState(1);
    }

    public final void setSelection(int selection) {
        this.selection = selection;
        if (!allowed[selection]) {
            step(1);
        }
        show();
        current = this;
        changeState(1);
    }

    public final int getSelection() {
        return selection;
    }

    public final void confirm() {
        if (current == this) {
            current = null;
        }
        changeState(2);
    }

    public final void hide() {
        if (current == this) {
            current = null;
        }
        for (int i = 0; i < 5; i++) {
            sprites[i].setVisible(false);
        }
        changeState(0);
    }

    @Override
    public final boolean activate() {
        setPriority(5 << 8);
        roster = null;
        selection = 0;
        position = new Point2(0, 0);
        allowed = new boolean[] { true, true, false, false };
        sprites = new Sprite[5];
        GameScreen2.fillSprites(sprites);
        for (int i = 0; i < 4; i++) {
            sprites[i].setImageRegion(2, 0, icons[i]);
            sprites[i].setVisible(false);
        }
        sprites[4].setImageRegion(163, 8, new Rect(67, 0, 15, 15));
        sprites[4].setVisible(false);
        return true;
    }

    @Override
    public final void release() {
        if (current == this) {
            current = null;
        }
        GameScreen2.releaseSprites(sprites);
        sprites = null;
        position = null;
        roster = null;
    }

    @Override
    public final void tick() {
        int tick = nextTick();
        if (getState() != 1 || current != this) {
            return;
        }

        if (choice == 0) {
            if (GameScreen2.isKeyTapped(0x30000)) {
                step(-1);
            } else if (GameScreen2.isKeyTapped(0xC0000)) {
                step(1);
            }
        } else if (tick % 8 == 7) {
            step(1);
        }
        place();
    }
}
