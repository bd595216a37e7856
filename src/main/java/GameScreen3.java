/**
 * Runs the end-of-turn phases for the selected units. All state is static, so a new instance
 * replaces squad and cell for any earlier one. costTable has 8 rows of 6 prices, techCosts
 * has 28 base and factor pairs, and tierFactors holds the multipliers 1, 2, 3 and 5.
 */
final class GameScreen3 extends Screen {
    /** 选中寻猎结果 */
    public static int selectedTech;

    /** 部落 */
    private static Squad squad;

    /** 添加金币数 */
    private static int coinReward;
    /** 首领加成 */
    private static int chiefBonus;

    /** 本状态帧数 */
    private static int tick;

    /** 阶段顺序数组 */
    private static int[] phaseOrder = {5,7,6,9,10,8,11};

    /** 考古基础价格表，每行 6 项 */
    private static int[] costTable = {
            0, 50, 70, 90, 120, 150,
            0, 10, 15, 20, 40, 50,
            0, 20, 25, 30, 50, 0,
            0, 5, 10, 15, 30, 0,
            1, 3, 5, 10, 20, 0,
            0, 5, 10, 15, 0, 0,
            1, 3, 5, 10, 0, 0,
            0, 30, 40, 50, 0, 80
    };

    /** 科技价格与系数 */
    private static int[] techCosts = {
            1500, 2, 1000, 2, 5000, 2, 1500, 2, 1000, 2,
            1000, 2, 10000, 5, 3000, 3, 1500, 2, 10000, 5,
            1500, 2, 1500, 2, 1500, 2, 1500, 2, 1500, 2, 3000, 3,
            100, 1, 200, 1, 300, 1, 400, 1, 500, 1,
            600, 1, 700, 1, 800, 1, 900, 1, 1000, 1,
            1200, 1, 1300, 1
    };

    /** 基准位置 */
    private static Point2[] targetOffsets = {
            new Point2(0, 0), new Point2(8, -26),
            new Point2(-8, -16), new Point2(8, -6)
    };
    /** 等级倍率 */
    private static final int[] tierFactors = {1, 2, 3, 5};

    /** 当前格子 */
    private static Unit cell;
    /** 成员 */
    private static Creature[] members;
    /** 已出场成员 */
    private static Creature[] placedMembers;
    /** 目标列表 */
    private static Creature[] targets;
    /** 成员数量 */
    private static int memberCount;
    /** 已出场数量 */
    private static int placedCount;
    /** 目标数量 */
    private static int targetCount;
    /** 阶段索引 */
    private static int phaseIndex;

    /**
     * Stores the squad in the static field before reading its cell, so cell belongs to the squad
     * just passed in. The member arrays are not built here; activate builds them later.
     */
    public GameScreen3(Squad squad) {
        GameScreen3.squad = squad;
        squad.hideUnits();

        cell = GameScreen3.squad.getCell();
    }

    /**
     * 检查是否尚未出场
     * @param u 单位
     * @return 结果
     */
    private static boolean isUnplaced(Creature u) {
        // Compares identities across the first placedCount entries of placedMembers. layoutTargets
        // appends every unit it shows, and placedCount is reset only in activate. So once one
        // phase has shown a unit, each later phase of the same turn skips it. With placedCount 0
        // the loop does not run and the result is true.
        boolean result = true;
        for (int i = 0; i < placedCount; i++) {
            if (placedMembers[i] == u) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 排列并显示目标
     */
    private void layoutTargets() {
        // Sixteen slots match the sixteen-entry targets array. Each slot starts at (0, 0),
        // relative to the offset set on the unit below.
        Point2[] slots = new Point2[16];
        for (int i = 0; i < 16; i++) {
            slots[i] = new Point2(0, 0);
        }
        // One to three targets use fixed horizontal rows: one in the centre, two at -16 and 16,
        // three at 0, 32 and -32.
        if (targetCount == 1) {
            slots[0].x = 0;
            slots[0].y = 0;
        } else if (targetCount == 2) {
            slots[0].x = -16;
            slots[0].y = 0;
            slots[1].x = 16;
            slots[1].y = 0;
        } else if (targetCount == 3) {
            slots[0].x = 0;
            slots[0].y = 0;
            slots[1].x = 32;
            slots[1].y = 0;
            slots[2].x = -32;
            slots[2].y = 0;
        } else {
            // 定点数角度，围成椭圆
            for (int i = 0; i < targetCount; i++) {
                // 92160 >> 8 is 360, so the angle steps by 360 / targetCount degrees, starting at
                // -90. For four targets, 92160 / 4 = 23040, which gives angles -90, 0, 90 and 180.
                // The horizontal radius is (4 * 544 >> 8) + 36 = 44 and the vertical one is 8 + 12
                // = 20, so the ring widens as the count grows.
                int angle = (92160 / targetCount * i >> 8) - 90;
                // Multiplication binds tighter than the shift, so the cosine or sine value times
                // the radius is shifted right 8 bits as a whole.
                slots[i].x = GameScreen2.cosDeg(angle) * ((targetCount * 544 >> 8) + 36) >> 8;
                slots[i].y = GameScreen2.sinDeg(angle) * ((targetCount * 544 >> 8) + 12) >> 8;
            }
        }

        for (int i = 0; i < targetCount; i++) {
            Creature u = targets[i];
            // Each target starts 200 to the right of its slot and moves onto it, with 12 plus a
            // random remainder modulo 5 as the speed argument. State 12 later sends it 200 to the
            // left, so units enter from one side and leave by the other.
            u.setOffset(120, 144);
            u.setPosition(slots[i].x+200, slots[i].y);
            u.moveTo(slots[i].x, slots[i].y, GameScreen2.nextRandom() % 5 + 12, 2, false);
            u.show();
            // Recording the unit here is what stops later phases, including the final phase 11,
            // from showing it again.
            placedMembers[placedCount++] = u;
        }
    }

    @Override
    public final boolean activate() {
        boolean result = false;

        setPriority(1792);

        // The three arrays are rebuilt on each activation and dropped in release, so tick can only
        // run between a successful activate and release.
        members = new Creature[16];
        targets = new Creature[16];
        placedMembers = new Creature[16];

        // Counters restart every turn: phaseIndex starts at the first entry of phaseOrder, and
        // placedCount starts at 0 so no unit counts as already shown.
        phaseIndex = 0;
        placedCount = 0;
        chiefBonus = 0;
        targetCount = 0;

        // Only units the squad reports for phase 3 and that are alive are taken. Dead ones stay in
        // the squad untouched.
        int count = squad.countByPhase(3);
        if (count > 0) {
            memberCount = 0;
            for (int i = 0; i < count; i++) {
                Creature u = squad.findByPhase(3, i);
                if (u.isAlive()) {
                    members[memberCount++] = u;
                    if (u.data[23] == 1) {
                        // chiefBonus is data[36] / 8 rounded up, taken from the member whose
                        // data[23] is 1. For 20: 20 << 8 = 5120, / 8 = 640, + 255 = 895, >> 8 = 3.
                        // If several members match, the last one wins; with none it stays 0. Later
                        // phases add it to speed or defense.
                        chiefBonus = (u.data[36] << 8) / 8 + 255 >> 8;
                    }
                }
            }

            // Members leave the squad for the whole turn and are added back only in state 13. A
            // successful activation also means memberCount is above 0, so the modulo by
            // memberCount in phase 6 has a nonzero divisor.
            if (memberCount > 0) {
                for (int i = 0; i < memberCount; i++) {
                    squad.removeUnit(members[i]);
                }
                result = true;
                // Transition 1 starts only when members were found; every showing phase later
                // starts transition 0 for its own results.
                GameState.transition.begin(1);
            }
        }

        // A false result means there is nothing to run this turn, so the newly made arrays are
        // dropped at once.
        if (!result) {
            release();
        }

        return result;
    }

    @Override
    public final void release() {
        // Only the arrays are cleared. squad, cell and the counters keep their values until the
        // next activate sets them.
        placedMembers = null;
        targets = null;
        members = null;
    }

    @Override
    public final void tick() {
        // Read once per frame. Each phase picks its targets when tick is 0 and shows its result
        // when tick is 15.
        tick = nextTick();

        // A phase that finds nothing sets state 3 with no targets, so the loop runs the next
        // phase in the same frame instead of spending a frame on each empty one. It stops once a
        // phase has targets to show or the state leaves 3.
        do {
            // State 0 runs first and pairs members. State 3 then feeds the phases of phaseOrder
            // one at a time; each showing phase goes through state 12 and back to 3, and state 13
            // closes the turn.
            switch (getState()) {
                case 0: {
                    // 按 data[17] 分为两组并随机配对
                    Creature[] females = new Creature[memberCount];
                    // Both arrays are sized to memberCount so either group can hold every member.
                    // Only members where isInRange holds and both data[41] and data[39] are 0 take
                    // part. Members with either value set are the ones phase 5 shows instead.
                    Creature[] males = new Creature[memberCount];
                    int femaleCount = 0;
                    int maleCount = 0;
                    for (int i = 0; i < memberCount; i++) {
                        Creature u = members[i];
                        if (u.isInRange() && u.data[41] == 0 && u.data[39] == 0) {
                            // data[17] equal to 1 puts a member in the females group; every other
                            // value puts it in the males group.
                            if (u.data[17] == 1) {
                                females[femaleCount++] = u;
                            } else {
                                males[maleCount++] = u;
                            }
                        }
                    }
                    // With either group empty no pairing is tried, but the state still moves to 3
                    // below.
                    if (maleCount > 0 && femaleCount > 0) {
                        for (int i = 0; i < femaleCount; i++) {
                            // Nulling instead of compacting keeps femaleCount unchanged, so each
                            // slot, filled or not, keeps a 1 in femaleCount chance of being
                            // picked.
                            if (females[i].isPregnant()) {
                                females[i] = null;
                            }
                        }
                        // 已互为伙伴的不再参与
                        for (int i = 0; i < maleCount; i++) {
                            Creature u = males[i];
                            if (u != null) {
                                for (int j = 0; j < femaleCount; j++) {
                                    Creature other = females[j];
                                    // Only the first matching female is cleared, then the inner
                                    // loop stops. The male is dropped as well, so neither side of
                                    // an existing pair is offered to anyone this turn.
                                    if (other != null && other.getPartner() == u) {
                                        males[i] = null;
                                        females[j] = null;
                                        break;
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < maleCount; i++) {
                            Creature u = males[i];
                            if (u != null) {
                                // Unavailable or already-paired females are null, so a pick that
                                // lands on one gives this male no chance this turn. Several males
                                // can pick the same female.
                                Creature other = females[GameScreen2.nextRandom() % femaleCount];
                                if (other != null) {
                                    boolean pair = false;
                                    // Both free gives 80%, and only the female paired gives 30%. A
                                    // paired male that can switch gets 50% with a free female and
                                    // 10% with a paired one. A paired male that cannot switch never
                                    // pairs.
                                    if (!u.hasPartner()) {
                                        if (!other.hasPartner()) {
                                            pair = GameScreen2.nextRandom() % 100 < 80;
                                        } else {
                                            pair = GameScreen2.nextRandom() % 100 < 30;
                                        }
                                    } else if (u.isWaiting()) {
                                        if (!other.hasPartner()) {
                                            pair = GameScreen2.nextRandom() % 100 < 50;
                                        } else {
                                            pair = GameScreen2.nextRandom() % 100 < 10;
                                        }
                                    }
                                    if (pair) {
                                        // Former partners are cleared first so no unit keeps
                                        // pointing at one that has moved on. If one female is
                                        // picked twice, the later pairing undoes the earlier one.
                                        if (u.getPartner() != null) {
                                            u.getPartner().setPartner(null);
                                        }
                                        if (other.getPartner() != null) {
                                            other.getPartner().setPartner(null);
                                        }
                                        u.setPartner(other);
                                        other.setPartner(u);
                                    }
                                }
                            }
                        }
                    }
                    // Reached whether or not any pair formed. targetCount is still 0 from
                    // activate, so the loop goes straight on to state 3.
                    changeState(3);
                    break;
                }
                case 3:
                    // phaseIndex walks phaseOrder as 5, 7, 6, 9, 10, 8, 11, one phase per visit.
                    // After the seventh entry the turn moves to state 13.
                    if (phaseIndex < 7) {
                        changeState(phaseOrder[phaseIndex++]);
                        break;
                    }
                    changeState(13);
                    break;
                case 5:
                    if (tick == 0) {
                        // targetCount still holds the previous phase's count, and the do-while
                        // test and state 12 read it, so it must be cleared before this phase
                        // collects anything.
                        targetCount = 0;
                        for (int i = 0; i < memberCount; i++) {
                            Creature u = members[i];
                            // Takes every unshown member with data[41] or data[39] above 0, which
                            // are the same members state 0 left out of pairing.
                            if (isUnplaced(u) && (u.data[41] > 0 || u.data[39] > 0)) {
                                targets[targetCount++] = u;
                            }
                        }
                        if (targetCount > 0) {
                            layoutTargets();
                            // Once targets are laid out, transition 0 starts. An empty phase
                            // returns to state 3, and the loop dispatches the next phase.
                            GameState.transition.begin(0);
                        } else {
                            changeState(3);
                        }
                    } else if (tick == 15) {
                        for (int i = 0; i < targetCount; i++) {
                            Creature u = targets[i];
                            if (u.data[41] > 0) {
                                // data[41] indexes targetOffsets, so only values 1 to 3 fit. For
                                // 2, the effect appears at the unit's absolute position plus (-8,
                                // -16), at the unit's draw depth minus 2.
                                int offset = u.data[41];
                                Point2 p = u.getAbsolutePos();
                                BattleScene.spawnEffectRaw(17, 0, p.x + targetOffsets[offset].x, targetOffsets[offset].y + p.y, u.getDrawDepth() - 2, 1);
                                // Each shown unit loses one dodge when data[41] is set, and
                                // separately one guard when data[39] is above 0.
                                u.addDodge(-1);
                            }
                            if (u.data[39] > 0) {
                                u.addGuard(-1);
                            }
                        }
                        // Only the first target is named. Message 170 follows for a single target
                        // and 171 for several.
                        BattleScene.appendText(targets[0].getLabel(true));
                        if (targetCount == 1) {
                            BattleScene.appendTextById(170);
                        } else {
                            BattleScene.appendTextById(171);
                        }
                        changeState(12);
                    }
                    break;
                case 6:
                    if (tick == 0) {
                        targetCount = 0;
                        // Only one randomly drawn unit is tried per turn. Nothing happens if it is
                        // already placed, below growth stage 2 or not idle, or if the cell's terrain
                        // is 5 or 6.
                        int index = GameScreen2.nextRandom() % memberCount;
                        int terrain = cell.getTerrain();
                        Creature u = members[index];
                        if (isUnplaced(u) && u.getStage() >= 2 && u.isIdle() && terrain != 6 && terrain != 5) {
                            // fieldBonus adds the chief bonus to the unit's speed. A unit with
                            // speed 38 and chiefBonus 3 reaches 41 and lands in the middle band.
                            int baseChance = 0;
                            int fieldBonus = chiefBonus + u.getSpeed();
                            // Below 40 gives 3% and 5 coins, 40 to 79 gives 5% and 10, and 80 and
                            // up gives 15% and 20. The bands cover every value, so coinReward is
                            // always set before use.
                            if (fieldBonus <= 39) {
                                baseChance = 3 ;
                                coinReward = 5;
                            }
                            if (fieldBonus >= 40 && fieldBonus <= 79) {
                                baseChance = 5 ;
                                coinReward = 10;
                            }
                            if (fieldBonus >= 80) {
                                baseChance = 10 + 5;
                                coinReward = 20;
                            }
                            int chanceRate = baseChance;
                            // cell.data[7] adjusts the chance: 1 adds 10 points, 2 and 3 set it to
                            // 0, and any other value leaves the band chance. With fieldBonus 85
                            // and data[7] of 1, the roll must fall below 25.
                            switch (cell.data[7]) {
                                case 1:
                                    chanceRate += 10;
                                    break;
                                case 2:
                                    chanceRate = 0;
                                    break;
                                case 3:
                                    chanceRate = 0;
                                    break;
                            }
                            // At most one unit can succeed because only one is drawn; targets[0]
                            // then holds it.
                            if (GameScreen2.nextRandom() % 100 < chanceRate) {
                                targetCount = 1;
                                targets[0] = u;
                            }
                        }
                        if (targetCount > 0) {
                            BattleScene.appendText(targets[0].getLabel(true));
                            BattleScene.appendTextById(172);
                            // The amount is formatted by TextUtil.formatNumber and placed between
                            // messages 172 and 173.
                            BattleScene.appendText(TextUtil.formatNumber(coinReward, 5, false, true));
                            BattleScene.appendTextById(173);
                            // Coins are granted at tick 0, together with the text, so the reward
                            // is already booked before the effect appears at tick 15.
                            squad.addCoins(coinReward);
                            layoutTargets();
                            GameState.transition.begin(0);
                        } else {
                            changeState(3);
                        }
                    } else if (tick == 15) {
                        // The effect variant follows the band: 5 coins gives 0, 10 gives 1 and 20
                        // gives 2. coinReward is static and still holds the value from tick 0.
                        // targets[0] is read only when this phase found a unit, since otherwise it
                        // has already left for state 3.
                        int type = 0;
                        if (coinReward >= 10) type = 1 ;
                        if (coinReward >= 20) type = 2 ;
                        BattleScene.spawnEffectRaw(1, type, 120, 185, targets[0].getDrawDepth() - 100, 0);
                        // Both effects sit just behind the unit, at 100 and 101 below its draw
                        // depth, and the second carries the coin amount. State 12 finishes effect
                        // types 1 and 15 when the text is dismissed.
                        BattleScene.spawnEffectRaw(15, coinReward, 120, 169, targets[0].getDrawDepth() - 101, 4);
                        changeState(12);
                    }
                    break;
                case 7:
                    if (tick == 0) {
                        targetCount = 0;
                        // A cell.data[7] of 3 disables digging for the whole turn; the same value
                        // zeroes the phase 6 chance.
                        if (cell.data[7] != 3) {
                            for (int i = 0; i < memberCount; i++) {
                                Creature u = members[i];
                                if (isUnplaced(u) && u.getStage() >= 2 && u.isIdle()) {
                                    // Each eligible unit tries all 8 rows of costTable, drawing a
                                    // fresh column for each row. The first row whose draw passes
                                    // ends the search.
                                    for (int j = 0; j < 8; j++) {
                                        int column = GameScreen2.nextRandom() % 6;
                                        // Row j reads its remaining counts from squad.data[50 + j]
                                        // and squad.data[58 + j]. Column 4 uses the second count,
                                        // and every other column uses the first.
                                        int findsLeft = squad.data[j + 50];
                                        int rareFindsLeft = squad.data[j + 58];
                                        int defenseBonus = chiefBonus + u.getDefense();
                                        // A zero price skips the row. Column 0 is priced only in
                                        // rows 4 and 6, column 4 only in rows 0 to 4, and column 5
                                        // only in rows 0, 1 and 7.
                                        int basePrice = costTable[j*6+column];
                                        if (basePrice > 0) {
                                            boolean canDig = false;
                                            switch (column) {
                                                case 0:
                                                    if (findsLeft > 0)
                                                        canDig = true;
                                                    break;
                                                case 1:
                                                    if (findsLeft > 0)
                                                        canDig = true;
                                                    break;
                                                case 2:
                                                    if (findsLeft > 0 && squad.hasFlag(4))
                                                        canDig = true;
                                                    break;
                                                case 3:
                                                    if (findsLeft > 0 && GameState.unlockCount >= 3)
                                                        canDig = true;
                                                    break;
                                                case 4:
                                                    // Column 4 is the only one gated by defenseBonus,
                                                    // from 70 to 99, so its tier below is always 2 or 3.
                                                    if (rareFindsLeft > 0 && defenseBonus >= 70 && defenseBonus <= 99 && GameState.unlockCount >= 5 && squad.hasFlag(2))
                                                        canDig = true;
                                                    break;
                                                case 5:
                                                    if (findsLeft > 0 && GameState.unlockCount >= 5 && squad.hasFlag(9))
                                                        canDig = true;
                                                    break;
                                            }
                                            if (canDig) {
                                                int findId;
                                                if (column == 4) {
                                                    // The row's count drops by one: through setOption
                                                    // for column 4 and through setFlag otherwise, each
                                                    // given the row index and the new value.
                                                    squad.setOption(j, rareFindsLeft-1);
                                                    // Column 4 results get codes 8 to 15 and the rest
                                                    // get 0 to 7, so findId + 181 spans 16 texts.
                                                    findId = j + 8;
                                                } else {
                                                    squad.setFlag(j, findsLeft-1);
                                                    findId = j;
                                                }

                                                // A defenseBonus below 50 keeps tier 0. Example: row
                                                // 0, column 3 costs 90; a defenseBonus of 75 gives
                                                // tier 2 and factor 3, so finalPrice is 270.
                                                int tierIdx = 0;
                                                if (defenseBonus >= 50 && defenseBonus <= 69) tierIdx = 1 ;
                                                if (defenseBonus >= 70 && defenseBonus <= 89) tierIdx = 2 ;
                                                if (defenseBonus >= 90) tierIdx = 3 ;
                                                // tierFactors maps tiers 0 to 3 onto 1, 2, 3 and 5,
                                                // so tier 3 costs five times the base price.
                                                int finalPrice = tierFactors[tierIdx] * basePrice;
                                                targets[0] = u;
                                                targetCount = 1;
                                                // The text names the unit, then the find (181 +
                                                // findId), message 175, a tier text (340 + tierIdx)
                                                // and a column text (194 + column).
                                                BattleScene.appendText(targets[0].getLabel(true));
                                                BattleScene.appendText("用");
                                                BattleScene.appendText(GameScreen2.getText(findId + 181));
                                                BattleScene.appendText("▽");
                                                BattleScene.appendTextById(175);
                                                BattleScene.appendText(GameScreen2.getText(tierIdx + 340));
                                                BattleScene.appendText(GameScreen2.getText(column + 194));
                                                // finalPrice is handed to setCanvasMode at tick 0;
                                                // tick 15 of this phase only moves on to state 12.
                                                GameState.setCanvasMode(finalPrice);
                                                // Leaves the row loop. The check after it leaves the
                                                // member loop, so at most one unit digs per turn.
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (targetCount > 0) break;
                            }
                        }
                        if (targetCount > 0) {
                            layoutTargets();
                            GameState.transition.begin(0);
                        } else {
                            changeState(3);
                        }
                    } else if (tick == 15) {
                        changeState(12);
                    }
                    break;
                case 8:
                    if (tick == 0) {
                        targetCount = 0;
                        // Runs only on a cell of terrain 3 where isFrozen(1) holds; otherwise the
                        // phase is skipped.
                        if (cell.getTerrain() == 3 && cell.isFrozen(1)) {
                            targetCount = 0;
                            for (int i = 0; i < memberCount; i++) {
                                Creature u = members[i];
                                if (isUnplaced(u) && u.getStage() >= 2 && u.isIdle()) {
                                    int speed = u.getSpeed();
                                    int baseChance = 0;
                                    // Speed of 100 or more matches none of the bands and keeps a
                                    // chance of 0. Any cell.data[7] other than 0 also zeroes the
                                    // chance.
                                    if (speed <= 39) baseChance = 10;
                                    if (speed >= 40 && speed <= 79) baseChance = 30;
                                    if (speed >= 80 && speed <= 99) baseChance = 50;
                                    int chanceRate = baseChance;
                                    if (cell.data[7] != 0) {
                                        chanceRate = 0;
                                    }
                                    if (GameScreen2.nextRandom() % 100 < chanceRate) {
                                        // The first success thaws the cell and ends the search, so
                                        // at most one unit is shown, and its text is added right
                                        // away.
                                        cell.thaw(1);
                                        targets[targetCount++] = u;
                                        BattleScene.appendText(u.getLabel(true));
                                        BattleScene.appendTextById(179);
                                        break;
                                    }
                                }
                            }
                            if (targetCount > 0) {
                                layoutTargets();
                                GameState.transition.begin(0);
                            } else {
                                changeState(3);
                            }
                        } else {
                            changeState(3);
                        }
                    } else if (tick == 15) {
                        // setAction(8) on the cell is applied only when the result is shown, after
                        // the thaw made at tick 0.
                        cell.setAction(8);
                        changeState(12);
                    }
                    break;
                case 9:
                    // 科技解锁判定
                    if (tick == 0) {
                        targetCount = 0;
                        // selectedTech also serves as the success marker: -1 means no tech has
                        // been chosen yet. The value stays set after this phase ends.
                        selectedTech = -1;

                        // These squad-wide values are read once and shared by all candidate units;
                        // counts 1 to 4 come from getCount.
                        int progress = squad.data[70];
                        int power = squad.data[71];
                        int coin = squad.data[76];
                        int choco = squad.getCount(4);
                        int queso = squad.getCount(3);
                        int drumsticks = squad.getCount(2);
                        int starfruit = squad.getCount(1);
                        int maxLevel = squad.data[74];
                        int stagesCleared = squad.data[78];
                        int magatamaPoints = squad.data[79];

                        for (int i = 0; i < memberCount; i++) {
                            Creature u = members[i];

                            // A unit must be unshown, at stage 2 or higher and idle, the same gate
                            // phases 6, 7 and 8 use.
                            if (!isUnplaced(u)
                                    || u.getStage() < 2
                                    || !u.isIdle()) {
                                continue;
                            }

                            int attack = u.getPower();
                            int defense = u.getDefense();
                            int defenseBonus = chiefBonus + defense;
                            int speed = u.getSpeed();
                            int speedBonus = chiefBonus + speed;
                            int weight = u.getCost();
                            int budget = u.getEnergy();
                            int exchangePoints = u.getLoad();
                            int perkSlots = u.data[18];
                            int priceFloor = u.data[36];
                            int capacityBonus = u.getCharge();

                            int luck = cell.data[9];
                            int phaseTypeCode = cell.getTerrain();

                            // One roll per unit is shared by every check below. For one unit, all
                            // the "randomNumber > 50" alternatives therefore pass together or fail
                            // together.
                            int randomNumber = GameScreen2.nextRandom() % 100;
                            // luckRoll passes outright when attack plus defenseBonus reaches 99,
                            // for example attack 40 and defenseBonus 60; otherwise it rests on the
                            // shared roll.
                            boolean luckRoll = (attack + defenseBonus>=99 || randomNumber > 50);

                            // Tiers follow unlockCount from 0 to 6, and each tier is entered only
                            // while selectedTech is -1. Inside a tier, later matches overwrite
                            // earlier ones, so the last satisfied check of the first tier that
                            // yields anything wins.
                            if (GameState.unlockCount >= 0 && selectedTech==-1 && !squad.hasFlag(16) && capacityBonus >= 8 && luckRoll){
                                selectedTech = 16;
                            }

                            if (GameState.unlockCount > 0 && selectedTech==-1){
                                // The else-if chain 17, 18, 19 offers only the first of them the
                                // squad lacks, so they unlock in order. Chains 20 to 25 work the
                                // same way, with 20, 22 and 24 each also needing the previous
                                // chain's last flag.
                                if(!(squad.hasFlag(17))){
                                    if (capacityBonus >= 16 && weight >= 350 && exchangePoints >= 16 && luckRoll) {
                                        selectedTech = 17; }
                                }
                                else if(!(squad.hasFlag(18))){
                                    if (capacityBonus >= 24 && weight >= 400 && exchangePoints >= 20 && luckRoll) {
                                        selectedTech = 18; }
                                }
                                else if(!(squad.hasFlag(19))){
                                    if (capacityBonus >= 32 && weight >= 500 && exchangePoints >= 24 && luckRoll) {
                                        selectedTech = 19; }
                                }
                                // 本格或相邻格中有类型 2 的格子
                                if (!(squad.hasFlag(5)) && capacityBonus >= 32 && weight >= 400 && (speedBonus >= 69 || randomNumber > 50) && (cell.data[10] == 2 || cell.getSlot(0).data[10] == 2 || cell.getSlot(1).data[10] == 2 || cell.getSlot(2).data[10] == 2 ||  cell.getSlot(3).data[10] == 2)){
                                    selectedTech = 5;
                                }
                                if (!(squad.hasFlag(4)) && capacityBonus >= 44 && weight >= 450 && progress >= 1000 && (defenseBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 4;
                                }
                                if (!(squad.hasFlag(1)) && capacityBonus >= 32 && weight >= 500 && budget >= 8 && (choco + queso) >= 15 && squad.hasFlag(16) && (defenseBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 1;
                                }
                            }
                            if (GameState.unlockCount >= 2 && selectedTech==-1){
                                if(!(squad.hasFlag(20))) {
                                    if (capacityBonus >= 16 && weight >= 600 && exchangePoints >= 20 && squad.hasFlag(19) && luckRoll) {
                                        selectedTech = 20;
                                    }
                                }
                                else if(!(squad.hasFlag(21))) {
                                    if (capacityBonus >= 24 && weight >= 700 && exchangePoints >= 24 && luckRoll) {
                                        selectedTech = 21;
                                    }
                                }
                                // Unlike most checks here, tech 3 needs both a speedBonus of 69
                                // and a roll above 50.
                                if (!(squad.hasFlag(3)) && capacityBonus >= 32 && weight >= 550 && budget + exchangePoints >= 20 && speedBonus >= 69 && randomNumber > 50){
                                    selectedTech = 3;
                                }
                                if (!(squad.hasFlag(14)) && capacityBonus >= 24 && weight >= 750 && maxLevel >= 4 && (speedBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 14;
                                }
                                // phaseTypeCode is the cell terrain. Tech 8 needs terrain 1, and
                                // tech 10 needs terrain 5 or 6, the terrains where phase 6 finds
                                // nothing.
                                if (!(squad.hasFlag(8)) && capacityBonus >= 24 && weight >= 750 && phaseTypeCode == 1 && (speedBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 8;
                                }
                            }

                            if (GameState.unlockCount >=3 && selectedTech==-1){
                                if(!(squad.hasFlag(22))) {
                                    if (capacityBonus >= 24 && weight >= 800 && exchangePoints >= 24 && squad.hasFlag(21) && luckRoll) {
                                        selectedTech = 22;
                                    }
                                }
                                else if(!(squad.hasFlag(23))){
                                    if (capacityBonus >= 32 && weight >= 900 && exchangePoints >= 32 && luckRoll) {
                                        selectedTech = 23;
                                    }
                                }
                                if (!(squad.hasFlag(11)) && capacityBonus >= 32 && weight >= 850 && exchangePoints >= 24 && power >= 300 && (defenseBonus >= 69 || randomNumber > 50)) {
                                    selectedTech = 11;
                                }
                                if (!(squad.hasFlag(0)) && capacityBonus >= 32 && weight >= 950 && coin >= 300 && squad.hasFlag(5) && (defenseBonus >= 69 || randomNumber > 50)) {
                                    selectedTech = 0;
                                }
                                if (!(squad.hasFlag(10)) && capacityBonus >= 32 && weight >= 950 && (phaseTypeCode == 6 || phaseTypeCode == 5) && squad.hasFlag(20) && (defenseBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 10;
                                }
                                // Tech 12 also demands both the defense threshold and the roll,
                                // plus luck from cell.data[9] of at most 10.
                                if (!(squad.hasFlag(12)) && capacityBonus >= 24 && weight >= 800 && luck <= 10 && squad.hasFlag(5) && squad.hasFlag(1) && defenseBonus >= 69 && randomNumber > 50){
                                    selectedTech = 12;
                                }
                                if (!(squad.hasFlag(13)) && capacityBonus >= 24 && weight >= 850 && budget + exchangePoints >= 20 && priceFloor >= 48 && stagesCleared >= 3 && squad.hasFlag(3) && (defenseBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 13;
                                }
                            }
                            if (GameState.unlockCount >= 4 && selectedTech==-1){
                                if(!(squad.hasFlag(24))){
                                    if (capacityBonus >= 24 && weight >= 1000 && exchangePoints >= 32 && luckRoll && squad.hasFlag(23)) {
                                        selectedTech = 24;
                                    }
                                }
                                else if(!(squad.hasFlag(25))) {
                                    if (capacityBonus >= 32 && weight >= 1100 && exchangePoints >= 36 && luckRoll) {
                                        selectedTech = 25;
                                    }
                                }
                                if (!(squad.hasFlag(15)) && capacityBonus >= 32 && weight >= 1050 && budget >= 60 && magatamaPoints >= 2 && squad.hasFlag(24) && (attack + defenseBonus >= 99 || randomNumber > 50)){
                                    selectedTech = 15;
                                }
                                if (!(squad.hasFlag(7)) && capacityBonus >= 32 && weight >= 1150 && squad.hasFlag(3) && (speedBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 7;
                                }
                            }
                            if (GameState.unlockCount >= 5 && selectedTech==-1){
                                if (!(squad.hasFlag(26)) && capacityBonus >= 32 && weight >= 1200 && exchangePoints >= 36 && luckRoll && squad.hasFlag(25)){
                                    selectedTech = 26;
                                }

                                if (!(squad.hasFlag(2)) && capacityBonus >= 32 && weight >= 1250 && choco + queso >= 20 && starfruit >= 2 && drumsticks >= 2 && squad.hasFlag(12) && (defenseBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 2;
                                }
                            }
                            if (GameState.unlockCount >=6 && selectedTech==-1){
                                if (!(squad.hasFlag(27)) && capacityBonus >= 48 && weight >= 1300 && exchangePoints >= 40 && luckRoll){
                                    selectedTech = 27;
                                }
                                if (!(squad.hasFlag(9)) && capacityBonus >= 48 && weight >= 1300 && squad.hasFlag(7) && squad.hasFlag(8) && (speedBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 9;
                                }
                                if (!(squad.hasFlag(6)) && capacityBonus >= 48 && weight >= 1350 && priceFloor >= 64 && perkSlots >= 30 && squad.hasFlag(9) && squad.hasFlag(13) && (speedBonus >= 69 || randomNumber > 50)){
                                    selectedTech = 6;
                                }
                            }

                            // The flag, message and text are recorded only for the first unit that
                            // gets a tech. The break then ends the member loop, so one tech is
                            // granted per turn.
                            if (selectedTech != -1) {
                                targets[0] = u;
                                targetCount = 1;
                                // 每 16 项科技占一个标志字
                                squad.data[selectedTech/16 + 11] |= (1<<(selectedTech%16));
                                GameState.showMessage(GameScreen2.getText(selectedTech + 217));
                                // Charge goes back to 0. It is the value every check above
                                // compares first, so this unit must build it up again, and state
                                // 13 adds 2 per turn.
                                u.setCharge(0);
                                BattleScene.appendText(u.getLabel(true));
                                BattleScene.appendText("▽");
                                BattleScene.appendTextById(162);
                                // Text 217 + selectedTech names the tech, the same id passed to
                                // showMessage, and 134 + selectedTech follows it after a
                                // separator.
                                BattleScene.appendTextById(selectedTech + 217);
                                BattleScene.appendText("▽");
                                BattleScene.appendTextById(selectedTech + 134);
                                break;
                            }
                        }

                        if (selectedTech != -1) {
                            layoutTargets();
                            GameState.transition.begin(0);
                        } else {
                            changeState(3);
                        }
                    } else if (tick == 15) {
                        // Tech 8 stops the current music and plays the map music when its result
                        // is shown.
                        if (selectedTech == 8) {
                            BattleScene.stopMusic();
                            BattleScene.playMapMusic();
                        }
                        BattleScene.layoutSprites();

                        Point2 p = targets[0].getAbsolutePos();
                        BattleScene.spawnEffectRaw(18, selectedTech, p.x, p.y - 30, targets[0].getDrawDepth() + 1, 0);

                        changeState(12);
                        // techCosts holds pairs for techs 0 to 27: the base sits at 2 *
                        // selectedTech and the factor right after it. Tech 6 gives 10000 -
                        // frameCounter * 5, so with frameCounter at 100 the value passed is 9500.
                        GameState.setCanvasMode(techCosts[selectedTech*2] - GameState.frameCounter * techCosts[selectedTech*2+1]);
                    }
                    break;
                case 10:
                    // Shows nothing. Clearing targetCount lets the do-while go on to state 3 and
                    // dispatch the next phase in the same call.
                    targetCount = 0;
                    changeState(3);
                    break;
                case 11:
                    if (tick == 0) {
                        targetCount = 0;
                        // Takes every member that no earlier phase showed. Because it is last in
                        // phaseOrder, it shows all remaining units together.
                        for (int i = 0; i < memberCount; i++) {
                            Creature u = members[i];
                            if (isUnplaced(u)) {
                                targets[targetCount++] = u;
                            }
                        }
                        if (targetCount > 0) {
                            layoutTargets();
                            GameState.transition.begin(0);
                        } else {
                            changeState(3);
                        }
                    } else if (tick == 15) {
                        // One target is named alone, and two are joined by message 167. Three or
                        // more name only the first, followed by 168, and 169 always closes the
                        // line.
                        if (targetCount == 1) {
                            BattleScene.appendText(targets[0].getLabel(true));
                        }
                        if (targetCount == 2) {
                            BattleScene.appendText(targets[0].getLabel(true));
                            BattleScene.appendTextById(167);
                            BattleScene.appendText(targets[1].getLabel(true));
                        }
                        if (targetCount >= 3) {
                            BattleScene.appendText(targets[0].getLabel(true));
                            BattleScene.appendTextById(168);
                        }
                        BattleScene.appendTextById(169);
                        changeState(12);
                    }
                    break;
                case 12:
                    if (tick == 0) {
                        // On entry the collected text is flushed and label 1 is cleared. The block
                        // below waits for the text to finish and for key code 1048576.
                        BattleScene.flushText();
                        GameScreen2.setLabel(1, null);
                    }
                    if (BattleScene.isTextDone() && GameScreen2.isKeyPressed(1048576)) {
                        // On that press, the text, effect types 1, 15 and 18 (the ones phases 6
                        // and 9 spawn), flag 8 and the background colour are reset before the
                        // targets leave.
                        BattleScene.clearText();
                        BattleScene.finishEffectsByType(1);
                        BattleScene.finishEffectsByType(15);
                        BattleScene.finishEffectsByType(18);
                        GameScreen2.clearFlag(8);
                        GameScreen2.setBackColor(0);
                        BattleScene.layoutSprites();
                        for (int i = 0; i < targetCount; i++) {
                            Creature u = targets[i];
                            Point2 p = u.getPosition();
                            // Each target moves 200 to the left of where it stands, mirroring the
                            // 200 to the right of its slot where it started.
                            u.moveTo(p.x - 200, p.y, GameScreen2.nextRandom() % 5 + 12, 1, false);
                        }
                        // setTick(1) restarts the frame count, so the exit check below waits until
                        // tick reaches 14.
                        setTick(1);
                    }
                    // Once the message is finished and tick reaches 14, the transition restarts
                    // and control returns to state 3 for the next phase.
                    if (BattleScene.isTextClosed() && tick >= 14) {
                        GameState.transition.setColor(0);
                        GameState.transition.begin(1);
                        changeState(3);
                    }
                    break;
                case 13:
                    GameScreen2.setLabel(1, null);
                    // Per-member ageing: data[42] counts turns and charge grows by 2 each turn,
                    // speed rises every 8th turn, and lifespan and weight every 4th. A member
                    // whose count goes from 7 to 8 gets all three.
                    for(int i=0;i<memberCount;++i) {
                        Creature u = members[i];
                        u.data[42]++;
                        u.addCharge(2);
                        if (u.data[42] % 8 == 0) {
                            u.boostSpeed(1);
                        }
                        if (u.data[42] % 4 == 0) {
                            // Lifespan is set to data[19] plus one rather than added through a
                            // method.
                            u.setLifespan(u.data[19] + 1);
                        }
                        if (u.data[42] % 4 == 0) {
                            u.addWeight(1);
                        }
                    }
                    // Members removed in activate are added back after refreshUnits and snapped to
                    // their targets, which undoes the removal before the screen finishes.
                    squad.refreshUnits();

                    for (int i = 0; i < memberCount; i++) {
                        squad.addUnit(members[i]);
                        members[i].snapToTarget();
                    }

                    GameState.transition.setColor(0);
                    GameState.transition.begin(1);

                    // finish(0) ends the screen just after the closing transition starts, so no
                    // further state runs this turn.
                    finish(0);
                    break;
                default:
                    break;
            }
        } while (getState() == 3 && targetCount == 0);
    }
}
