/**
 * Runs a staged sequence of events for the squad's faction-3 units. onEnter takes the living ones
 * out of the squad into members, update drives a state machine one timer tick at a time, and state
 * 13 puts them back. After a pairing pass in state 0, state 3 walks through stepSequence. Each
 * step picks units at tick 0, places them on screen through placeSelectedUnits and queues text,
 * then hands off to state 12, which shows the result and walks them off. placedMembers is shared
 * by every step, so a unit is picked by at most one step per run, and because all fields are
 * static a new instance replaces the squad and cell of any earlier one.
 */
final class BattleMenu extends GameState {

    /**
     * Set by each constructor call; every step reads and writes the squad's values array, flags
     * and supplies through it.
     */
    private static Squad squad;
    /**
     * The squad's owner, read in the constructor after refreshAllUnits; its terrain, values[7] and
     * other entries gate several steps.
     */
    private static Unit cell;
    /**
     * Living faction-3 units captured by onEnter, valid up to memberCount; they stay out of the
     * squad until state 13 adds them back.
     */
    private static Pet[] members;
    /**
     * Every unit placed on screen during this run, in order, up to placedCount; isUnplaced scans
     * it so no step picks a unit twice.
     */
    private static Pet[] placedMembers;
    /**
     * Units picked by the current step, first selectedCount entries; placeSelectedUnits, the
     * tick-15 text and state 12's walk-off all read the same slice.
     */
    private static Pet[] selectedUnits;
    /**
     * Number of captured units in members, set only when faction 3 has units at all.
     */
    private static int memberCount;
    /**
     * Reset to 0 by onEnter and only grows, since placeSelectedUnits appends and nothing removes
     * entries.
     */
    private static int placedCount;
    /**
     * Zeroed at the start of each step; a nonzero value means the step is showing units, which
     * also stops the loop in update from moving to the next step.
     */
    private static int selectedCount;
    /**
     * Next position in stepSequence; once it reaches 7, case 3 goes to state 13.
     */
    private static int stepIndex;
    /**
     * Set by step 6 whenever it computes a chance, even if the roll then fails, and read again at
     * tick 15 to choose the effect tier.
     */
    private static int coinReward;
    /**
     * Skill id 0 to 27 chosen by step 9, or -1 for none; it is kept from tick 0 to tick 15 to pick
     * the effect, the valueTable pair and the extra dialog for skill 8.
     */
    private static int chosenSkill;
    /**
     * Derived in onEnter from a unit whose values[23] is 1, and added to stamina or agility in
     * steps 6, 7 and 9, but not in step 8.
     */
    private static int chiefBonus;
    /**
     * Timer value read once per update call; steps act only at 0 (choose and place) and 15
     * (prepare the result), while state 12 also waits for 14 or more.
     */
    private static int tick;

    /**
     * Seven entries, matching the stepIndex < 7 test in case 3.
     */
    private static int[] stepSequence;
    /**
     * Base gains for step 7; a zero entry means that slot and roll give nothing.
     */
    private static int[] costTable;
    /**
     * One pair per skill id: the base at index 2 * id and a per-stage deduction at 2 * id + 1,
     * used when step 9 shows its number.
     */
    private static int[] valueTable;
    /**
     * Effect offsets indexed by a unit's values[41] in step 5, so only indexes 0 to 3 exist.
     */
    private static Point2[] offsetTable;
    /**
     * Multipliers for step 7's agility tiers 0 to 3.
     */
    private static final int[] tierFactors;
    static {
        // states visited in order from state 3
        stepSequence = new int[]{5, 7, 6, 9, 10, 8, 11};

        // 8 rows of 6 values, indexed by slot * 6 + roll
        costTable = new int[]{0, 50, 70, 90, 120, 150, 0, 10, 15, 20, 40, 50, 0, 20, 25, 30, 50, 0, 0, 5, 10, 15, 30, 0, 1, 3, 5, 10, 20, 0, 0, 5, 10, 15, 0, 0, 1, 3, 5, 10, 0, 0, 0, 30, 40, 50, 0, 80};

        // 28 pairs, one per skill id 0 to 27; for skill 6 at stage 4, step 9 shows 10000 - 4 * 5 =
        // 9980.
        valueTable = new int[]{1500, 2, 1000, 2, 5000, 2, 1500, 2, 1000, 2, 1000, 2, 10000, 5, 3000, 3, 1500, 2, 10000, 5, 1500, 2, 1500, 2, 1500, 2, 1500, 2, 1500, 2, 3000, 3, 100, 1, 200, 1, 300, 1, 400, 1, 500, 1, 600, 1, 700, 1, 800, 1, 900, 1, 1000, 1, 1200, 1, 1300, 1};

        // Index 0 is never read, since step 5 spawns the effect only when values[41] is above 0.
        offsetTable = new Point2[]{new Point2(0, 0), new Point2(8, -26), new Point2(-8, -16), new Point2(8, -6)};

        // Step 7's gain is cost times this factor; agility 75 gives tier 2, so a cost of 20
        // becomes 60.
        tierFactors = new int[]{1, 2, 3, 5};
    }

    public BattleMenu(Squad p) {
        // The fields are static, so this replaces the squad and owner that any earlier instance
        // used.
        squad = p;
        squad.refreshAllUnits();
        cell = squad.getOwner();
    }

    /**
     * Gathers the living faction-3 units and removes them from the squad, returning false with the
     * arrays released when none is alive.
     */
    public final boolean onEnter() {
        setPending(1792);
        members = new Pet[16];
        selectedUnits = new Pet[16];
        placedMembers = new Pet[16];
        // Per-run counters are reset here because the static fields keep their values from a
        // previous run.
        stepIndex = 0;
        placedCount = 0;
        chiefBonus = 0;
        selectedCount = 0;
        int faction3;
        if ((faction3 = squad.countByFaction(3)) > 0) {
            memberCount = 0;
            for (int idx = 0; idx < faction3; idx++) {
                Pet unit;
                // Dead units are skipped but still counted by faction3, so idx walks every
                // faction-3 slot while memberCount counts only the living ones.
                if ((unit = squad.findUnitByFaction(3, idx)).isAlive()) {
                    members[memberCount++] = unit;
                    if (unit.values[23] == 1) {
                        // Rounds values[36] / 8 up as ((v << 8) / 8 + 255) >> 8; for v = 20 that
                        // is (640 + 255) >> 8 = 3. If several units qualify, the last one found
                        // sets the bonus.
                        chiefBonus = (unit.values[36] << 8) / 8 + 255 >> 8;
                    }
                }
            }
            // Members leave the squad only after the scan, so the findUnitByFaction indexes stay
            // stable during the loop.
            if (memberCount > 0) {
                for (int idx = 0; idx < memberCount; idx++) {
                    squad.removeUnit(members[idx]);
                }
                GameData.levelMap.setMode(1);
                return true;
            }
        }
        // Reached when there is no faction-3 unit or none is alive; the freshly allocated arrays
        // are dropped.
        onExit();
        return false;
    }

    /**
     * Drops the unit arrays; the counters are left as they are and are reset by the next onEnter.
     */
    public final void onExit() {
        placedMembers = null;
        selectedUnits = null;
        members = null;
    }

    /**
     * Runs one pass of the state machine per call. The do-while repeats only while the state is 3
     * and nothing is selected, so a step that finds no unit falls back to 3, and in the same call
     * case 3 moves to the next step, which ends the loop.
     */
    public final void update() {
        // tick is read once, so every case run in this call, including one reached through the
        // loop, sees the same value.
        tick = getTimer();
        do {
            switch (getState()) {
                case 0: {
                    // pair up units as partners
                    Pet[] females = new Pet[memberCount];
                    Pet[] males = new Pet[memberCount];
                    int femaleCount = 0;
                    int maleCount = 0;
                    // Only band members with values[41] and values[39] both 0 take part;
                    // values[17] == 1 puts a unit in the females array and any other value in
                    // males.
                    for (int idx = 0; idx < memberCount; idx++) {
                        Pet unit;
                        if ((unit = members[idx]).isInBand() && unit.values[41] == 0 && unit.values[39] == 0) {
                            if (unit.values[17] == 1) {
                                females[femaleCount++] = unit;
                            } else {
                                males[maleCount++] = unit;
                            }
                        }
                    }
                    // Pairing needs at least one unit on each side; otherwise the state goes
                    // straight to 3.
                    if (maleCount > 0 && femaleCount > 0) {
                        // Pregnant entries are set to null rather than removed, so femaleCount
                        // still counts them and the random pick below can land on an empty slot.
                        for (int idx = 0; idx < femaleCount; ++idx) {
                            if (females[idx].isPregnant()) {
                                females[idx] = null;
                            }
                        }

                        // Couples already linked to each other are taken out of both arrays,
                        // leaving their partnership unchanged.
                        for (int idx = 0; idx < maleCount; idx++) {
                            Pet unit;
                            if ((unit = males[idx]) != null) {
                                for (int inner = 0; inner < femaleCount; inner++) {
                                    Pet partner;
                                    if ((partner = females[inner]) != null && partner.getPartner() == unit) {
                                        males[idx] = null;
                                        females[inner] = null;
                                        break;
                                    }
                                }
                            }
                        }

                        // Each remaining male tries one random female slot; an empty slot gives no
                        // chance.
                        for (int idx = 0; idx < maleCount; ++idx) {
                            Pet unit;
                            if ((unit = males[idx]) != null) {
                                Pet partner = females[MathUtil.random() % femaleCount];
                                int chance = 0;
                                if (partner != null) {
                                    // An unpartnered male gets 80% with an unpartnered female and
                                    // 30% with a partnered one; a partnered male gets 50% or 10%
                                    // only if isLocked, otherwise 0.
                                    if (!unit.hasPartner()) {
                                        if (!partner.hasPartner()) {

                                            if (MathUtil.random() % 100 < 80) {
                                                chance = 1;
                                            }
                                        } else if (MathUtil.random() % 100 < 30) {
                                            chance = 1;
                                        }
                                    } else if (unit.isLocked()) {
                                        if (!partner.hasPartner()) {
                                            if (MathUtil.random() % 100 < 50) {
                                                chance = 1;
                                            }
                                        } else if (MathUtil.random() % 100 < 10) {
                                            chance = 1;
                                        }
                                    }
                                }
                                // Old partners on both sides are cleared first so no unit keeps
                                // pointing at a unit that has moved on. A female picked by two
                                // males ends up with the later one, and the earlier male's link is
                                // cleared here.
                                if (chance != 0) {
                                    if (unit.getPartner() != null) {
                                        unit.getPartner().setPartner(null);
                                    }
                                    if (partner.getPartner() != null) {
                                        partner.getPartner().setPartner(null);
                                    }
                                    unit.setPartner(partner);
                                    partner.setPartner(unit);
                                }
                            }
                        }
                    }

                    // Pairing runs once at the start; after it the step sequence begins.
                    setState(3);
                    break;
                }
                case 3:
                    // Reached after each step, either through state 12 or directly when a step
                    // selects nobody.
                    if (stepIndex < 7) {
                        setState(stepSequence[stepIndex++]);
                    } else {
                        setState(13);
                    }
                    break;
                case 5:
                    // At tick 0, selects every unplaced member whose values[41] or values[39] is
                    // positive and shows them all together.
                    if (tick == 0) {
                        selectedCount = 0;
                        for (int idx = 0; idx < memberCount; ++idx) {
                            Pet unit;
                            if (isUnplaced(unit = members[idx]) && (unit.values[41] > 0 || unit.values[39] > 0)) {
                                selectedUnits[selectedCount++] = unit;
                            }
                        }
                        if (selectedCount > 0) {
                            placeSelectedUnits();
                            // setMode(0) here and setMode(1) in state 12 bracket the time units
                            // are on screen; the other steps do the same.
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (tick == 15) {
                        for (int idx = 0; idx < selectedCount; idx++) {
                            Pet unit;
                            if ((unit = selectedUnits[idx]).values[41] > 0) {
                                // values[41] is read before addCount(-1), so the effect offset
                                // uses the level before the decrement, which must be 1 to 3 to
                                // index offsetTable.
                                int level = unit.values[41];
                                Point2 pos = unit.getAbsolutePosition();
                                GameScreen.spawnEffect(17, 0, pos.x + offsetTable[level].x, pos.y + offsetTable[level].y, unit.getDrawDepth() - 2, 1);
                                unit.addCount(-1);
                            }
                            if (unit.values[39] > 0) {
                                unit.addTier(-1);
                            }
                        }
                        // Only the first unit's label is printed; text 170 or 171 follows,
                        // depending on whether one unit or several were shown.
                        GameScreen.appendText(selectedUnits[0].buildLabel(true));
                        if (selectedCount == 1) {
                            GameScreen.appendNumber(170);
                        } else {
                            GameScreen.appendNumber(171);
                        }
                        setState(12);
                    }
                    break;
                case 6:
                    if (tick == 0) {
                        // Tries one random member per visit; if that member is already placed,
                        // below stage 2, not pure, or the terrain is 6 or 5, the step selects
                        // nobody.
                        selectedCount = 0;
                        int pick = MathUtil.random() % memberCount;
                        int terrain = cell.getTerrain();
                        Pet unit;
                        if (isUnplaced(unit = members[pick]) && unit.getStage() >= 2 && unit.isPure() && terrain != 6
                                && terrain != 5) {
                            // Stamina plus chiefBonus picks the chance and reward: up to 39 gives
                            // 3% and 5 coins, 40 to 79 gives 5% and 10, 80 and up gives 15% and
                            // 20. Stamina 50 with bonus 3 is 53, so 5%, or 15% when cell.values[7]
                            // is 1.
                            int stamina = unit.getStamina() + chiefBonus;
                            int chance = 0;
                            if (stamina <= 39) {
                                chance = 3;
                                coinReward = 5;
                            }
                            if (stamina >= 40 && stamina <= 79) {
                                chance = 5;
                                coinReward = 10;
                            }
                            if (stamina >= 80) {
                                chance = 15;
                                coinReward = 20;
                            }
                            // cell.values[7] of 1 adds 10 points, 2 or 3 zeroes the chance, and
                            // any other value leaves it.
                            switch (cell.values[7]) {
                                case 1:
                                    chance += 10;
                                    break;
                                case 2:
                                    chance = 0;
                                    break;
                                case 3:
                                    chance = 0;
                            }
                            if (MathUtil.random() % 100 < chance) {
                                selectedCount = 1;
                                selectedUnits[0] = unit;
                            }
                        }
                        if (selectedCount > 0) {
                            GameScreen.appendText(selectedUnits[0].buildLabel(true));
                            GameScreen.appendNumber(172);
                            GameScreen.appendText(TextUtil.format(coinReward, 5, false, true));
                            GameScreen.appendNumber(173);
                            // The supplies are added at tick 0, before the effects at tick 15.
                            squad.addSupplies(coinReward);
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (tick == 15) {
                        // The tier follows the reward: 5 gives 0, 10 gives 1, 20 gives 2.
                        int tier = 0;
                        if (coinReward >= 10) {
                            tier = 1;
                        }
                        if (coinReward >= 20) {
                            tier = 2;
                        }
                        // Both effects sit at fixed screen points with depths set relative to the
                        // unit's draw depth.
                        GameScreen.spawnEffect(1, tier, 120, 185, selectedUnits[0].getDrawDepth() - 100, 0);
                        GameScreen.spawnEffect(15, coinReward, 120, 169, selectedUnits[0].getDrawDepth() - 101, 4);
                        setState(12);
                    }
                    break;
                case 7:
                    if (tick == 0) {
                        selectedCount = 0;
                        // The whole step is skipped when cell.values[7] is 3.
                        if (cell.values[7] != 3) {
                            for (int idx = 0; idx < memberCount; idx++) {
                                Pet unit;
                                // Units are tried in member order and, for each, slots 0 to 7 with
                                // a fresh roll of 0 to 5 per slot; the first slot that passes ends
                                // both loops.
                                if (isUnplaced(unit = members[idx]) && unit.getStage() >= 2 && unit.isPure()) {
                                    for (int slot = 0; slot < 8; slot++) {
                                        int tier;
                                        int roll = MathUtil.random() % 6;
                                        int stockA = squad.values[slot + 50];
                                        int stockB = squad.values[slot + 58];
                                        // agi includes chiefBonus and drives both the roll 4 check
                                        // and the tier.
                                        int agi = unit.getAgility() + chiefBonus;
                                        int cost;
                                        // cost comes from row slot, column roll; for slot 1 and
                                        // roll 3 it is costTable[9] = 20. A zero cost skips the
                                        // slot.
                                        if ((cost = costTable[slot * 6 + roll]) > 0) {
                                            int ok = 0;
                                            // Each roll has its own gate: 0 and 1 need stockA, 2
                                            // also needs squad flag 4, 3 needs level 3 or more,
                                            // and 5 needs level 5 and flag 9; roll 4 instead needs
                                            // stockB, agility 70 to 99, level 5 and flag 2.
                                            switch (roll) {
                                                case 0, 1:
                                                    if (stockA > 0) {
                                                        ok = 1;
                                                    }
                                                    break;
                                                case 2:
                                                    if (stockA > 0 && squad.hasFlag(4)) {
                                                        ok = 1;
                                                    }
                                                    break;
                                                case 3:
                                                    if (stockA > 0 && GameData.level >= 3) {
                                                        ok = 1;
                                                    }
                                                    break;
                                                case 4:
                                                    if (stockB > 0 && agi >= 70 && agi <= 99 && GameData.level >= 5
                                                            && squad.hasFlag(2)) {
                                                        ok = 1;
                                                    }
                                                    break;
                                                case 5:
                                                    if (stockA > 0 && GameData.level >= 5 && squad.hasFlag(9)) {
                                                        ok = 1;
                                                    }
                                            }
                                            if (ok != 0) {
                                                int slotIdx;
                                                // Roll 4 spends one from values[58 + slot] and names
                                                // the item through slotIdx slot + 8; every other
                                                // roll spends from values[50 + slot].
                                                if (roll == 4) {
                                                    squad.setSlotToggle(slot, stockB - 1);
                                                    slotIdx = slot + 8;
                                                } else {
                                                    squad.setSlotFlag(slot, stockA - 1);
                                                    slotIdx = slot;
                                                }
                                                // Tiers are 0 up to 49, 1 for 50 to 69, 2 for 70 to
                                                // 89 and 3 from 90; negative agility matches no
                                                // range and stays at 0.
                                                tier = 0;
                                                if (agi >= 0 && agi <= 49) {
                                                    tier = 0;
                                                }
                                                if (agi >= 50 && agi <= 69) {
                                                    tier = 1;
                                                }
                                                if (agi >= 70 && agi <= 89) {
                                                    tier = 2;
                                                }
                                                if (agi >= 90) {
                                                    tier = 3;
                                                }
                                                // For agility 75 and cost 20 the gain is 20 * 3 =
                                                // 60, which is passed to GameData.showNumber.
                                                int gain = cost * tierFactors[tier];
                                                selectedUnits[0] = unit;
                                                selectedCount = 1;
                                                // The message is assembled at tick 0 and displayed
                                                // later by state 12.
                                                GameScreen.appendText(selectedUnits[0].buildLabel(true));
                                                GameScreen.appendText("用");
                                                GameScreen.appendText(MathUtil.text(slotIdx + 181));
                                                GameScreen.appendText("▽");
                                                GameScreen.appendNumber(175);
                                                GameScreen.appendText(MathUtil.text(tier + 340));
                                                GameScreen.appendText(MathUtil.text(roll + 194));
                                                GameData.showNumber(gain);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Stops the member loop as soon as a slot succeeds, so only one
                                // unit is shown per visit.
                                if (selectedCount > 0) {
                                    break;
                                }
                            }
                        }
                        if (selectedCount > 0) {
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (tick == 15) {
                        // Nothing else happens at tick 15, because the result was already prepared
                        // at tick 0.
                        setState(12);
                    }
                    break;
                case 9:
                    if (tick == 0) {
                        // chosenSkill doubles as the found marker for this search and is read
                        // again at tick 15.
                        selectedCount = 0;
                        chosenSkill = -1;
                        // These squad values and stats don't depend on the unit, so they are read
                        // once before the loop.
                        int stock70 = squad.values[70];
                        int stock71 = squad.values[71];
                        int stock76 = squad.values[76];
                        int stat4 = squad.getStat(4);
                        int stat3 = squad.getStat(3);
                        int stat2 = squad.getStat(2);
                        int stat1 = squad.getStat(1);
                        int v74 = squad.values[74];
                        int v78 = squad.values[78];
                        int v79 = squad.values[79];
                        for (int idx = 0; idx < memberCount; ++idx) {
                            Pet unit;
                            if (isUnplaced(unit = members[idx]) && unit.getStage() >= 2 && unit.isPure()) {
                                int strength = unit.getStrength();
                                int agility = unit.getAgility() + chiefBonus;
                                int stamina = unit.getStamina() + chiefBonus;
                                int power = unit.getPower();
                                int mood = unit.getEnergy();
                                int focus = unit.getFocus();
                                int v18 = unit.values[18];
                                int v36 = unit.values[36];
                                int points = unit.getPoints();
                                int luck = cell.values[9];
                                int terrain = cell.getTerrain();
                                int roll = MathUtil.random() % 100;
                                int flag = 0;
                                // flag is set when strength plus agility reaches 99, and below
                                // that only on a roll above 50; every chain skill from 16 to 27
                                // requires it.
                                if (strength + agility < 99 && roll > 50 || strength + agility >= 99) {
                                    flag = 1;
                                }
                                // Each level block below starts only while chosenSkill is -1, so a
                                // skill found in a lower block shuts out all higher ones; skill 16
                                // is checked first, at any level of 0 or more.
                                if (GameData.level >= 0 && chosenSkill == -1 && !squad.hasFlag(16) && points >= 8
                                        && flag != 0) {
                                    chosenSkill = 16;
                                }
                                // Inside a block the checks are not guarded, so a later match
                                // overwrites an earlier one: at level 1 a unit that meets both the
                                // skill 17 and the skill 4 conditions gets 4.
                                if (GameData.level > 0 && chosenSkill == -1) {
                                    // Skills 17, 18 and 19 form a chain in which only the first
                                    // one the squad lacks is tested.
                                    if (!squad.hasFlag(17)) {
                                        if (points >= 16 && power >= 350 && focus >= 16 && flag != 0) {
                                            chosenSkill = 17;
                                        }
                                    } else if (!squad.hasFlag(18)) {
                                        if (points >= 24 && power >= 400 && focus >= 20 && flag != 0) {
                                            chosenSkill = 18;
                                        }
                                    } else if (!squad.hasFlag(19) && points >= 32 && power >= 500 && focus >= 24
                                            && flag != 0) {
                                        chosenSkill = 19;
                                    }
                                    // Skill 5 needs the value 2 at values[10] of the cell or of
                                    // any of its slots 0 to 3.
                                    if (!squad.hasFlag(5) && points >= 32 && power >= 400 && (stamina >= 69 || roll > 50)
                                            && (cell.values[10] == 2 || cell.getSlot(0).values[10] == 2
                                            || cell.getSlot(1).values[10] == 2 || cell.getSlot(2).values[10] == 2
                                            || cell.getSlot(3).values[10] == 2)) {
                                        chosenSkill = 5;
                                    }
                                    if (!squad.hasFlag(4) && points >= 44 && power >= 450 && stock70 >= 1000
                                            && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 4;
                                    }
                                    if (!squad.hasFlag(1) && points >= 32 && power >= 500 && mood >= 8 && stat4 + stat3 >= 15
                                            && squad.hasFlag(16) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 1;
                                    }
                                }
                                // Skill 20 continues the chain only once 19 is learned, and 21 is
                                // tested only once 20 is.
                                if (GameData.level >= 2 && chosenSkill == -1) {
                                    if (!squad.hasFlag(20)) {
                                        if (points >= 16 && power >= 600 && focus >= 20 && squad.hasFlag(19)
                                                && flag != 0) {
                                            chosenSkill = 20;
                                        }
                                    } else if (!squad.hasFlag(21) && points >= 24 && power >= 700 && focus >= 24
                                            && flag != 0) {
                                        chosenSkill = 21;
                                    }
                                    if (!squad.hasFlag(3) && points >= 32 && power >= 550 && mood + focus >= 20
                                            && stamina >= 69 && roll > 50) {
                                        chosenSkill = 3;
                                    }
                                    if (!squad.hasFlag(14) && points >= 24 && power >= 750 && v74 >= 4 && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 14;
                                    }
                                    if (!squad.hasFlag(8) && points >= 24 && power >= 750 && terrain == 1
                                            && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 8;
                                    }
                                }
                                // Skill 22 needs 21; skills 0, 10 and 13 here also depend on
                                // skills 5, 20 and 3 being learned.
                                if (GameData.level >= 3 && chosenSkill == -1) {
                                    if (!squad.hasFlag(22)) {
                                        if (points >= 24 && power >= 800 && focus >= 24 && squad.hasFlag(21) && flag != 0) {
                                            chosenSkill = 22;
                                        }
                                    } else if (!squad.hasFlag(23) && points >= 32 && power >= 900 && focus >= 32
                                            && flag != 0) {
                                        chosenSkill = 23;
                                    }
                                    if (!squad.hasFlag(11) && points >= 32 && power >= 850 && focus >= 24 && stock71 >= 300
                                            && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 11;
                                    }
                                    if (!squad.hasFlag(0) && points >= 32 && power >= 950 && stock76 >= 300
                                            && squad.hasFlag(5) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 0;
                                    }
                                    if (!squad.hasFlag(10) && points >= 32 && power >= 950 && (terrain == 6 || terrain == 5)
                                            && squad.hasFlag(20) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 10;
                                    }
                                    // Skill 12 needs both agility of 69 or more and a roll above
                                    // 50, not either, and also skills 5 and 1.
                                    if (!squad.hasFlag(12) && points >= 24 && power >= 800 && luck <= 10
                                            && squad.hasFlag(5) && squad.hasFlag(1) && agility >= 69 && roll > 50) {
                                        chosenSkill = 12;
                                    }
                                    if (!squad.hasFlag(13) && points >= 24 && power >= 850 && mood + focus >= 20 && v36 >= 48
                                            && v78 >= 3 && squad.hasFlag(3) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 13;
                                    }
                                }
                                // Skill 24 needs 23, 15 needs 24, and 7 needs 3.
                                if (GameData.level >= 4 && chosenSkill == -1) {
                                    if (!squad.hasFlag(24)) {
                                        if (points >= 24 && power >= 1000 && focus >= 32 && flag != 0
                                                && squad.hasFlag(23)) {
                                            chosenSkill = 24;
                                        }
                                    } else if (!squad.hasFlag(25) && points >= 32 && power >= 1100 && focus >= 36
                                            && flag != 0) {
                                        chosenSkill = 25;
                                    }
                                    if (!squad.hasFlag(15) && points >= 32 && power >= 1050 && mood >= 60 && v79 >= 2
                                            && squad.hasFlag(24) && (strength + agility >= 99 || roll > 50)) {
                                        chosenSkill = 15;
                                    }
                                    if (!squad.hasFlag(7) && points >= 32 && power >= 1150 && squad.hasFlag(3)
                                            && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 7;
                                    }
                                }
                                if (GameData.level >= 5 && chosenSkill == -1) {
                                    if (!squad.hasFlag(26) && points >= 32 && power >= 1200 && focus >= 36 && flag != 0
                                            && squad.hasFlag(25)) {
                                        chosenSkill = 26;
                                    }
                                    if (!squad.hasFlag(2) && points >= 32 && power >= 1250 && stat4 + stat3 >= 20
                                            && stat1 >= 2 && stat2 >= 2 && squad.hasFlag(12)
                                            && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 2;
                                    }
                                }
                                // Skill 6 needs both 9 and 13, and 9 needs 7 and 8, so it can only
                                // follow all of those.
                                if (GameData.level >= 6 && chosenSkill == -1) {
                                    if (!squad.hasFlag(27) && points >= 48 && power >= 1300 && focus >= 40 && flag != 0) {
                                        chosenSkill = 27;
                                    }
                                    if (!squad.hasFlag(9) && points >= 48 && power >= 1300 && squad.hasFlag(7)
                                            && squad.hasFlag(8) && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 9;
                                    }
                                    if (!squad.hasFlag(6) && points >= 48 && power >= 1350 && v36 >= 64 && v18 >= 30
                                            && squad.hasFlag(9) && squad.hasFlag(13) && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 6;
                                    }
                                }
                            }
                            // Units that fail eligibility or match nothing are passed over; the
                            // first unit with a match is the only one taught per visit.
                            if (chosenSkill == -1) {
                                continue;
                            }
                            selectedUnits[0] = unit;
                            selectedCount = 1;
                            // mark the skill as learned in the flag bit set
                            squad.values[chosenSkill / 16 + 11] |= 1 << chosenSkill % 16;
                            GameData.showMessage(MathUtil.text(217 + chosenSkill));
                            // Learning uses up the unit's stamina.
                            unit.setStamina(0);
                            GameScreen.appendText(unit.buildLabel(true));
                            GameScreen.appendText("▽");
                            GameScreen.appendNumber(162);
                            GameScreen.appendNumber(217 + chosenSkill);
                            GameScreen.appendText("▽");
                            GameScreen.appendNumber(134 + chosenSkill);
                            break;
                        }
                        // chosenSkill decides here, but it is only set together with
                        // selectedCount, so both agree.
                        if (chosenSkill != -1) {
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (tick == 15) {
                        // Skill 8 alone also closes and reopens a dialog.
                        if (chosenSkill == 8) {
                            GameScreen.closeDialog();
                            GameScreen.chooseDialog();
                        }
                        GameData.mainScene.repaint();
                        Point2 pos = selectedUnits[0].getAbsolutePosition();
                        // Effect 18 shows the skill id 30 pixels above the unit.
                        GameScreen.spawnEffect(18, chosenSkill, pos.x, pos.y - 30, selectedUnits[0].getDrawDepth() + 1, 0);
                        setState(12);
                        // Shows the base minus stage times the step from the skill's valueTable
                        // pair; skill 20 at stage 2 gives 500 - 2 * 1 = 498.
                        GameData.showNumber(valueTable[chosenSkill << 1] - GameData.stage * valueTable[(chosenSkill << 1) + 1]);
                    }
                    break;
                case 10: {
                    // A step that selects nobody, so the loop in update moves on to the next step
                    // in the same call.
                    selectedCount = 0;
                    setState(3);
                    break;
                }
                case 11:
                    if (tick == 0) {
                        selectedCount = 0;
                        // Every member still unplaced at this point is shown together, so this
                        // last step collects everyone the earlier steps left out.
                        for (int idx = 0; idx < memberCount; idx++) {
                            Pet unit;
                            if (isUnplaced(unit = members[idx])) {
                                selectedUnits[selectedCount++] = unit;
                            }
                        }
                        if (selectedCount > 0) {
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (tick == 15) {
                        // The text depends on the count: one label; two labels joined by text 167;
                        // or the first label with text 168 for three or more. Text 169 always
                        // closes it.
                        if (selectedCount == 1) {
                            GameScreen.appendText(selectedUnits[0].buildLabel(true));
                        }
                        if (selectedCount == 2) {
                            GameScreen.appendText(selectedUnits[0].buildLabel(true));
                            GameScreen.appendNumber(167);
                            GameScreen.appendText(selectedUnits[1].buildLabel(true));
                        }
                        if (selectedCount >= 3) {
                            GameScreen.appendText(selectedUnits[0].buildLabel(true));
                            GameScreen.appendNumber(168);
                        }
                        GameScreen.appendNumber(169);
                        setState(12);
                    }
                    break;
                case 8:
                    if (tick == 0) {
                        selectedCount = 0;
                        // Runs only on terrain 3 when cell.isFrozen(1) holds; otherwise the step
                        // is skipped.
                        if (cell.getTerrain() == 3 && cell.isFrozen(1)) {
                            selectedCount = 0;
                            for (int idx = 0; idx < memberCount; ++idx) {
                                Pet unit;
                                if (isUnplaced(unit = members[idx]) && unit.getStage() >= 2 && unit.isPure()) {
                                    // Unlike steps 6, 7 and 9, stamina here has no chiefBonus. The
                                    // chance is 10% up to 39, 30% for 40 to 79, 50% for 80 to 99,
                                    // and 0 for 100 or more.
                                    int stamina = unit.getStamina();
                                    int chance = 0;
                                    if (stamina <= 39) {
                                        chance = 10;
                                    }
                                    if (stamina >= 40 && stamina <= 79) {
                                        chance = 30;
                                    }
                                    if (stamina >= 80 && stamina <= 99) {
                                        chance = 50;
                                    }
                                    // Any nonzero cell.values[7] blocks the thaw.
                                    if (cell.values[7] != 0) {
                                        chance = 0;
                                    }
                                    // The first unit that succeeds thaws the cell and ends the
                                    // search, so at most one unit is selected.
                                    if (MathUtil.random() % 100 < chance) {
                                        cell.thaw(1);
                                        selectedUnits[selectedCount++] = unit;
                                        GameScreen.appendText(unit.buildLabel(true));
                                        GameScreen.appendNumber(179);
                                        break;
                                    }
                                }
                            }
                            if (selectedCount > 0) {
                                placeSelectedUnits();
                                GameData.levelMap.setMode(0);
                            } else {
                                setState(3);
                            }
                        } else {
                            setState(3);
                        }
                    } else if (tick == 15) {
                        // The action is set on the cell at tick 15, after the unit has been
                        // placed.
                        cell.setAction(8);
                        setState(12);
                    }
                    break;
                case 12:
                    // show the result text, then send the selected units back out
                    if (tick == 0) {
                        // At tick 0 the text queued by the step is flushed for display.
                        GameScreen.flushText();
                        MathUtil.setMode(1, null);
                    }
                    // Once the text is showing and MathUtil flag 1048576 is set, the result is
                    // dismissed: effects of kinds 1, 15 and 18 from steps 6 and 9 are ended and
                    // the shown units walk off.
                    if (GameScreen.hasText() && MathUtil.hasFlag(1048576)) {
                        GameScreen.clearText();
                        GameScreen.finishEffects(1);
                        GameScreen.finishEffects(15);
                        GameScreen.finishEffects(18);
                        MathUtil.setFlag(8);
                        MathUtil.clearFlag(0);
                        GameData.mainScene.repaint();
                        for (int idx = 0; idx < selectedCount; ++idx) {
                            Pet unit;
                            Point2 pos = (unit = selectedUnits[idx]).getOffset();
                            // Each unit moves 200 to the left of its current offset, mirroring the
                            // +200 start that placeSelectedUnits gives it; the third argument is
                            // again 12 plus a random 0 to 4.
                            unit.moveTo(pos.x - 200, pos.y, 12 + MathUtil.random() % 5, 1, false);
                        }
                        setTimer(1);
                    }
                    // Returning to state 3 with selectedCount still nonzero ends the loop in
                    // update, so the next step starts on the following call.
                    if (GameScreen.isTextReady() && tick >= 14) {
                        GameData.levelMap.setColor(0);
                        GameData.levelMap.setMode(1);
                        setState(3);
                    }
                    break;
                case 13:
                    // Final state: every member ages one round, the squad's units are restored and
                    // the members rejoin the squad.
                    MathUtil.setMode(1, null);

                    for (int idx = 0; idx < memberCount; idx++) {
                        Pet unit;
                        (unit = members[idx]).values[42]++;
                        // Each round gives 2 points. Every 8th value of values[42] grows stamina
                        // by 1, and every 4th raises values[19] by 1 through setLifespan and adds
                        // 1 hunger, so going from 7 to 8 triggers all three.
                        unit.addPoints(2);
                        if (unit.values[42] % 8 == 0) {
                            unit.growStamina(1);
                        }

                        if (unit.values[42] % 4 == 0) {
                            unit.setLifespan(unit.values[19] + 1);
                        }

                        if (unit.values[42] % 4 == 0) {
                            unit.addHunger(1);
                        }
                    }

                    squad.restoreAllUnits();

                    // Members are added back in capture order, reversing the removal in onEnter.
                    for (int idx = 0; idx < memberCount; idx++) {
                        squad.addUnit(members[idx]);
                        members[idx].finishMove();
                    }

                    GameData.levelMap.setColor(0);
                    GameData.levelMap.setMode(1);
                    // Reports the end of the run.
                    setResult(0);
                    break;
            }

        } while (getState() == 3 && selectedCount == 0);
    }

    /**
     * Lays out the selected units around a centre. Each one starts 200 to the right of its slot,
     * is sent to the slot, shown, and recorded in placedMembers.
     */
    private void placeSelectedUnits() {
        Point2[] offsets = new Point2[16];

        // All 16 offsets start at 0; entries beyond selectedCount are never read.
        for (int idx = 0; idx < 16; idx++) {
            offsets[idx] = new Point2(0, 0);
        }

        if (selectedCount == 1) {
            offsets[0].x = 0;
            offsets[0].y = 0;
        } else if (selectedCount == 2) {
            offsets[0].x = -16;
            offsets[0].y = 0;
            offsets[1].x = 16;
            offsets[1].y = 0;
        } else if (selectedCount == 3) {
            offsets[0].x = 0;
            offsets[0].y = 0;
            offsets[1].x = 32;
            offsets[1].y = 0;
            offsets[2].x = -32;
            offsets[2].y = 0;
        } else {
            // spread the units on an ellipse
            for (int idx = 0; idx < selectedCount; idx++) {
                // angle steps by 92160 / n in 1/256 units, which is 360 / n per unit, starting at
                // -90; with four units the angles are -90, 0, 90 and 180.
                int angle = -90 + (92160 / selectedCount * idx >> 8);
                // The radii grow with the count: x uses 36 + (544 * n >> 8) and y uses 12 plus the
                // same term, so four units give 44 and 20. The product is shifted right by 8 to
                // rescale the sin and cos results.
                offsets[idx].x = MathUtil.sin(angle) * (36 + (544 * selectedCount >> 8)) >> 8;
                offsets[idx].y = MathUtil.cos(angle) * (12 + (544 * selectedCount >> 8)) >> 8;
            }
        }

        for (int idx = 0; idx < selectedCount; idx++) {
            Pet unit;
            (unit = selectedUnits[idx]).setPosition(120, 144);
            unit.setOffset(offsets[idx].x + 200, offsets[idx].y);
            unit.moveTo(offsets[idx].x, offsets[idx].y, 12 + MathUtil.random() % 5, 2, false);
            unit.show();
            // Appending here is what makes isUnplaced reject the unit in later steps.
            placedMembers[placedCount++] = unit;
        }

    }

    /**
     * Searches by identity through the units placed so far in this run and returns true for any
     * unit not found there.
     */
    private static boolean isUnplaced(Pet unit) {
        for (int idx = 0; idx < placedCount; idx++) {
            if (placedMembers[idx] == unit) {
                return false;
            }
        }

        return true;
    }
}
