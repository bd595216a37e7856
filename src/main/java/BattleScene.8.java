/**
 * Runs several scene flows as state machines that share static fields. updateScene takes unsettled
 * members off the field roster and shows them rank by rank with a funds change. startEncounter
 * builds a random enemy roster and picks the next scene. updateBattle plays a scripted skirmish
 * covering first strike, injuries and spoils. updateClanSelect runs leader selection. Each update
 * method checks the shared turn flag: when it is false, the method allocates its working arrays
 * and sets it; later calls step through this.stage, branching on clanselectEnd; at the end it
 * clears turn, drops its arrays and calls requestScene.
 */
final class BattleScene extends Screen {
    private static ActorRoster field;
    private static ActorRoster enemies;
    /**
     * Assigned in battle stage 3 from comboMax: 0 makes the field roster attack and the enemies
     * defend, 1 the reverse; both are null before that stage first runs.
     */
    private static ActorRoster attackingSide;
    private static ActorRoster defendingSide;
    private static GameObject camera;
    private static int frame;
    private static boolean battleEnd;
    private static int s_timer;
    /**
     * Read by every stage as its step selector: the branch for 0 does the stage's setup, and
     * values such as 1, 5, 6, 8, 15 and 40 trigger later steps; setStageCounter(0) is called on
     * every stage change.
     */
    private static int clanselectEnd;
    private static int s_timer2;
    private static int stageType;
    private static String battleMessage;
    private static int turnCount;
    /**
     * Defenders injured in the current battle, filled from index 0 up to nMemberSelected; entries
     * are compared by reference, so the same Actor is never stored twice.
     */
    private static Actor[] memberSelected;
    private static int nMemberSelected;
    private static int memberSelectedIndex;
    private static int rewardCnt;
    /**
     * Chooses the first-striking side in updateBattle: 0 means the field roster attacks and gains
     * funds in stage 5, 1 (set as the default each battle) means the enemies do and the field
     * pays.
     */
    private static int comboMax;
    private static ClanMenu cme;
    private static EventTextCanvas etc;
    private static int rewardExp;
    /**
     * 16-slot working arrays for updateScene: memUnitBegin holds every unsettled member taken off
     * the field, and memUnitUse holds the subset of the rank currently shown.
     */
    private static Actor[] memUnitBegin;
    private static Actor[] memUnitUse;
    private static Actor[] memUnitSaved;
    private static Actor memberClick;
    private static Sprite[] backsp2;
    /**
     * Per shown member, a base position and a step counter; updateFloatingMembers derives each
     * frame's position from both.
     */
    private static Point[] memSpPosEnd;
    private static int[] angleSheta;
    private static int stage;
    private static int wunit;
    private static int unitWk;
    private static int comboCount;
    private static Point[] memSaved;
    /**
     * Shared by all update methods: false means the next call initialises a flow, true means its
     * stages are running.
     */
    private static boolean turn;
    /**
     * Read as entries of four ints: an unlock condition, then three arguments passed to openEvent;
     * updateClanSelect reads entries 0 and 1.
     */
    private static int[] newOptionalMenuData;
    /**
     * Indexed by i % 3, so shown members cycle through three horizontal offsets.
     */
    private static int[] columnOffsets;
    public static int newMember;
    public static int usedExp;
    public static int killCount;
    public static int existCount;
    public static int existExp;
    public static int existType;
    public static int existLevel;
    public static int existFlag;

    /**
     * Collects every field member that is still unsettled after refreshState, removes them from
     * the field roster and walks them through ranks 1 to 4, each shown floating over a backdrop
     * with a message and a funds change. At most 16 unsettled members fit, because the working
     * arrays are fixed at 16. If none are found, the arrays are dropped and scene 7 is requested
     * on the same call, without turn ever being set.
     */
    private void updateScene() {
        if (!turn) {
            this.backsp2 = null;
            this.memUnitBegin = new Actor[16];
            this.memUnitUse = new Actor[16];
            this.memSpPosEnd = new Point[16];
            this.angleSheta = new int[16];
            this.rewardCnt = 1;
            for (int i = 0; i < 16; i++) {
                this.memSpPosEnd[i] = new Point(0, 0);
            }
            int nmax = this.field.stats[9];
            this.wunit = 0;
            for (int i = 0; i < nmax; i++) {
                Actor a = this.field.getMember(i);
                // refreshState runs before isSettled so the check sees the updated state.
                a.refreshState();
                if (!a.isSettled()) {
                    this.memUnitBegin[this.wunit++] = a;
                }
            }
            // Removal waits until the scan has finished, so getMember(i) for i below nmax is not
            // disturbed while scanning.
            if (this.wunit > 0) {
                this.field.hide();
                for (int i = 0; i < this.wunit; i++) {
                    Actor a = this.memUnitBegin[i];
                    this.field.removeMember(a);
                    a.resetPose();
                    a.setOffset(0, 0);
                }
                // Index 0 becomes a 320 by 240 backdrop that stays hidden until a rank is shown;
                // index 1 is only touched in the rank 4 branch.
                this.backsp2 = new Sprite[2];
                Platform.createSprites(this.backsp2);
                this.backsp2[0].setSize(320, 240);
                this.backsp2[0].setLayer(28672);
                this.backsp2[0].setVisible(false);
                hideScreen();
                resetView();
                this.stage = 0;
                turn = true;
                this.setStageCounter(0);
            }
            // Still false only when no unsettled member was found.
            if (!turn) {
                this.angleSheta = null;
                this.memSpPosEnd = null;
                this.memUnitUse = null;
                this.memUnitBegin = null;
                requestScene(7);
            }
        } else {
            stages:
            switch (this.stage) {
                case 0: {
                    // walk the ranks 1..4 and pick up the members that belong to the current one
                    do {
                        this.unitWk = 0;
                        for (int i = 0; i < this.wunit; i++) {
                            Actor a = this.memUnitBegin[i];
                            if (!a.hasFlag(32)) {
                                // Every unflagged member is hidden on each pass, so only the
                                // current rank's group is shown again in stage 1.
                                a.hide();
                                if (a.getRank() == this.rewardCnt) {
                                    this.memUnitUse[this.unitWk++] = a;
                                    a.setRole(0);
                                    a.setFlag(32);
                                    a.setPose(3);
                                    a.setCondition(0);
                                    a.setMorale(0);
                                    a.setInjury(0);
                                    a.setOffset(0, 0);
                                }
                            }
                        }
                        if (this.unitWk > 0) {
                            // per-rank counter, kept within 0..9999
                            int count = this.field.getRankCount(this.rewardCnt) + this.unitWk;
                            if (this.rewardCnt > 0) {
                                if (count < 0) {
                                    count = 0;
                                }
                                if (count > 9999) {
                                    count = 9999;
                                }
                                // Ranks 1 to 4 are stored in stats[66] to stats[69]; e.g.
                                // getRankCount of 9998 plus 3 members gives 10001, stored as 9999.
                                this.field.stats[66 + (this.rewardCnt - 1)] = count;
                            }
                            this.stage = 1;
                            this.setStageCounter(0);
                            // Leaves both the do-while and the switch with rewardCnt still naming
                            // the rank found, which stages 1 and 2 read.
                            break stages;
                        }
                    } while (++this.rewardCnt < 5);
                    this.stage = 3;
                    this.setStageCounter(0);
                    break;
                }
                case 1: {
                    // Setup for the current rank: ranks 1 to 3 get a black backdrop, and rank 4
                    // gets a white one plus thirteen type 12 effects with ids 0 to 12 on layer
                    // 28671, numbered one below the backdrop's 28672.
                    if (clanselectEnd == 0) {
                        switch (this.rewardCnt) {
                            case 1: 
                            case 2: 
                            case 3: {
                                this.backsp2[0].setColor(0);
                                this.backsp2[0].setLayer(28672);
                                this.backsp2[0].setVisible(true);
                                break;
                            }
                            case 4: {
                                this.backsp2[0].setColor(0xFFFFFF);
                                this.backsp2[0].setLayer(28672);
                                this.backsp2[0].setVisible(true);
                                this.backsp2[1].setVisible(false);
                                spawnEffectRaw(12, 2, 178, 32, 28671, 0);
                                spawnEffectRaw(12, 2, 204, 104, 28671, 1);
                                spawnEffectRaw(12, 2, 126, 160, 28671, 2);
                                spawnEffectRaw(12, 2, 96, 210, 28671, 3);
                                spawnEffectRaw(12, 1, 244, 32, 28671, 4);
                                spawnEffectRaw(12, 1, 146, 64, 28671, 5);
                                spawnEffectRaw(12, 1, 88, 134, 28671, 6);
                                spawnEffectRaw(12, 1, 182, 200, 28671, 7);
                                spawnEffectRaw(12, 0, 82, 64, 28671, 8);
                                spawnEffectRaw(12, 0, 124, 104, 28671, 9);
                                spawnEffectRaw(12, 0, 216, 186, 28671, 10);
                                spawnEffectRaw(12, 0, 250, 162, 28671, 11);
                                spawnEffectRaw(12, 0, 270, 92, 28671, 12);
                                break;
                            }
                            default:
                                break;
                        }
                        for (int i = 0; i < this.unitWk; i++) {
                            Actor a = this.memUnitUse[i];
                            a.show();
                            // Start x is 160 plus the column offset. Start y is 200 plus 40 per
                            // member plus random % 10, so member 2 starts near y 280 and drifts up
                            // from there.
                            this.memSpPosEnd[i].x = 120 + this.columnOffsets[i % 3] + 40;
                            this.memSpPosEnd[i].y = 200 + i * 40 + Platform.random() % 10;
                            this.angleSheta[i] = Platform.random() % 10;
                        }
                        GameState.fade.setMode(0);
                    } else if (clanselectEnd == 8 || Platform.isKeyPressed(0x100000)) {
                        this.stage = 2;
                        this.setStageCounter(0);
                    }
                    // Runs on every call of stages 1 and 2, including the setup call, so positions
                    // update from the first frame.
                    updateFloatingMembers();
                    break;
                }
                case 2: {
                    if (clanselectEnd == 0) {
                        // Builds the name line in GameState.texts[2]: one name, two names joined
                        // by a full-width space, or the first name plus a suffix for three or
                        // more.
                        if (this.unitWk == 1) {
                            GameState.texts[2] = new StringBuffer(String.valueOf(this.memUnitUse[0].getName(true))).append("▽").toString();
                        } else if (this.unitWk == 2) {
                            GameState.texts[2] = new StringBuffer(String.valueOf(this.memUnitUse[0].getName(true))).append("　").append(this.memUnitUse[1].getName(true)).append("▽").toString();
                        } else if (this.unitWk >= 3) {
                            GameState.texts[2] = new StringBuffer(String.valueOf(this.memUnitUse[0].getName(true))).append("等人▽").toString();
                        }
                        this.appendText(GameState.texts[2]);
                        // Text id is 277 + rewardCnt, so ranks 1 to 4 use ids 278 to 281.
                        this.appendText(Platform.getText(277 + this.rewardCnt));
                        this.flushText();
                    }
                    if (GameState.message.isWaiting() && Platform.isKeyPressed(0x100000)) {
                        this.clearText();
                    }
                    if (GameState.message.isClosed()) {
                        // Per-member funds change indexed by rank; index 0 is never read because
                        // rewardCnt is at least 1 here. E.g. rank 2 with 3 members calls
                        // changeFunds(-150), and rank 4 with 2 members calls changeFunds(10).
                        int nExp = new int[]{0, -200, -50, -100, 5}[this.rewardCnt];
                        GameState.changeFunds(nExp * this.unitWk);
                        // rewardCnt steps past this rank before returning to stage 0, so the next
                        // scan starts at the following rank.
                        this.rewardCnt++;
                        // Removes type 12 effects, such as the thirteen spawned for rank 4.
                        this.finishEffectsByType(12);
                        GameState.fade.setColor(0);
                        GameState.fade.setMode(1);
                        for (int i = 0; i < this.unitWk; i++) {
                            this.memUnitUse[i].hide();
                        }
                        this.stage = 0;
                        this.setStageCounter(0);
                    }
                    updateFloatingMembers();
                    break;
                }
                case 3: {
                    // Every collected member is disposed, including any whose rank was never 1 to
                    // 4 and so was never shown; all of them were already removed from the field
                    // roster.
                    for (int i = 0; i < this.wunit; i++) {
                        this.memUnitBegin[i].dispose();
                    }
                    GameState.fade.setColor(0);
                    GameState.fade.setMode(1);
                    turn = false;
                    break;
                }
                default:
                    break;
            }
            if (!turn) {
                // backsp2 is released only on this path; the early exit in the init branch never
                // created it.
                Platform.releaseSprites(backsp2);
                this.backsp2 = null;
                this.angleSheta = null;
                this.memSpPosEnd = null;
                this.memUnitUse = null;
                this.memUnitBegin = null;
                requestScene(7);
            }
        }
    }

    /**
     * Places each shown member at its base x plus a sine sway and 2 pixels above its base y per
     * counter step, then increments that member's counter. Platform.sin receives 10 times the
     * counter mod 360, so counter 9 gives sin(90), and the product with 20 is shifted right by 8,
     * i.e. divided by 256. unitWk, memUnitUse, memSpPosEnd and angleSheta must already be filled,
     * as stage 1's setup does.
     */
    private static void updateFloatingMembers() {
        for (int i = 0; i < unitWk; i++) {
            Actor a = memUnitUse[i];
            a.setPosition(memSpPosEnd[i].x + (20 * Platform.sin(10 * angleSheta[i] % 360) >> 8), memSpPosEnd[i].y - 2 * angleSheta[i]);
            int[] nArray = angleSheta;
            int n = i;
            nArray[n] = nArray[n] + 1;
        }
    }

    /**
     * Builds a random enemy roster for the field's area, increments stats[78], and requests scene
     * 21 or 20. If the area's value or the field member count is not positive, it requests scene 7
     * and creates nothing.
     */
    private void startEncounter() {
        if (this.field.getArea().getValue() <= 0 || this.field.stats[9] <= 0) {
            requestScene(7);
        } else {
            GameState.fade.setColor(0);
            GameState.fade.setMode(1);
            this.enemies = (ActorRoster) this.addObject(new ActorRoster());
            // cleanupEncounter later sets the value of the enemies' area to 0.
            this.enemies.setArea(this.field.getArea());
            this.enemies.addMoney(30 + Platform.random() % 70);
            this.enemies.setSupply(30 + Platform.random() % 100);
            // 4 + random % 12 followers; with a non-negative random that is 4 to 15, within the 16
            // slots the battle arrays hold.
            int nFollower = 4 + Platform.random() % 12;
            int i = 0;
            while (i < nFollower) {
                Actor follower = (Actor) this.addObject(new Actor());
                // Member 0 gets 15 + random % 15 as its second setup argument and role 1; the
                // others use random % 33 and alternate the third argument with i % 2.
                if (i == 0) {
                    follower.setup(Platform.random() % 4, 15 + Platform.random() % 15, Platform.random() % 2, null);
                    follower.setRole(1);
                } else {
                    follower.setup(Platform.random() % 4, Platform.random() % 33, i % 2, null);
                }
                // setStat is called with stats[18] + 2 only when stats[18] is above 27.
                if (follower.stats[18] > 27) {
                    follower.setStat(follower.stats[18] + 2);
                }
                follower.setPose(3);
                follower.setAttack(3 + Platform.random() % 29);
                // Types 0 and 2 keep the defense and agility that setup gave them; every other
                // type rerolls both to 3 + random % 29.
                switch (follower.getType()) {
                    case 0: 
                    case 2: {
                        break;
                    }
                    default: {
                        follower.setDefense(3 + Platform.random() % 29);
                        follower.setAgility(3 + Platform.random() % 29);
                    }
                }
                this.enemies.addMember(follower);
                ++i;
            }
            this.enemies.arrange(1, true);
            this.enemies.setFormation(1, 0);
            this.enemies.hide();
            // Clamped to 0..9999 after the increment.
            this.field.stats[78] = this.field.stats[78] + 1;
            if (this.field.stats[78] < 0) {
                this.field.stats[78] = 0;
            }
            if (this.field.stats[78] > 9999) {
                this.field.stats[78] = 9999;
            }
            int ret = 0;
            // Only with event 13 can scene 21 be chosen. The bound falls in steps as the rival's
            // stats[36] rises, and the check passes when random % 100 is at least the bound. E.g.
            // stats[36] of 45 gives a bound of 50, about even odds. With no rival, special is 0
            // and the bound is 95. At 100 or more the bound stays 100, and the check fails while
            // random is non-negative.
            if (this.field.hasEvent(13)) {
                int special = 0;
                int bound = 100;
                if (this.field.getRival() != null) {
                    special = this.field.getRival().stats[36];
                }
                if (special < 10) {
                    bound = 95;
                } else if (special < 20) {
                    bound = 80;
                } else if (special < 30) {
                    bound = 70;
                } else if (special < 40) {
                    bound = 60;
                } else if (special < 50) {
                    bound = 50;
                } else if (special < 60) {
                    bound = 40;
                } else if (special < 70) {
                    bound = 30;
                } else if (special < 80) {
                    bound = 20;
                } else if (special < 90) {
                    bound = 10;
                } else if (special < 100) {
                    bound = 5;
                }
                if (Platform.random() % 100 >= bound) {
                    // Requires two of four field conditions: money of 20 or more, stats[41] of 30
                    // or more, at least two of type 0, and at least two of type 1. Two of four
                    // enemy conditions must also hold; the last two enemy checks pair an enemy
                    // type count with the field's count of the other type.
                    int judge = 0;
                    if (this.field.getMoney() >= 20) {
                        ++judge;
                    }
                    if (this.field.stats[41] >= 30) {
                        ++judge;
                    }
                    if (this.field.countType(0) >= 2) {
                        ++judge;
                    }
                    if (this.field.countType(1) >= 2) {
                        ++judge;
                    }
                    if (judge >= 2) {
                        int judgeb = 0;
                        if (this.enemies.getMoney() >= 20) {
                            ++judgeb;
                        }
                        if (this.enemies.stats[41] >= 30) {
                            ++judgeb;
                        }
                        if (this.enemies.countType(0) >= 2 && this.field.countType(1) >= 2) {
                            ++judgeb;
                        }
                        if (this.enemies.countType(1) >= 2 && this.field.countType(0) >= 2) {
                            ++judgeb;
                        }
                        if (judgeb >= 2) {
                            ret = 1;
                        }
                    }
                }
            }
            // ret stays 0 unless every gate passed, so scene 20 is chosen in all other cases.
            requestScene(ret != 0 ? 21 : 20);
        }
    }

    /**
     * When clanselectEnd is 0, zeroes the enemies' area value and disposes every enemy and then
     * the roster itself; a later call requests scene 7. nOpp is read once before the loop, so
     * disposing members does not move its bound.
     */
    private void cleanupEncounter() {
        if (clanselectEnd == 0) {
            this.enemies.getArea().setValue(0);
            int nOpp = this.enemies.stats[9];
            for (int i = 0; i < nOpp; i++) {
                this.enemies.getMember(i).dispose();
            }
            this.enemies.dispose();
        } else {
            requestScene(7);
        }
    }

    /**
     * Runs one skirmish between the field and enemy rosters: setup, entry animations, a
     * first-strike attack with injuries, enemy retreat, a spoils message, and then scene 19. There
     * is no stage 2; stage 1 goes straight to 3.
     */
    private void updateBattle() {
        if (!turn) {
            // 16 slots each: memberSelected holds at most three losers, and memSaved holds one
            // base position per group 0 attacker.
            this.memberSelected = new Actor[16];
            this.memSaved = new Point[16];
            for (int i = 0; i < 16; i++) {
                this.memSaved[i] = new Point(0, 0);
            }
            this.nMemberSelected = 0;
            this.applyLevelLayout(this.field.getArea(), 0);
            showScreen();
            resetView();
            turn = true;
            this.stage = 0;
            this.setStageCounter(0);
        } else {
            switch (this.stage) {
                case 0: {
                    this.field.setMode(1);
                    int nmax = this.field.stats[9];
                    for (int i = 0; i < nmax; i++) {
                        this.field.getMember(i).enterBattle();
                    }
                    // comboMax starts at 1, meaning the enemies strike. The field can take the
                    // initiative only with at least one combatant and stats[41] at least equal to
                    // the enemy count. The chance is 10 percent, plus 50 for higher power and 40
                    // for higher speed; e.g. higher power alone gives 60, and both give 100.
                    this.comboMax = 1;
                    int attackCnt = 0;
                    for (int i = 0; i < nmax; i++) {
                        if (!this.field.getMember(i).isCombatant()) continue;
                        ++attackCnt;
                    }
                    if (attackCnt > 0 && this.field.stats[41] >= this.enemies.stats[9]) {
                        int attack = 10;
                        if (this.field.getPower() > this.enemies.getPower()) {
                            attack += 50;
                        }
                        if (this.field.getSpeed() > this.enemies.getSpeed()) {
                            attack += 40;
                        }
                        if (Platform.random() % 100 < attack) {
                            this.comboMax = 0;
                        }
                    }
                    // Opened here and closed with CharIndex.end when the spoils message closes in
                    // stage 5.
                    CharIndex.begin(1);
                    this.stage = 1;
                    this.setStageCounter(0);
                    break;
                }
                case 1: {
                    if (clanselectEnd == 0) {
                        playerIdle(this.field);
                        playerIdle(this.enemies);
                        GameState.fade.setMode(0);
                    } else if (clanselectEnd == 1) {
                        // At step 1 the field roster is placed at 320, 372 and each member moves
                        // to its base position offset along angle 225, scaled by 320 and 240 then
                        // shifted by 8. At step 5 the enemies do the same from -80, -80 along
                        // angle 45.
                        this.field.setPosition(320, 372);
                        this.field.show();
                        int nmax = this.field.stats[9];
                        for (int i = 0; i < nmax; i++) {
                            Actor tg = this.field.getMember(i);
                            Point p = tg.getBasePosition();
                            tg.moveTo(p.x + (Platform.cos(225) * 320 >> 8), p.y + (Platform.sin(225) * 240 >> 8), 12 + Platform.random() % 4, 2, false);
                        }
                    } else if (clanselectEnd == 5) {
                        this.enemies.setPosition(-80, -80);
                        this.enemies.show();
                        int nmax = this.enemies.stats[9];
                        for (int i = 0; i < nmax; i++) {
                            Actor tg = this.enemies.getMember(i);
                            Point p = tg.getBasePosition();
                            tg.moveTo(p.x + (Platform.cos(45) * 320 >> 8), p.y + (Platform.sin(45) * 240 >> 8), 12 + Platform.random() % 4, 2, false);
                        }
                    } else if (clanselectEnd == 6) {
                        this.appendText(Platform.getText(308));
                        this.flushText();
                    }
                    // From step 7 on, key 0x100000 clears a waiting message; once it is closed the
                    // flow jumps to stage 3.
                    if (clanselectEnd > 6) {
                        if (GameState.message.isWaiting() && Platform.isKeyPressed(0x100000)) {
                            this.clearText();
                        }
                        if (GameState.message.isClosed()) {
                            this.stage = 3;
                            this.setStageCounter(0);
                        }
                    }
                    break;
                }
                case 3: {
                    if (clanselectEnd == 0) {
                        // Pose 0 for combatants on both sides, then the sides are assigned from
                        // comboMax.
                        resetPartyStatus(this.field);
                        resetPartyStatus(this.enemies);
                        switch (this.comboMax) {
                            case 0: {
                                this.attackingSide = this.field;
                                this.defendingSide = this.enemies;
                                break;
                            }
                            case 1: {
                                this.attackingSide = this.enemies;
                                this.defendingSide = this.field;
                                break;
                            }
                            default:
                                break;
                        }
                        // Each group 0 attacker runs at a random defender. Subtracting the
                        // attacking roster's origin from the target's center turns it into that
                        // roster's own coordinates for moveTo. memSaved[j] keeps the base position
                        // that step 15 returns it to, so group 0 may hold at most 16. The
                        // defending side needs at least one member, since the modulus divides by
                        // nDefender.
                        int nAttacker = this.attackingSide.countGroup(0);
                        int nDefender = this.defendingSide.stats[9];
                        for (int j = 0; j < nAttacker; j++) {
                            Actor attacker = this.attackingSide.getGroupMember(0, j);
                            Actor tg = this.defendingSide.getMember(Platform.random() % nDefender);
                            Point p = tg.getCenter();
                            Point q = this.attackingSide.getOrigin();
                            attacker.moveTo(p.x - q.x, p.y - q.y, 10, 1, false);
                            this.memSaved[j].set(attacker.getBasePosition());
                        }
                        break;
                    }
                    if (clanselectEnd == 6) {
                        // Step 6 spawns a type 3 effect at every defender's center.
                        int nmax = this.defendingSide.stats[9];
                        for (int i = 0; i < nmax; i++) {
                            Actor tg = this.defendingSide.getMember(i);
                            Point q = tg.getCenter();
                            this.spawnEffectSimple(3, 2, q.x, q.y, 0);
                        }
                        break;
                    }
                    if (clanselectEnd == 15) {
                        // Step 15 first sends attackers back to their saved bases, then injures
                        // distinct defenders among the first three. A repeated pick skips through
                        // continue, which still tests the loop condition, so picking goes on until
                        // looseCount different members are stored, e.g. both defenders when there
                        // are 2. Each loser takes 1 + random % 3.
                        int nAttacker = this.attackingSide.countGroup(0);
                        for (int j = 0; j < nAttacker; j++) {
                            Actor attacker = this.attackingSide.getGroupMember(0, j);
                            attacker.moveTo(this.memSaved[j].x, this.memSaved[j].y, 12 + Platform.random() % 4, 2, false);
                        }
                        int nDefender = this.defendingSide.stats[9];
                        int looseCount = nDefender > 3 ? 3 : nDefender;
                        // pick distinct losers among the first defenders
                        do {
                            int selected = Platform.random() % looseCount;
                            Actor tg = this.defendingSide.getMember(selected);
                            boolean find = false;
                            for (int j = 0; j < this.nMemberSelected; j++) {
                                if (this.memberSelected[j] != tg) continue;
                                find = true;
                                break;
                            }
                            if (find) continue;
                            this.memberSelected[this.nMemberSelected++] = tg;
                            tg.injure(1 + Platform.random() % 3);
                        } while (this.nMemberSelected < looseCount);
                        GameState.fade.setColor(0xFF0000);
                        GameState.fade.setMode(2);
                        break;
                    }
                    // The stage waits for step 40 before moving on to the retreat.
                    if (clanselectEnd != 40) break;
                    this.stage = 4;
                    this.setStageCounter(0);
                    break;
                }
                case 4: {
                    // The enemies retreat here whichever side struck, moving with 1 as the fourth
                    // argument where the entries used 2; step 15 moves on to spoils.
                    if (clanselectEnd == 0) {
                        int nmax = this.enemies.stats[9];
                        for (int i = 0; i < nmax; i++) {
                            Actor tg = this.enemies.getMember(i);
                            Point p = tg.getBasePosition();
                            tg.moveTo(p.x + (Platform.cos(225) * 320 >> 8), p.y + (Platform.sin(225) * 240 >> 8), 12 + Platform.random() % 4, 1, false);
                        }
                        break;
                    }
                    if (clanselectEnd != 15) break;
                    this.stage = 5;
                    this.setStageCounter(0);
                    break;
                }
                case 5: {
                    int money;
                    // Both outcomes compute ec as three per member of the counted side, capped by
                    // the paying side's money, and er as half of ec, capped by field stats[41].
                    // E.g. a field win with 5 members against enemy money of 12 gives ec 12 rather
                    // than 15, and er 6 or less. Nonzero amounts are applied and reported; zero
                    // amounts are left out of the message.
                    if (clanselectEnd == 0) {
                        switch (this.comboMax) {
                            case 0: {
                                int nmax = this.field.stats[9];
                                money = this.enemies.getMoney();
                                int resource = this.field.stats[41];
                                int ec = nmax * 3;
                                if (ec > money) {
                                    ec = money;
                                }
                                int er = ec / 2;
                                if (er > resource) {
                                    er = resource;
                                }
                                if (ec > 0) {
                                    this.field.addMoney(ec);
                                    this.appendText(Platform.getText(310));
                                    this.appendText(CharIndex.format(ec, 5, false, true));
                                    this.appendText(Platform.getText(309));
                                }
                                if (er > 0) {
                                    this.field.transferSupply(er);
                                    this.appendText(Platform.getText(312));
                                    this.appendText(CharIndex.format(er, 5, false, true));
                                    this.appendText(Platform.getText(311));
                                }
                                this.appendText(Platform.getText(313));
                                break;
                            }
                            case 1: {
                                // When the enemies struck, names the injured first: one name
                                // alone, or the first name plus text 314 for two or more, followed
                                // by text 315.
                                if (this.nMemberSelected > 0) {
                                    if (this.nMemberSelected == 1) {
                                        this.appendText(this.memberSelected[0].getName(true));
                                    }
                                    if (this.nMemberSelected >= 2) {
                                        this.appendText(this.memberSelected[0].getName(true));
                                        appendTextId(314);
                                    }
                                    appendTextId(315);
                                }
                                int nmax = this.enemies.stats[9];
                                // Here ec is capped by the field's own money and removed with
                                // spendMoney.
                                money = this.field.getMoney();
                                int resource = this.field.stats[41];
                                int ec = nmax * 3;
                                if (ec > money) {
                                    ec = money;
                                }
                                int er = ec / 2;
                                if (er > resource) {
                                    er = resource;
                                }
                                if (ec > 0) {
                                    this.field.spendMoney(ec);
                                    this.appendText(Platform.getText(316));
                                    this.appendText(CharIndex.format(ec, 5, false, true));
                                    this.appendText(Platform.getText(309));
                                }
                                if (er > 0) {
                                    this.field.transferSupply(er);
                                    this.appendText(Platform.getText(312));
                                    this.appendText(CharIndex.format(er, 5, false, true));
                                    this.appendText(Platform.getText(311));
                                }
                                this.appendText(Platform.getText(317));
                                break;
                            }
                            default:
                                break;
                        }
                        this.flushText();
                        Platform.setCommand(0, null);
                    }
                    if (GameState.message.isWaiting() && Platform.isKeyPressed(0x100000)) {
                        this.clearText();
                    }
                    // Closing the message also ends the CharIndex session opened in stage 0.
                    if (GameState.message.isClosed()) {
                        CharIndex.end();
                        this.stage = 6;
                        this.setStageCounter(0);
                    }
                    break;
                }
                case 6: {
                    // Members leave battle before the fade; memberSelected and memSaved are
                    // dropped when turn is cleared, and scene 19 is requested.
                    int nmax = this.field.stats[9];
                    for (int i = 0; i < nmax; i++) {
                        this.field.getMember(i).leaveBattle();
                    }
                    GameState.fade.setColor(0);
                    GameState.fade.setMode(1);
                    turn = false;
                    break;
                }
                default:
                    break;
            }
            if (!turn) {
                this.hideScreen();
                this.memberSelected = null;
                this.memSaved = null;
                requestScene(19);
            }
        }
    }

    /**
     * Only combatants get pose 0; other members keep their pose.
     */
    private static void resetPartyStatus(ActorRoster party) {
        int nMax = party.stats[9];
        for (int i = 0; i < nMax; i++) {
            Actor tg = party.getMember(i);
            if (tg.isCombatant()) {
                tg.setPose(0);
            }
        }
    }

    /**
     * Sets pose 3 on every member, combatant or not.
     */
    private static void playerIdle(ActorRoster party) {
        int nMax = party.stats[9];
        for (int i = 0; i < nMax; i++) {
            Actor tg = party.getMember(i);
            tg.setPose(3);
        }
    }

    /**
     * Leader selection flow: attaches a ClanMenu, lays out members, may show one optional event
     * message, asks the player to pick a leader, then sets the title, options and formation and
     * requests scene 1.
     */
    private void updateClanSelect() {
        if (!turn) {
            recordEventGroupB(3);
            this.cme = (ClanMenu) Platform.attach(new ClanMenu(), this);
            turn = true;
            this.stage = 0;
            this.setStageCounter(0);
        } else {
            switch (this.stage) {
                case 0: {
                    if (clanselectEnd == 0) {
                        this.field.placeMembers(120, 210, 4, 2);
                        this.field.setMode(0);
                        // Member 0 is the leader until the menu reports a change in stage 2.
                        GameState.leader = this.field.getMember(0);
                        break;
                    }
                    if (clanselectEnd == 4) {
                        this.stage = 1;
                        this.setStageCounter(0);
                    }
                    break;
                }
                case 1: {
                    if (clanselectEnd == 0) {
                        // open the first optional message whose condition is met
                        int i = 0;
                        while (i < 2) {
                            if (!this.checkUnlockCondition(this.newOptionalMenuData[i << 2])) {
                                i++;
                                continue;
                            }
                            recordEventGroupB(3);
                            GameState.message.openEvent(1, 0, this.newOptionalMenuData[(i << 2) + 1], this.newOptionalMenuData[(i << 2) + 2], this.newOptionalMenuData[(i << 2) + 3]);
                            Platform.setCommand(0, null);
                            Platform.setCommand(1, null);
                            break;
                        }
                        if (GameState.message.isClosed()) {
                            this.stage = 2;
                            this.setStageCounter(0);
                        }
                    }
                    // Only a skippable message can be closed early with key 0x100000.
                    if (GameState.message.isWaiting() && GameState.message.isSkippable() && Platform.isKeyPressed(0x100000)) {
                        GameState.message.close(1);
                    }
                    if (GameState.message.isClosed()) {
                        this.stage = 2;
                        this.setStageCounter(0);
                    }
                    break;
                }
                case 2: {
                    if (clanselectEnd == 0) {
                        this.cme.setRoster(this.field);
                        GameState.message.openPrompt(2, 2, "请选择族长");
                        Platform.setCommand(0, null);
                        Platform.setCommand(1, null);
                    }
                    // The leader follows the menu selection live, and the status display refreshes
                    // on each change.
                    if (this.cme.isChanged()) {
                        GameState.leader = this.cme.getSelected();
                        GameState.status.refresh();
                    }
                    if (GameState.message.isWaiting() && Platform.isKeyPressed(0x100000)) {
                        // Confirming lays members out again, gives the leader role 1, calls
                        // setStat(30) when stats[19] is below 30, then closes the menu and the
                        // prompt.
                        this.field.placeMembers(120, 194, 4, 1);
                        GameState.leader.setRole(1);
                        if (GameState.leader.stats[19] < 30) {
                            GameState.leader.setStat(30);
                        }
                        this.cme.close();
                        this.resetRecord();
                        GameState.message.close(2);
                    }
                    if (GameState.message.isClosed()) {
                        this.stage = 3;
                        this.setStageCounter(0);
                    }
                    break;
                }
                case 3: {
                    // The title is a fixed prefix followed by the leader's name.
                    GameState.setTitle(new StringBuffer("族长・").append(GameState.leader.getName(true)).toString());
                    this.field.enableOption(2);
                    this.field.enableOption(1);
                    this.field.setFormation(1, 6);
                    turn = false;
                    break;
                }
                default:
                    break;
            }
            if (!turn) {
                // The menu is released only when the flow ends, because stages 0 to 2 still use
                // it.
                this.cme.release(0);
                this.cme = null;
                recordEventGroupA(5);
                this.requestScene(1);
            }
        }
    }
}
