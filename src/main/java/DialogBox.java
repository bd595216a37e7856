/**
 * The job panel beside the clan list (BattleScene state 4, sub-state 3). index is the member's
 * job, data[24]: up and down step it to the previous or next job the member can take, and two
 * pointers bounce at the member's sides meanwhile. Left and right leave the job as it is and ask
 * the caller, through pollAction, for the previous (2) or next (1) member, as in the clan list.
 */
final class DialogBox extends Screen {
    private Creature actor;
    private Sprite[] sprites;
    private Point2 position;
    private int index;
    private int action;
    private int animTick;

    /**
     * group is 1 on map cells of kind 5 to 7 and 0 elsewhere. It picks the caller's hint texts;
     * the jobs the member can take are Creature.canPerform's, which already looks at the cell.
     */
    public final void open(Creature actor, int group) {
        this.actor = actor;
        index = actor.data[24];
        action = 0;
        animTick = 0;
        position.copyFrom(actor.getAbsolutePos());
        changeState(1);
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Returns the member step asked for since the last call, 0 for none, and clears it.
     */
    public final int pollAction() {
        int result = action;
        action = 0;
        return result;
    }

    public final void close() {
        action = 0;
        sprites[0].setVisible(false);
        sprites[1].setVisible(false);
        changeState(0);
    }

    /**
     * Five jobs, 0 to 4. Job 3 is always allowed, so the search always ends on a job.
     */
    private void stepJob(int direction) {
        for (int i = 1; i <= 5; i++) {
            int job = (index + direction * i + 5) % 5;
            if (actor.canPerform(job)) {
                index = job;
                actor.setPhase(job);
                actor.savePhase();
                return;
            }
        }
    }

    @Override
    public final boolean activate() {
        setPriority(5 << 8);
        actor = null;
        index = 0;
        action = 0;
        animTick = 0;
        position = new Point2(0, 0);
        sprites = new Sprite[2];
        GameScreen2.fillSprites(sprites);
        sprites[0].setImageRegion(163, 0, new Rect(13, 0, 12, 15));
        sprites[0].setVisible(false);
        sprites[1].setImageRegion(163, 0, new Rect(12 + 13, 0, 12, 15));
        sprites[1].setVisible(false);
        return true;
    }

    @Override
    public final void release() {
        GameScreen2.releaseSprites(sprites);
        sprites = null;
        position = null;
        actor = null;
    }

    @Override
    public final void tick() {
        nextTick();
        if (getState() != 1) {
            return;
        }

        if (GameScreen2.isKeyTapped(0x20000)) {
            stepJob(-1);
        } else if (GameScreen2.isKeyTapped(0x80000)) {
            stepJob(1);
        }

        if (GameScreen2.isKeyTapped(0x10000)) {
            action = 2;
        } else if (GameScreen2.isKeyTapped(0x40000)) {
            action = 1;
        }

        // The pointers bounce 0 to 8 pixels on a 6-update cycle, as the clan list's do.
        int offset = (GameScreen2.sinDeg((animTick % 6) * 18) << 3) >> 8;
        sprites[0].setPosition((position.x - 32 - offset) + 16, position.y - 32);
        sprites[1].setPosition((position.x + 32 + offset) - 16, position.y - 32);
        sprites[0].setVisible(true);
        sprites[1].setVisible(true);
        animTick++;
    }
}
