final class Unit extends Actor {
    private static int[] statDeltas;
    private static int[] hpDeltas;
    private static int[] baseStats;
    private static int[] startStats;
    private static int[] statSlots;
    private static int[] statMaxSlots;
    private static int[] rolls;

    public Unit(GridGame grid, int side) {
        count = 40;
        values = new int[40];
        values[0] = 2;
        values[4] = grid.values[1];
        values[5] = side;
    }

    public final void onEnter() {
        setAttr(4128);
        setAction(0);
    }

    public final void onPause() {
        int timer;
        int statusId;
        GridGame grid;
        int partyTimer;
        int stat;
        Unit member;
        if ((timer = values[15]) > 0) {
            values[15] = timer - 1;
            if (values[15] == 0) {
                values[10] = 0;
            }
        } else if ((statusId = values[16]) > 0) {
            values[16] = statusId - 1;
        }
        grid = getParty();
        partyTimer = grid.values[4];
        if (getStat(0) == 0) {
            if (values[17] != 0 || grid.cellAt(grid.getPlayerPos()) == this) {
                values[12] = 0;
            } else {
                values[12] = values[12] + 1;
            }
        } else {
            values[12] = 0;
        }
        if (values[7] == 1) {
            values[13] = values[13] + 1;
        } else {
            values[13] = 0;
        }
        if (values[7] == 2) {
            values[14] = values[14] + 1;
        } else {
            values[14] = 0;
        }
        // a failed overdrive or join attempt falls through to the later checks
        decide:
        if (!(values[10] != 0 || values[16] != 0 || values[19] != 0 || values[17] != 0)) {
            int action = values[6];
            boolean canOverdrive = !(action == 7 || action == 8);
            boolean shouldOverdrive = false;
            if (canOverdrive) {
                shouldOverdrive = partyTimer >= 30 && partyTimer <= 32
                        || partyTimer >= 60 && partyTimer <= 64
                        || partyTimer >= 90 && partyTimer <= 95
                        || partyTimer >= 120 && partyTimer <= 126
                        || partyTimer >= 150 && partyTimer <= 157
                        || partyTimer >= 180 && partyTimer <= 188
                        || partyTimer >= 210 && partyTimer <= 209
                        || partyTimer >= 240 && partyTimer <= 249
                        || partyTimer >= 270;
            }
            if (shouldOverdrive) {
                int found = 0;
                for (int cand = 0; cand < 4; cand++) {
                    member = getSlot(cand);
                    if (member.values[10] == 7 && member.values[15] <= 2) {
                        found = 1;
                    }
                }
                if (found != 0 && MathUtil.random() % 100 < 40) {
                    values[10] = 7;
                    values[15] = 3 + MathUtil.random() % 2;
                    values[16] = 4;
                    break decide;
                }
            }
            if (action == 0 && partyTimer >= 50 && values[12] >= 12
                    && MathUtil.random() % 100 < 80) {
                values[12] = 0;
                values[10] = 1;
                values[15] = 1 + MathUtil.random() % 2;
            } else {
                if ((action == 2 || action == 1) && !grid.hasFlag(511)
                        && partyTimer >= 10) {
                    int found = 0;
                    for (int cand = 0; cand < 4; cand++) {
                        member = getSlot(cand);
                        if (member.values[10] == 2 && member.values[15] <= 2) {
                            found = 1;
                        }
                    }
                    if ((values[13] >= 2 || found != 0)
                            && MathUtil.random() % 100 < 80) {
                        values[13] = 0;
                        values[10] = 2;
                        values[15] = 2 + MathUtil.random() % 3;
                        values[16] = 3;
                        break decide;
                    }
                }
                if (action == 4 && !grid.hasFlag(511) && partyTimer >= 20
                        && values[14] > 0) {
                    values[14] = 0;
                    values[10] = 3;
                    values[15] = 2 + MathUtil.random() % 2;
                } else if (action == 3 && !grid.hasFlag(511) && partyTimer >= 10
                        && values[13] > 0) {
                    values[13] = 0;
                    values[10] = 4;
                    values[15] = 2 + MathUtil.random() % 2;
                } else if (action == 4) {
                    if (partyTimer % 30 == 0) {
                        if (MathUtil.random() % 100 < 50) {
                            values[10] = 7;
                            values[15] = 3 + MathUtil.random() % 2;
                            values[16] = 4;
                        }
                    } else if (partyTimer % 5 == 0 && !grid.hasFlag(511)
                            && MathUtil.random() % 100 < 30) {
                        values[10] = 6;
                        values[15] = 3 + MathUtil.random() % 2;
                        values[16] = 2;
                    }
                }
            }
        }
        if (values[10] != 0 && values[7] != 0) {
            values[7] = 0;
        }
        GridGame grid1;
        grid1 = (GridGame) GameScreen.findNode(values[4]);
        int kind = grid1.values[5];
        int stance = values[7];
        int cond = values[10];
        int kindDelta = 0;
        int flagDelta = 0;
        int delta = 0;
        switch (kind) {
            case 1:
                kindDelta = 4 + MathUtil.random() % 5;
                break;
            case 3:
                kindDelta = -10 + MathUtil.random() % 3;
                break;
        }
        if (grid1.hasFlag(1)) {
            flagDelta = -3;
        }
        if (grid1.hasFlag(2)) {
            flagDelta = -5;
        }
        if (grid1.hasFlag(4)) {
            flagDelta = -10;
        }
        if (grid1.hasFlag(8)) {
            flagDelta = -15;
        }
        if (grid1.hasFlag(16)) {
            flagDelta = -18;
        }
        if (grid1.hasFlag(32)) {
            flagDelta = -15;
        }
        if (grid1.hasFlag(64)) {
            flagDelta = -10;
        }
        if (grid1.hasFlag(128)) {
            flagDelta = -5;
        }
        if (grid1.hasFlag(256)) {
            flagDelta = -3;
        }
        switch (stance) {
            case 1:
                flagDelta += 2 + MathUtil.random() % 2;
                break;
            case 2:
                flagDelta += -3 + MathUtil.random() % 2;
                break;
        }
        switch (cond) {
            default:
            case 0:
                break;
            case 2:
                delta = 4 + MathUtil.random() % 5;
                break;
            case 3:
                delta = -3 + MathUtil.random() % 2;
                break;
            case 4:
                delta = 6 + MathUtil.random() % 5;
                break;
            case 1:
            case 5:
                delta = -3 + MathUtil.random() % 2;
                break;
        }
        int total = values[8] + kindDelta + flagDelta + delta;
        values[9] = total;
        if (values[6] != 3 && values[9] <= 3) {
            setStance(3);
        }
        GridGame grid2 = (GridGame) GameScreen.findNode(values[4]);
        int treeId = grid2.values[5];
        int treeStance = values[7];
        for (stat = 1; stat < 8; stat++) {
            if (values[6] == 7) {
                break;
            }
            int tree = (treeId << 5) + (treeStance << 3) + stat;
            int curr = getStat(stat);
            int statDelta = statDeltas[tree];
            setStat(stat, curr + statDelta);
        }
        if (values[6] != 7) {
            int treeEntry = hpDeltas[(treeId << 2) + treeStance];
            int base = values[18];
            setHp(base + treeEntry);
        }
        switch (values[10]) {
            case 2:
                int hpw = values[18] << 8;
                setHp(hpw / 2 >> 8);
                break;
            case 3:
                for (stat = 1; stat < 8; stat++) {
                    int sw = getStat(stat) << 8;
                    setStat(stat, sw / 2 >> 8);
                }
                int hpw2 = values[18] >> 8;
                setHp(hpw2 / 2 << 8);
                break;
            case 4:
                for (stat = 1; stat < 8; stat++) {
                    int sw = getStat(stat) << 8;
                    setStat(stat, sw / 2 >> 8);
                }
                int hpw3 = values[18] << 8;
                setHp(hpw3 / 2 >> 8);
                break;
            case 5:
                for (stat = 1; stat < 8; stat++) {
                    int sw = getStat(stat) << 8;
                    setStat(stat, sw / 2 >> 8);
                }
                break;
            case 6:
            case 7:
                for (stat = 1; stat < 8; stat++) {
                    int sw = getStat(stat) << 8;
                    setStat(stat, sw / 2 >> 8);
                }
                break;
        }
        if (getStat(0) > 0) {
            for (stat = 1; stat < 8; stat++) {
                int sw = getStat(stat) << 8;
                setStat(stat, sw / 2 >> 8);
            }
        }
    }

    public final void setAction(int action) {
        values[6] = action;
        if (action == -1) {
            return;
        }
        int base = baseStats[action << 3];
        base += -4 + MathUtil.random() % 9;
        int maxHp = base * 358 >> 8;
        values[27] = maxHp < 0 ? 0 : (maxHp > 999 ? 999 : maxHp);
        setHp(base);
        rolls[0] = 0;
        rolls[1] = -1 + MathUtil.random() % 3;
        rolls[2] = -2 + MathUtil.random() % 5;
        rolls[3] = -4 + MathUtil.random() % 9;
        rolls[4] = -4 + MathUtil.random() % 9;
        rolls[5] = -4 + MathUtil.random() % 9;
        rolls[6] = -8 + MathUtil.random() % 17;
        rolls[7] = 0;
        for (int stat = 0; stat < 8; stat++) {
            if (stat == 0) {
                continue;
            }
            if (baseStats[(action << 3) + stat] == 0) {
                setStat(stat, 0);
                setMaxStat(stat, 0);
                continue;
            }
            int value = baseStats[(action << 3) + stat] + rolls[stat];
            setMaxStat(stat, value * 307 >> 8);
            setStat(stat, value);
        }
        setStat(0, 0);
        setMaxStat(0, 1);
        values[8] = startStats[((values[5] << 3) + values[5]) + action]
                + (-2 + MathUtil.random() % 5);
        values[9] = values[8];
    }

    public final int getAction() {
        return values[6];
    }

    public final int isSpecial() {
        int action;
        action = values[6];
        return action == 5 || action == 6 || action == 7 ? 1 : 0;
    }

    public final int getStat(int stat) {
        if (stat != 8) {
            return values[statSlots[stat]];
        }
        int sum = 0;
        for (int slot = 0; slot < 8; slot++) {
            sum += values[statSlots[slot]];
        }
        return sum;
    }

    public final int getMaxStat(int stat) {
        if (stat != 8) {
            return values[statMaxSlots[stat]];
        }
        int sum = 0;
        for (int slot = 0; slot < 8; slot++) {
            sum += values[statMaxSlots[slot]];
        }
        return sum;
    }

    public final void setStat(int stat, int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > getMaxStat(stat)) {
            value = getMaxStat(stat);
        }
        values[statSlots[stat]] = value;
    }

    private void setMaxStat(int stat, int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 99) {
            value = 99;
        }
        values[statMaxSlots[stat]] = value;
    }

    public final void setStance(int stance) {
        values[7] = stance;
    }

    public final void resetAction(int ignored) {
        values[10] = 0;
    }

    public final void clearTimer(int ignored) {
        values[15] = 0;
    }

    public final void startCooldown(int ignored) {
        values[16] = 3;
    }

    public final void setHp(int hp) {
        if (hp < 0) {
            hp = 0;
        }
        if (hp > getMaxHp()) {
            hp = getMaxHp();
        }
        values[18] = hp;
    }

    public final int getMaxHp() {
        if (values[9] <= 5) {
            return values[27] / 2;
        }
        return values[27];
    }

    public final void setSilenced(int silenced) {
        values[17] = silenced;
    }

    public final int getSilenced() {
        return values[17];
    }

    public final GridGame getParty() {
        return (GridGame) GameScreen.findNode(values[4]);
    }

    public final Unit getSlot(int slot) {
        return (Unit) GameScreen.findNode(values[slot + 36]);
    }

    public final void setSlot(int slot, Unit atr) {
        values[slot + 36] = atr.values[1];
    }

    public final boolean isFrozen(int ignored) {
        return (values[11] & 1) != 0;
    }

    public final void freeze(int ignored) {
        values[11] = values[11] | 1;
    }

    public final void thaw(int ignored) {
        values[11] = values[11] & ~1;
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
        hpDeltas = new int[16];
        hpDeltas[1] = 1;
        hpDeltas[5] = 2;
        hpDeltas[6] = 1;
        hpDeltas[8] = 2;
        hpDeltas[9] = 4;
        hpDeltas[10] = 8;
        hpDeltas[14] = -1;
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
        startStats = new int[90];
        startStats[5] = 4;
        startStats[6] = 5;
        startStats[7] = 4;
        startStats[9] = 10;
        startStats[10] = 9;
        startStats[11] = 8;
        startStats[12] = 13;
        startStats[13] = 10;
        startStats[14] = 8;
        startStats[15] = 9;
        startStats[16] = 8;
        startStats[17] = 9;
        startStats[18] = 18;
        startStats[19] = 17;
        startStats[20] = 16;
        startStats[21] = 21;
        startStats[22] = 18;
        startStats[23] = 16;
        startStats[24] = 17;
        startStats[25] = 16;
        startStats[26] = 17;
        startStats[27] = 24;
        startStats[28] = 23;
        startStats[29] = 22;
        startStats[30] = 27;
        startStats[31] = 24;
        startStats[32] = 22;
        startStats[33] = 23;
        startStats[34] = 22;
        startStats[35] = 23;
        startStats[36] = 27;
        startStats[37] = 26;
        startStats[38] = 25;
        startStats[39] = 30;
        startStats[40] = 27;
        startStats[41] = 25;
        startStats[42] = 26;
        startStats[43] = 25;
        startStats[44] = 26;
        startStats[45] = 26;
        startStats[46] = 25;
        startStats[47] = 24;
        startStats[48] = 29;
        startStats[49] = 27;
        startStats[50] = 24;
        startStats[51] = 25;
        startStats[52] = 24;
        startStats[53] = 25;
        startStats[54] = 24;
        startStats[55] = 23;
        startStats[56] = 22;
        startStats[57] = 27;
        startStats[58] = 24;
        startStats[59] = 22;
        startStats[60] = 23;
        startStats[61] = 22;
        startStats[62] = 23;
        startStats[63] = 22;
        startStats[64] = 21;
        startStats[65] = 20;
        startStats[66] = 25;
        startStats[67] = 22;
        startStats[68] = 20;
        startStats[69] = 21;
        startStats[70] = 20;
        startStats[71] = 21;
        startStats[77] = 17;
        startStats[78] = 18;
        startStats[79] = 17;
        startStats[86] = 12;
        startStats[87] = 13;
        startStats[88] = 13;
        statSlots = new int[] { 19, 20, 21, 22, 23, 24, 25, 26 };
        statMaxSlots = new int[] { 28, 29, 30, 31, 32, 33, 34, 35 };
        rolls = new int[8];
    }
}
