final class Unit extends Entity {
    private static int[] statDeltas;
    private static int[] hpDeltas;
    private static int[] baseStats;
    private static int[] startStats;
    private static int[] statSlots;
    private static int[] statMaxSlots;
    private static int[] rolls;

    public Unit(PuzzleBoard grid, int side) {
        dataLength = 40;
        data = new int[40];
        data[0] = 2;
        data[4] = grid.data[1];
        data[5] = side;
    }

    public final void onStart() {
        setPriority(4128);
        setAction(0);
    }

    public final void onPause() {
        int timer;
        int statusId;
        PuzzleBoard grid;
        int partyTimer;
        int stat;
        Unit member;
        if ((timer = data[15]) > 0) {
            data[15] = timer - 1;
            if (data[15] == 0) {
                data[10] = 0;
            }
        } else if ((statusId = data[16]) > 0) {
            data[16] = statusId - 1;
        }
        grid = getParty();
        partyTimer = grid.data[4];
        if (getStat(0) == 0) {
            if (data[17] != 0 || grid.getCell(grid.getCursor()) == this) {
                data[12] = 0;
            } else {
                data[12] = data[12] + 1;
            }
        } else {
            data[12] = 0;
        }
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
        // a failed overdrive or join attempt falls through to the later checks
        decide:
        if (!(data[10] != 0 || data[16] != 0 || data[19] != 0 || data[17] != 0)) {
            int action = data[6];
            boolean canOverdrive = !(action == 7 || action == 8);
            boolean shouldOverdrive = false;
            if (canOverdrive) {
                shouldOverdrive = partyTimer >= 30 && partyTimer <= 32
                        || partyTimer >= 60 && partyTimer <= 64
                        || partyTimer >= 90 && partyTimer <= 95
                        || partyTimer >= 120 && partyTimer <= 126
                        || partyTimer >= 150 && partyTimer <= 157
                        || partyTimer >= 180 && partyTimer <= 188
                        || partyTimer >= 210 && partyTimer <= 219
                        || partyTimer >= 240 && partyTimer <= 249
                        || partyTimer >= 270;
            }
            if (shouldOverdrive) {
                int found = 0;
                for (int cand = 0; cand < 4; cand++) {
                    member = getSlot(cand);
                    if (member.data[10] == 7 && member.data[15] <= 2) {
                        found = 1;
                    }
                }
                if (found != 0 && GameScreen2.nextRandom() % 100 < 40) {
                    data[10] = 7;
                    data[15] = 3 + GameScreen2.nextRandom() % 2;
                    data[16] = 4;
                    break decide;
                }
            }
            if (action == 0 && partyTimer >= 50 && data[12] >= 12
                    && GameScreen2.nextRandom() % 100 < 80) {
                data[12] = 0;
                data[10] = 1;
                data[15] = 1 + GameScreen2.nextRandom() % 2;
            } else {
                if ((action == 2 || action == 1) && !grid.hasFlag(511)
                        && partyTimer >= 10) {
                    int found = 0;
                    for (int cand = 0; cand < 4; cand++) {
                        member = getSlot(cand);
                        if (member.data[10] == 2 && member.data[15] <= 2) {
                            found = 1;
                        }
                    }
                    if ((data[13] >= 2 || found != 0)
                            && GameScreen2.nextRandom() % 100 < 80) {
                        data[13] = 0;
                        data[10] = 2;
                        data[15] = 2 + GameScreen2.nextRandom() % 3;
                        data[16] = 3;
                        break decide;
                    }
                }
                if (action == 4 && !grid.hasFlag(511) && partyTimer >= 20
                        && data[14] > 0) {
                    data[14] = 0;
                    data[10] = 3;
                    data[15] = 2 + GameScreen2.nextRandom() % 2;
                } else if (action == 3 && !grid.hasFlag(511) && partyTimer >= 10
                        && data[13] > 0) {
                    data[13] = 0;
                    data[10] = 4;
                    data[15] = 2 + GameScreen2.nextRandom() % 2;
                } else if (action == 4) {
                    if (partyTimer % 30 == 0) {
                        if (GameScreen2.nextRandom() % 100 < 50) {
                            data[10] = 7;
                            data[15] = 3 + GameScreen2.nextRandom() % 2;
                            data[16] = 4;
                        }
                    } else if (partyTimer % 5 == 0 && !grid.hasFlag(511)
                            && GameScreen2.nextRandom() % 100 < 30) {
                        data[10] = 6;
                        data[15] = 3 + GameScreen2.nextRandom() % 2;
                        data[16] = 2;
                    }
                }
            }
        }
        if (data[10] != 0 && data[7] != 0) {
            data[7] = 0;
        }
        PuzzleBoard grid1;
        grid1 = (PuzzleBoard) BattleScene.findObjectById(data[4]);
        int kind = grid1.data[5];
        int stance = data[7];
        int cond = data[10];
        int kindDelta = 0;
        int flagDelta = 0;
        int delta = 0;
        switch (kind) {
            case 1:
                kindDelta = 4 + GameScreen2.nextRandom() % 5;
                break;
            case 3:
                kindDelta = -10 + GameScreen2.nextRandom() % 3;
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
                flagDelta += 2 + GameScreen2.nextRandom() % 2;
                break;
            case 2:
                flagDelta += -3 + GameScreen2.nextRandom() % 2;
                break;
        }
        switch (cond) {
            default:
            case 0:
                break;
            case 2:
                delta = 4 + GameScreen2.nextRandom() % 5;
                break;
            case 3:
                delta = -3 + GameScreen2.nextRandom() % 2;
                break;
            case 4:
                delta = 6 + GameScreen2.nextRandom() % 5;
                break;
            case 1:
            case 5:
                delta = -3 + GameScreen2.nextRandom() % 2;
                break;
        }
        int total = data[8] + kindDelta + flagDelta + delta;
        data[9] = total;
        if (data[6] != 3 && data[9] <= 3) {
            setStance(3);
        }
        PuzzleBoard grid2 = (PuzzleBoard) BattleScene.findObjectById(data[4]);
        int treeId = grid2.data[5];
        int treeStance = data[7];
        for (stat = 1; stat < 8; stat++) {
            if (data[6] == 7) {
                break;
            }
            int tree = (treeId << 5) + (treeStance << 3) + stat;
            int curr = getStat(stat);
            int statDelta = statDeltas[tree];
            setStat(stat, curr + statDelta);
        }
        if (data[6] != 7) {
            int treeEntry = hpDeltas[(treeId << 2) + treeStance];
            int base = data[18];
            setHp(base + treeEntry);
        }
        switch (data[10]) {
            case 2:
                int hpw = data[18] << 8;
                setHp(hpw / 2 >> 8);
                break;
            case 3:
                for (stat = 1; stat < 8; stat++) {
                    int sw = getStat(stat) << 8;
                    setStat(stat, sw / 2 >> 8);
                }
                int hpw2 = data[18] << 8;
                setHp(hpw2 / 2 >> 8);
                break;
            case 4:
                for (stat = 1; stat < 8; stat++) {
                    int sw = getStat(stat) << 8;
                    setStat(stat, sw / 2 >> 8);
                }
                int hpw3 = data[18] << 8;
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
        data[6] = action;
        if (action == -1) {
            return;
        }
        int base = baseStats[action << 3];
        base += -4 + GameScreen2.nextRandom() % 9;
        int maxHp = base * 358 >> 8;
        data[27] = maxHp < 0 ? 0 : (maxHp > 999 ? 999 : maxHp);
        setHp(base);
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
        data[8] = startStats[((data[5] << 3) + data[5]) + action]
                + (-2 + GameScreen2.nextRandom() % 5);
        data[9] = data[8];
    }

    public final int getAction() {
        return data[6];
    }

    public final int isSpecial() {
        int action;
        action = data[6];
        return action == 5 || action == 6 || action == 7 ? 1 : 0;
    }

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
        if (value > 99) {
            value = 99;
        }
        data[statMaxSlots[stat]] = value;
    }

    public final void setStance(int stance) {
        data[7] = stance;
    }

    public final void resetAction(int ignored) {
        data[10] = 0;
    }

    public final void clearTimer(int ignored) {
        data[15] = 0;
    }

    public final void startCooldown(int ignored) {
        data[16] = 3;
    }

    public final void setHp(int hp) {
        if (hp < 0) {
            hp = 0;
        }
        if (hp > getMaxHp()) {
            hp = getMaxHp();
        }
        data[18] = hp;
    }

    public final int getMaxHp() {
        if (data[9] <= 5) {
            return data[27] / 2;
        }
        return data[27];
    }

    public final void setSilenced(int silenced) {
        data[17] = silenced;
    }

    public final int getSilenced() {
        return data[17];
    }

    public final PuzzleBoard getParty() {
        return (PuzzleBoard) BattleScene.findObjectById(data[4]);
    }

    public final Unit getSlot(int slot) {
        return (Unit) BattleScene.findObjectById(data[slot + 36]);
    }

    public final void setSlot(int slot, Unit atr) {
        data[slot + 36] = atr.data[1];
    }

    public final boolean isFrozen(int ignored) {
        return (data[11] & 1) != 0;
    }

    public final void freeze(int ignored) {
        data[11] = data[11] | 1;
    }

    public final void thaw(int ignored) {
        data[11] = data[11] & ~1;
    }

    // The loader calls this for a cell whose data[9] came back out of range; data[9] goes back to
    // the base value data[8], which the next onPause adjusts again.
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
