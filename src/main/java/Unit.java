/**
 * Simulates one cell of a PuzzleBoard, keeping all state in a 40-int data array: data[4] the
 * board's id, data[5] a row, data[6] the terrain and data[7] the stance. data[8] and data[9] hold
 * base and current temperature, data[10] a condition with timer data[15] and cooldown data[16],
 * data[18] food and data[27] its maximum. data[19..26] hold stats 0-7 with their maxima in
 * data[28..35], and data[36..39] hold neighbour ids. setAction rolls terrain-based starting values
 * from the static tables. Each onTurnEnd ticks timers and counters, may start a condition
 * (sometimes caught from a neighbour), then recomputes data[9] and applies month- and
 * stance-indexed growth and halvings.
 */
final class Unit extends Entity {
    /**
     * Indexed by (month << 5) + (stance << 3) + stat for months and stances 0-3; e.g. month 2,
     * stance 1, stat 2 gives 64 + 8 + 2 = 74, which adds 4.
     */
    private static int[] statDeltas;
    /**
     * Indexed by (month << 2) + stance; month 2, stance 2 gives index 10, adding 8 food.
     */
    private static int[] foodDeltas;
    /**
     * Nine terrain rows of 8 at (terrain << 3) + column; column 0 is starting food, columns 1-7
     * are stat bases, and a zero base locks that stat at 0.
     */
    private static int[] baseStats;
    /**
     * Ten rows of 9 at data[5] * 9 + terrain; row 2, terrain 3 gives index 21, a base of 21.
     */
    private static int[] baseTemperatures;
    /**
     * Map stats 0-7 to the data slots holding each value and maximum.
     */
    private static int[] statSlots;
    private static int[] statMaxSlots;
    /**
     * Shared scratch, overwritten by every setAction.
     */
    private static int[] rolls;

    public Unit(PuzzleBoard board, int row) {
        dataLength = 40;
        data = new int[40];
        data[0] = 2;
        // Stores the board's data[1], the id that BattleScene.findObjectById resolves in getParty.
        data[4] = board.data[1];
        data[5] = row;
    }

    public final void onStart() {
        setPriority(4128);
        // Every unit starts on terrain 0 with freshly rolled values.
        setAction(0);
    }

    public final void onTurnEnd() {
        int timer;
        int cooldown;
        PuzzleBoard board;
        int year;
        int stat;
        Unit neighbor;
        // The cooldown counts down only on turns that begin with the timer at 0, and the condition
        // clears when the timer hits 0; so timer 3 with cooldown 4 lets the next condition roll
        // seven turns later.
        if ((timer = data[15]) > 0) {
            data[15] = timer - 1;
            if (data[15] == 0) {
                data[10] = 0;
            }
        } else if ((cooldown = data[16]) > 0) {
            data[16] = cooldown - 1;
        }
        board = getParty();
        year = board.data[4];
        // data[12] counts turns in a row with stat 0 at 0 while data[17] is clear and the cell is
        // not under the board cursor; it drives condition 1.
        if (getStat(0) == 0) {
            if (data[17] != 0 || board.getCell(board.getCursor()) == this) {
                data[12] = 0;
            } else {
                data[12] = data[12] + 1;
            }
        } else {
            data[12] = 0;
        }
        // data[13] and data[14] count consecutive turns in stance 1 and in stance 2.
        if (data[7] == 1) {
            data[13] = data[13] + 1;
        } else {
            data[13] = 0;
        }
        if (data[7] == 2) {
            data[14] = data[14] + 1;
        } else {
            data[14] = 0;
        }
        // a failed spread of condition 7 or 2 from a neighbour falls through to the later checks
        decide:
        if (!(data[10] != 0 || data[16] != 0 || data[19] != 0 || data[17] != 0)) {
            int terrain = data[6];
            boolean canSpread = !(terrain == 7 || terrain == 8);
            boolean inSpreadYears = false;
            if (canSpread) {
                // The windows widen by one year per band, e.g. 60-64 and then 90-95, and from 270
                // on every year qualifies; terrains 7 and 8 never catch this spread.
                inSpreadYears = year >= 30 && year <= 32
                        || year >= 60 && year <= 64
                        || year >= 90 && year <= 95
                        || year >= 120 && year <= 126
                        || year >= 150 && year <= 157
                        || year >= 180 && year <= 188
                        || year >= 210 && year <= 219
                        || year >= 240 && year <= 249
                        || year >= 270;
            }
            if (inSpreadYears) {
                int found = 0;
                // Any of the four neighbours with condition 7 and at most 2 turns left can pass it
                // on.
                for (int cand = 0; cand < 4; cand++) {
                    neighbor = getSlot(cand);
                    if (neighbor.data[10] == 7 && neighbor.data[15] <= 2) {
                        found = 1;
                    }
                }
                // A 40 percent chance, then a timer of 3 or 4 for a non-negative nextRandom() and
                // a cooldown of 4.
                if (found != 0 && GameScreen2.nextRandom() % 100 < 40) {
                    data[10] = 7;
                    data[15] = 3 + GameScreen2.nextRandom() % 2;
                    data[16] = 4;
                    break decide;
                }
            }
            // On terrain 0 from year 50, twelve idle turns give an 80 percent chance of condition
            // 1 for 1-2 turns, with no cooldown.
            if (terrain == 0 && year >= 50 && data[12] >= 12
                    && GameScreen2.nextRandom() % 100 < 80) {
                data[12] = 0;
                data[10] = 1;
                data[15] = 1 + GameScreen2.nextRandom() % 2;
            } else {
                // Condition 2 needs terrain 1 or 2, year 10 or later, and either two turns in
                // stance 1 or a neighbour in condition 2 with at most 2 turns left.
                if ((terrain == 2 || terrain == 1) && !board.hasFlag(511)
                        && year >= 10) {
                    int found = 0;
                    for (int cand = 0; cand < 4; cand++) {
                        neighbor = getSlot(cand);
                        if (neighbor.data[10] == 2 && neighbor.data[15] <= 2) {
                            found = 1;
                        }
                    }
                    if ((data[13] >= 2 || found != 0)
                            && GameScreen2.nextRandom() % 100 < 80) {
                        data[13] = 0;
                        data[10] = 2;
                        // Lasts 2 to 4 turns for a non-negative nextRandom(), followed by a
                        // cooldown of 3.
                        data[15] = 2 + GameScreen2.nextRandom() % 3;
                        data[16] = 3;
                        break decide;
                    }
                }
                // Conditions 3 and 4 need no roll: one turn in stance 2 on terrain 4, or in stance
                // 1 on terrain 3, is enough.
                if (terrain == 4 && !board.hasFlag(511) && year >= 20
                        && data[14] > 0) {
                    data[14] = 0;
                    data[10] = 3;
                    data[15] = 2 + GameScreen2.nextRandom() % 2;
                } else if (terrain == 3 && !board.hasFlag(511) && year >= 10
                        && data[13] > 0) {
                    data[13] = 0;
                    data[10] = 4;
                    data[15] = 2 + GameScreen2.nextRandom() % 2;
                } else if (terrain == 4) {
                    if (year % 30 == 0) {
                        if (GameScreen2.nextRandom() % 100 < 50) {
                            data[10] = 7;
                            data[15] = 3 + GameScreen2.nextRandom() % 2;
                            data[16] = 4;
                        }
                    } else if (year % 5 == 0 && !board.hasFlag(511)
                            && GameScreen2.nextRandom() % 100 < 30) {
                        data[10] = 6;
                        data[15] = 3 + GameScreen2.nextRandom() % 2;
                        data[16] = 2;
                    }
                }
            }
        }
        // Any active condition resets the stance to 0.
        if (data[10] != 0 && data[7] != 0) {
            data[7] = 0;
        }
        PuzzleBoard board1;
        // Same lookup as getParty; month is the board's data[5].
        board1 = (PuzzleBoard) BattleScene.findObjectById(data[4]);
        int month = board1.data[5];
        int weather = data[7];
        int condition = data[10];
        int monthDelta = 0;
        int phaseDelta = 0;
        int conditionDelta = 0;
        // Month 1 warms by 4-8 and month 3 cools by 8-10 for non-negative rolls; other months add
        // nothing.
        switch (month) {
            case 1:
                monthDelta = 4 + GameScreen2.nextRandom() % 5;
                break;
            case 3:
                monthDelta = -10 + GameScreen2.nextRandom() % 3;
                break;
        }
        // Each set flag overwrites phaseDelta, so the last one checked wins: with flags 16 and 256
        // both set the result is -3, not -18.
        if (board1.hasFlag(1)) {
            phaseDelta = -3;
        }
        if (board1.hasFlag(2)) {
            phaseDelta = -5;
        }
        if (board1.hasFlag(4)) {
            phaseDelta = -10;
        }
        if (board1.hasFlag(8)) {
            phaseDelta = -15;
        }
        if (board1.hasFlag(16)) {
            phaseDelta = -18;
        }
        if (board1.hasFlag(32)) {
            phaseDelta = -15;
        }
        if (board1.hasFlag(64)) {
            phaseDelta = -10;
        }
        if (board1.hasFlag(128)) {
            phaseDelta = -5;
        }
        if (board1.hasFlag(256)) {
            phaseDelta = -3;
        }
        // Stance 1 adds 2-3 and stance 2 subtracts 2-3.
        switch (weather) {
            case 1:
                phaseDelta += 2 + GameScreen2.nextRandom() % 2;
                break;
            case 2:
                phaseDelta += -3 + GameScreen2.nextRandom() % 2;
                break;
        }
        // Conditions 6 and 7, and any unlisted value, add nothing.
        switch (condition) {
            default:
            case 0:
                break;
            case 2:
                conditionDelta = 4 + GameScreen2.nextRandom() % 5;
                break;
            case 3:
                conditionDelta = -3 + GameScreen2.nextRandom() % 2;
                break;
            case 4:
                conditionDelta = 6 + GameScreen2.nextRandom() % 5;
                break;
            case 1:
            case 5:
                conditionDelta = -3 + GameScreen2.nextRandom() % 2;
                break;
        }
        // Rebuilt from the base each turn, so deltas never build up: base 20 in month 3 (roll -10)
        // with flag 16 (-18) gives -8.
        data[9] = data[8] + monthDelta + phaseDelta + conditionDelta;
        // Except on terrain 3, a temperature of 3 or less forces stance 3; growthWeather is read
        // after this, so the stance-3 rows apply this same turn.
        if (data[6] != 3 && data[9] <= 3) {
            setStance(3);
        }
        PuzzleBoard board2 = (PuzzleBoard) BattleScene.findObjectById(data[4]);
        int growthMonth = board2.data[5];
        int growthWeather = data[7];
        // Terrain 7 skips growth entirely; each stat goes through setStat, so it stays between 0
        // and its maximum.
        for (stat = 1; stat < 8; stat++) {
            if (data[6] == 7) {
                break;
            }
            int growthIndex = (growthMonth << 5) + (growthWeather << 3) + stat;
            setStat(stat, getStat(stat) + statDeltas[growthIndex]);
        }
        if (data[6] != 7) {
            // setHp clamps to getMaxHp, which is halved while data[9] is 5 or less.
            setHp(data[18] + foodDeltas[(growthMonth << 2) + growthWeather]);
        }
        // Condition 2 halves food, 3 and 4 halve stats 1-7 and food, and 5, 6 and 7 halve stats
        // only; condition 1 halves nothing.
        switch (data[10]) {
            case 2:
                // Shift up, halve, shift down: for non-negative values this is a floor halving,
                // e.g. 37 becomes 9472 / 2 >> 8 = 18.
                int scaledFood = data[18] << 8;
                setHp(scaledFood / 2 >> 8);
                break;
            case 3:
                for (stat = 1; stat < 8; stat++) {
                    int scaledStat = getStat(stat) << 8;
                    setStat(stat, scaledStat / 2 >> 8);
                }
                int scaledFood2 = data[18] << 8;
                setHp(scaledFood2 / 2 >> 8);
                break;
            case 4:
                for (stat = 1; stat < 8; stat++) {
                    int scaledStat = getStat(stat) << 8;
                    setStat(stat, scaledStat / 2 >> 8);
                }
                int scaledFood3 = data[18] << 8;
                setHp(scaledFood3 / 2 >> 8);
                break;
            case 5:
                for (stat = 1; stat < 8; stat++) {
                    int scaledStat = getStat(stat) << 8;
                    setStat(stat, scaledStat / 2 >> 8);
                }
                break;
            case 6:
            case 7:
                for (stat = 1; stat < 8; stat++) {
                    int scaledStat = getStat(stat) << 8;
                    setStat(stat, scaledStat / 2 >> 8);
                }
                break;
        }
        // A nonzero stat 0 halves stats 1-7 again, so condition 5 with stat 0 set quarters them.
        if (getStat(0) > 0) {
            for (stat = 1; stat < 8; stat++) {
                int scaledStat = getStat(stat) << 8;
                setStat(stat, scaledStat / 2 >> 8);
            }
        }
    }

    /**
     * Terrain -1 is only recorded; any other terrain indexes baseStats and baseTemperatures and
     * must be 0-8.
     */
    public final void setAction(int terrain) {
        data[6] = terrain;
        if (terrain == -1) {
            return;
        }
        int food = baseStats[terrain << 3];
        food += -4 + GameScreen2.nextRandom() % 9;
        // The food maximum is food times 358/256, clamped to 0-999: 32 food gives 11456 >> 8 = 44.
        int maxFood = food * 358 >> 8;
        data[27] = maxFood < 0 ? 0 : (maxFood > 999 ? 999 : maxFood);
        // data[9] is set only at the end of this method, so this clamp uses the previous
        // temperature; a new unit has data[9] at 0, so 32 food becomes half of 44, i.e. 22.
        setHp(food);
        // Per-stat jitter for stats 1-6 reaches 1, 2, 4, 4, 4 and 8 either way for non-negative
        // rolls; stats 0 and 7 get none.
        rolls[0] = 0;
        rolls[1] = -1 + GameScreen2.nextRandom() % 3;
        rolls[2] = -2 + GameScreen2.nextRandom() % 5;
        rolls[3] = -4 + GameScreen2.nextRandom() % 9;
        rolls[4] = -4 + GameScreen2.nextRandom() % 9;
        rolls[5] = -4 + GameScreen2.nextRandom() % 9;
        rolls[6] = -8 + GameScreen2.nextRandom() % 17;
        rolls[7] = 0;
        for (int stat = 0; stat < 8; stat++) {
            if (stat == 0) {
                continue;
            }
            // A zero base keeps both stat and maximum at 0, so later setStat calls clamp it to 0.
            if (baseStats[(terrain << 3) + stat] == 0) {
                setStat(stat, 0);
                setMaxStat(stat, 0);
                continue;
            }
            int value = baseStats[(terrain << 3) + stat] + rolls[stat];
            // The maximum is set first because setStat clamps to it; value 50 gets a maximum of 50
            // * 307 >> 8 = 59.
            setMaxStat(stat, value * 307 >> 8);
            setStat(stat, value);
        }
        // With maximum 1, stat 0 can only ever be 0 or 1.
        setStat(0, 0);
        setMaxStat(0, 1);
        // Indexes row data[5] times 9 plus terrain, with jitter of up to 2 either way; data[9]
        // starts equal to it.
        data[8] = baseTemperatures[((data[5] << 3) + data[5]) + terrain]
                + (-2 + GameScreen2.nextRandom() % 5);
        data[9] = data[8];
    }

    public final int getTerrain() {
        return data[6];
    }

    public final int isSpecial() {
        int terrain;
        terrain = data[6];
        return terrain == 5 || terrain == 6 || terrain == 7 ? 1 : 0;
    }

    /**
     * Stat 8 returns the sum of all eight values; getMaxStat does the same for maxima.
     */
    public final int getStat(int stat) {
        if (stat != 8) {
            return data[statSlots[stat]];
        }
        int sum = 0;
        for (int slot = 0; slot < 8; slot++) {
            sum += data[statSlots[slot]];
        }
        return sum;
    }

    public final int getMaxStat(int stat) {
        if (stat != 8) {
            return data[statMaxSlots[stat]];
        }
        int sum = 0;
        for (int slot = 0; slot < 8; slot++) {
            sum += data[statMaxSlots[slot]];
        }
        return sum;
    }

    /**
     * stat must be 0-7 here, as statSlots has eight entries; the value is clamped from 0 up to the
     * current maximum.
     */
    public final void setStat(int stat, int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > getMaxStat(stat)) {
            value = getMaxStat(stat);
        }
        data[statSlots[stat]] = value;
    }

    private void setMaxStat(int stat, int value) {
        if (value < 0) {
            value = 0;
        }
        // Maxima are capped at 99.
        if (value > 99) {
            value = 99;
        }
        data[statMaxSlots[stat]] = value;
    }

    public final void setStance(int stance) {
        data[7] = stance;
    }

    /**
     * The argument is ignored here, as in clearTimer and startCooldown.
     */
    public final void resetAction(int ignored) {
        data[10] = 0;
    }

    public final void clearTimer(int ignored) {
        data[15] = 0;
    }

    /**
     * Three turns, counted down only once the timer has reached 0.
     */
    public final void startCooldown(int ignored) {
        data[16] = 3;
    }

    public final void setHp(int food) {
        if (food < 0) {
            food = 0;
        }
        if (food > getMaxHp()) {
            food = getMaxHp();
        }
        data[18] = food;
    }

    /**
     * Halved, rounding down, while data[9] is 5 or less: a maximum of 45 gives 22.
     */
    public final int getMaxHp() {
        if (data[9] <= 5) {
            return data[27] / 2;
        }
        return data[27];
    }

    /**
     * A nonzero value blocks new conditions and keeps the data[12] idle count at 0.
     */
    public final void setSilenced(int highlight) {
        data[17] = highlight;
    }

    public final int getSilenced() {
        return data[17];
    }

    public final PuzzleBoard getParty() {
        return (PuzzleBoard) BattleScene.findObjectById(data[4]);
    }

    /**
     * Directions 0-3 read neighbour ids from data[36..39], as stored by setSlot.
     */
    public final Unit getSlot(int direction) {
        return (Unit) BattleScene.findObjectById(data[direction + 36]);
    }

    public final void setSlot(int direction, Unit neighbor) {
        data[direction + 36] = neighbor.data[1];
    }

    public final boolean isFrozen(int ignored) {
        // Bit 0 of data[11] is the frozen flag; freeze and thaw keep the other bits.
        return (data[11] & 1) != 0;
    }

    public final void freeze(int ignored) {
        data[11] = data[11] | 1;
    }

    public final void thaw(int ignored) {
        data[11] = data[11] & ~1;
    }

    // The loader calls this for a cell whose data[9] came back out of range; data[9] goes back to
    // the base value data[8], which the next onTurnEnd adjusts again.
    public final void reset() {
        data[9] = data[8];
    }

    static {
        statDeltas = new int[128];
        statDeltas[7] = -1;
        statDeltas[9] = 1;
        statDeltas[10] = 1;
        statDeltas[11] = 1;
        statDeltas[12] = 1;
        statDeltas[13] = 1;
        statDeltas[14] = 1;
        statDeltas[15] = 1;
        statDeltas[23] = -2;
        statDeltas[41] = 2;
        statDeltas[42] = 2;
        statDeltas[43] = 2;
        statDeltas[44] = 2;
        statDeltas[45] = 2;
        statDeltas[46] = 2;
        statDeltas[49] = 1;
        statDeltas[50] = 1;
        statDeltas[51] = 1;
        statDeltas[52] = 1;
        statDeltas[53] = 1;
        statDeltas[54] = 1;
        statDeltas[65] = 1;
        statDeltas[66] = 2;
        statDeltas[67] = 2;
        statDeltas[68] = 2;
        statDeltas[69] = 2;
        statDeltas[70] = 2;
        statDeltas[71] = 1;
        statDeltas[73] = 2;
        statDeltas[74] = 4;
        statDeltas[75] = 4;
        statDeltas[76] = 4;
        statDeltas[77] = 4;
        statDeltas[78] = 4;
        statDeltas[82] = 1;
        statDeltas[83] = 1;
        statDeltas[84] = 1;
        statDeltas[85] = 1;
        statDeltas[86] = 1;
        statDeltas[113] = -1;
        statDeltas[114] = -1;
        statDeltas[115] = -1;
        statDeltas[116] = -1;
        statDeltas[117] = -1;
        statDeltas[118] = -1;
        statDeltas[119] = -1;
        // Nonzero entries cover month 0 stance 1, month 1 stances 1-2, month 2 stances 0-2, and a
        // loss at month 3 stance 2.
        foodDeltas = new int[16];
        foodDeltas[1] = 1;
        foodDeltas[5] = 2;
        foodDeltas[6] = 1;
        foodDeltas[8] = 2;
        foodDeltas[9] = 4;
        foodDeltas[10] = 8;
        foodDeltas[14] = -1;
        // The terrain-8 row at index 64 gives 100 starting food, 8 for stat 1 and 50 for stats 3
        // and 4.
        baseStats = new int[72];
        baseStats[0] = 30;
        baseStats[1] = 16;
        baseStats[2] = 30;
        baseStats[3] = 50;
        baseStats[4] = 60;
        baseStats[8] = 99;
        baseStats[9] = 2;
        baseStats[10] = 4;
        baseStats[11] = 8;
        baseStats[12] = 10;
        baseStats[16] = 50;
        baseStats[17] = 1;
        baseStats[18] = 6;
        baseStats[19] = 16;
        baseStats[20] = 16;
        baseStats[24] = 16;
        baseStats[26] = 4;
        baseStats[27] = 6;
        baseStats[28] = 6;
        baseStats[32] = 40;
        baseStats[33] = 4;
        baseStats[34] = 20;
        baseStats[35] = 40;
        baseStats[36] = 30;
        baseStats[40] = 20;
        baseStats[46] = 20;
        baseStats[47] = 2;
        baseStats[48] = 20;
        baseStats[53] = 30;
        baseStats[54] = 60;
        baseStats[64] = 100;
        baseStats[65] = 8;
        baseStats[67] = 50;
        baseStats[68] = 50;
        // In row 0, terrains 0-4 and 8 have a base of 0, so they start there at 0 plus jitter.
        baseTemperatures = new int[90];
        baseTemperatures[5] = 4;
        baseTemperatures[6] = 5;
        baseTemperatures[7] = 4;
        baseTemperatures[9] = 10;
        baseTemperatures[10] = 9;
        baseTemperatures[11] = 8;
        baseTemperatures[12] = 13;
        baseTemperatures[13] = 10;
        baseTemperatures[14] = 8;
        baseTemperatures[15] = 9;
        baseTemperatures[16] = 8;
        baseTemperatures[17] = 9;
        baseTemperatures[18] = 18;
        baseTemperatures[19] = 17;
        baseTemperatures[20] = 16;
        baseTemperatures[21] = 21;
        baseTemperatures[22] = 18;
        baseTemperatures[23] = 16;
        baseTemperatures[24] = 17;
        baseTemperatures[25] = 16;
        baseTemperatures[26] = 17;
        baseTemperatures[27] = 24;
        baseTemperatures[28] = 23;
        baseTemperatures[29] = 22;
        baseTemperatures[30] = 27;
        baseTemperatures[31] = 24;
        baseTemperatures[32] = 22;
        baseTemperatures[33] = 23;
        baseTemperatures[34] = 22;
        baseTemperatures[35] = 23;
        baseTemperatures[36] = 27;
        baseTemperatures[37] = 26;
        baseTemperatures[38] = 25;
        baseTemperatures[39] = 30;
        baseTemperatures[40] = 27;
        baseTemperatures[41] = 25;
        baseTemperatures[42] = 26;
        baseTemperatures[43] = 25;
        baseTemperatures[44] = 26;
        baseTemperatures[45] = 26;
        baseTemperatures[46] = 25;
        baseTemperatures[47] = 24;
        baseTemperatures[48] = 29;
        baseTemperatures[49] = 27;
        baseTemperatures[50] = 24;
        baseTemperatures[51] = 25;
        baseTemperatures[52] = 24;
        baseTemperatures[53] = 25;
        baseTemperatures[54] = 24;
        baseTemperatures[55] = 23;
        baseTemperatures[56] = 22;
        baseTemperatures[57] = 27;
        baseTemperatures[58] = 24;
        baseTemperatures[59] = 22;
        baseTemperatures[60] = 23;
        baseTemperatures[61] = 22;
        baseTemperatures[62] = 23;
        baseTemperatures[63] = 22;
        baseTemperatures[64] = 21;
        baseTemperatures[65] = 20;
        baseTemperatures[66] = 25;
        baseTemperatures[67] = 22;
        baseTemperatures[68] = 20;
        baseTemperatures[69] = 21;
        baseTemperatures[70] = 20;
        baseTemperatures[71] = 21;
        baseTemperatures[77] = 17;
        baseTemperatures[78] = 18;
        baseTemperatures[79] = 17;
        baseTemperatures[86] = 12;
        baseTemperatures[87] = 13;
        baseTemperatures[88] = 13;
        // Stat 0 lives in data[19] with its maximum in data[28]; stat 7 lives in data[26] and
        // data[35].
        statSlots = new int[] { 19, 20, 21, 22, 23, 24, 25, 26 };
        statMaxSlots = new int[] { 28, 29, 30, 31, 32, 33, 34, 35 };
        rolls = new int[8];
    }
}
