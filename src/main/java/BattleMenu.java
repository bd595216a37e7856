final class BattleMenu extends GameState {

    private static Squad player;
    private static Unit party;
    private static Pet[] units;
    private static Pet[] placedUnits;
    private static Pet[] selectedUnits;
    private static int unitCount;
    private static int placedCount;
    private static int selectedCount;
    private static int stepIndex;
    private static int costValue;
    private static int chosenSkill;
    private static int levelBonus;
    private static int phase;

    private static int[] stepSequence;
    private static int[] probTable;
    private static int[] valueTable;
    private static Point2[] offsetTable;
    private static final int[] scaleTable;
    static {
        // states visited in order from state 3
        stepSequence = new int[]{5, 7, 6, 9, 10, 8, 11};

        // 8 rows of 6 values, indexed by slot * 6 + roll
        probTable = new int[]{0, 50, 70, 90, 120, 150, 0, 10, 15, 20, 40, 50, 0, 20, 25, 30, 50, 0, 0, 5, 10, 15, 30, 0, 1, 3, 5, 10, 20, 0, 0, 5, 10, 15, 0, 0, 1, 3, 5, 10, 0, 0, 0, 30, 40, 50, 0, 80};

        valueTable = new int[]{1500, 2, 1000, 2, 5000, 2, 1500, 2, 1000, 2, 1000, 2, 10000, 5, 3000, 3, 1500, 2, 10000, 5, 1500, 2, 1500, 2, 1500, 2, 1500, 2, 1500, 2, 3000, 3, 100, 1, 200, 1, 300, 1, 400, 1, 500, 1, 600, 1, 700, 1, 800, 1, 900, 1, 1000, 1, 1200, 1, 1300, 1};

        offsetTable = new Point2[]{new Point2(0, 0), new Point2(8, -26), new Point2(-8, -16), new Point2(8, -6)};

        scaleTable = new int[]{1, 2, 3, 5};
    }

    public BattleMenu(Squad p) {
        player = p;
        player.refreshAllUnits();
        party = player.getOwner();
    }

    public final boolean onEnter() {
        setPending(1792);
        units = new Pet[16];
        selectedUnits = new Pet[16];
        placedUnits = new Pet[16];
        stepIndex = 0;
        placedCount = 0;
        levelBonus = 0;
        selectedCount = 0;
        int faction3;
        if ((faction3 = player.countByFaction(3)) > 0) {
            unitCount = 0;
            for (int idx = 0; idx < faction3; idx++) {
                Pet unit;
                if ((unit = player.findUnitByFaction(3, idx)).isReady()) {
                    units[unitCount++] = unit;
                    if (unit.values[23] == 1) {
                        levelBonus = (unit.values[36] << 8) / 8 + 255 >> 8;
                    }
                }
            }
            if (unitCount > 0) {
                for (int idx = 0; idx < unitCount; idx++) {
                    player.removeUnit(units[idx]);
                }
                GameData.levelMap.setMode(1);
                return true;
            }
        }
        onExit();
        return false;
    }

    public final void onExit() {
        placedUnits = null;
        selectedUnits = null;
        units = null;
    }

    public final void update() {
        phase = getTimer();
        do {
            switch (getState()) {
                case 0: {
                    // pair up units as rivals
                    Pet[] leftUnits = new Pet[unitCount];
                    Pet[] rightUnits = new Pet[unitCount];
                    int leftCount = 0;
                    int rightCount = 0;
                    for (int idx = 0; idx < unitCount; idx++) {
                        Pet unit;
                        if ((unit = units[idx]).isInBand() && unit.values[41] == 0 && unit.values[39] == 0) {
                            if (unit.values[17] == 1) {
                                leftUnits[leftCount++] = unit;
                            } else {
                                rightUnits[rightCount++] = unit;
                            }
                        }
                    }
                    if (rightCount > 0 && leftCount > 0) {
                        for (int idx = 0; idx < leftCount; ++idx) {
                            if (leftUnits[idx].isCooldown()) {
                                leftUnits[idx] = null;
                            }
                        }

                        for (int idx = 0; idx < rightCount; idx++) {
                            Pet unit;
                            if ((unit = rightUnits[idx]) != null) {
                                for (int inner = 0; inner < leftCount; inner++) {
                                    Pet partner;
                                    if ((partner = leftUnits[inner]) != null && partner.getRival() == unit) {
                                        rightUnits[idx] = null;
                                        leftUnits[inner] = null;
                                        break;
                                    }
                                }
                            }
                        }

                        for (int idx = 0; idx < rightCount; ++idx) {
                            Pet unit;
                            if ((unit = rightUnits[idx]) != null) {
                                Pet partner = leftUnits[MathUtil.random() % leftCount];
                                int chance = 0;
                                if (partner != null) {
                                    if (!unit.hasRival()) {
                                        if (!partner.hasRival()) {

                                            if (MathUtil.random() % 100 < 80) {
                                                chance = 1;
                                            }
                                        } else if (MathUtil.random() % 100 < 30) {
                                            chance = 1;
                                        }
                                    } else if (unit.isLocked()) {
                                        if (!partner.hasRival()) {
                                            if (MathUtil.random() % 100 < 50) {
                                                chance = 1;
                                            }
                                        } else if (MathUtil.random() % 100 < 10) {
                                            chance = 1;
                                        }
                                    }
                                }
                                if (chance != 0) {
                                    if (unit.getRival() != null) {
                                        unit.getRival().setRival(null);
                                    }
                                    if (partner.getRival() != null) {
                                        partner.getRival().setRival(null);
                                    }
                                    unit.setRival(partner);
                                    partner.setRival(unit);
                                }
                            }
                        }
                    }

                    setState(3);
                    break;
                }
                case 3:
                    if (stepIndex < 7) {
                        setState(stepSequence[stepIndex++]);
                    } else {
                        setState(13);
                    }
                    break;
                case 5:
                    if (phase == 0) {
                        selectedCount = 0;
                        for (int idx = 0; idx < unitCount; ++idx) {
                            Pet unit;
                            if (isUnplaced(unit = units[idx]) && (unit.values[41] > 0 || unit.values[39] > 0)) {
                                selectedUnits[selectedCount++] = unit;
                            }
                        }
                        if (selectedCount > 0) {
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (phase == 15) {
                        for (int idx = 0; idx < selectedCount; idx++) {
                            Pet unit;
                            if ((unit = selectedUnits[idx]).values[41] > 0) {
                                int level = unit.values[41];
                                Point2 pos = unit.getAbsolutePosition();
                                GameScreen.spawnEffect(17, 0, pos.x + offsetTable[level].x, pos.y + offsetTable[level].y, unit.getDepth() - 2, 1);
                                unit.addCount(-1);
                            }
                            if (unit.values[39] > 0) {
                                unit.addTier(-1);
                            }
                        }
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
                    if (phase == 0) {
                        selectedCount = 0;
                        int pick = MathUtil.random() % unitCount;
                        int action = party.getAction();
                        Pet unit;
                        if (isUnplaced(unit = units[pick]) && unit.getStage() >= 2 && unit.isPure() && action != 6
                                && action != 5) {
                            int stamina = unit.getStamina() + levelBonus;
                            int chance = 0;
                            if (stamina <= 39) {
                                chance = 3;
                                costValue = 5;
                            }
                            if (stamina >= 40 && stamina <= 79) {
                                chance = 5;
                                costValue = 10;
                            }
                            if (stamina >= 80) {
                                chance = 15;
                                costValue = 20;
                            }
                            switch (party.values[7]) {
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
                            GameScreen.appendText(TextUtil.format(costValue, 5, false, true));
                            GameScreen.appendNumber(173);
                            player.addSupplies(costValue);
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (phase == 15) {
                        int tier = 0;
                        if (costValue >= 10) {
                            tier = 1;
                        }
                        if (costValue >= 20) {
                            tier = 2;
                        }
                        GameScreen.spawnEffect(1, tier, 120, 185, selectedUnits[0].getDepth() - 100, 0);
                        GameScreen.spawnEffect(15, costValue, 120, 169, selectedUnits[0].getDepth() - 101, 4);
                        setState(12);
                    }
                    break;
                case 7:
                    if (phase == 0) {
                        selectedCount = 0;
                        if (party.values[7] != 3) {
                            for (int idx = 0; idx < unitCount; idx++) {
                                Pet unit;
                                if (isUnplaced(unit = units[idx]) && unit.getStage() >= 2 && unit.isPure()) {
                                    for (int slot = 0; slot < 8; slot++) {
                                        int tier;
                                        int col = slot;
                                        int roll = MathUtil.random() % 6;
                                        int stockA = player.values[col + 50];
                                        int stockB = player.values[col + 58];
                                        int agi = unit.getAgility() + levelBonus;
                                        int cost;
                                        if ((cost = probTable[col * 6 + roll]) > 0) {
                                            int ok = 0;
                                            switch (roll) {
                                                case 0, 1:
                                                    if (stockA > 0) {
                                                        ok = 1;
                                                    }
                                                    break;
                                                case 2:
                                                    if (stockA > 0 && player.hasFlag(4)) {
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
                                                            && player.hasFlag(2)) {
                                                        ok = 1;
                                                    }
                                                    break;
                                                case 5:
                                                    if (stockA > 0 && GameData.level >= 5 && player.hasFlag(9)) {
                                                        ok = 1;
                                                    }
                                            }
                                            if (ok != 0) {
                                                int slotIdx;
                                                if (roll == 4) {
                                                    player.setSlotToggle(col, stockB - 1);
                                                    slotIdx = col + 8;
                                                } else {
                                                    player.setSlotFlag(col, stockA - 1);
                                                    slotIdx = col;
                                                }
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
                                                int gain = cost * scaleTable[tier];
                                                selectedUnits[0] = unit;
                                                selectedCount = 1;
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
                    } else if (phase == 15) {
                        setState(12);
                    }
                    break;
                case 9:
                    if (phase == 0) {
                        selectedCount = 0;
                        chosenSkill = -1;
                        int stock70 = player.values[70];
                        int stock71 = player.values[71];
                        int stock76 = player.values[76];
                        int stat4 = player.getStat(4);
                        int stat3 = player.getStat(3);
                        int stat2 = player.getStat(2);
                        int stat1 = player.getStat(1);
                        int v74 = player.values[74];
                        int v78 = player.values[78];
                        int v79 = player.values[79];
                        for (int idx = 0; idx < unitCount; ++idx) {
                            Pet unit;
                            if (isUnplaced(unit = units[idx]) && unit.getStage() >= 2 && unit.isPure()) {
                                int strength = unit.getStrength();
                                int agility = unit.getAgility() + levelBonus;
                                int stamina = unit.getStamina() + levelBonus;
                                int power = unit.getPower();
                                int mood = unit.getMood();
                                int focus = unit.getFocus();
                                int v18 = unit.values[18];
                                int v36 = unit.values[36];
                                int points = unit.getPoints();
                                int v9 = party.values[9];
                                int action = party.getAction();
                                int roll = MathUtil.random() % 100;
                                int flag = 0;
                                if (strength + agility < 99 && roll > 50 || strength + agility >= 99) {
                                    flag = 1;
                                }
                                if (GameData.level >= 0 && chosenSkill == -1 && !player.hasFlag(16) && points >= 8
                                        && flag != 0) {
                                    chosenSkill = 16;
                                }
                                if (GameData.level > 0 && chosenSkill == -1) {
                                    if (!player.hasFlag(17)) {
                                        if (points >= 16 && power >= 350 && focus >= 16 && flag != 0) {
                                            chosenSkill = 17;
                                        }
                                    } else if (!player.hasFlag(18)) {
                                        if (points >= 24 && power >= 400 && focus >= 20 && flag != 0) {
                                            chosenSkill = 18;
                                        }
                                    } else if (!player.hasFlag(19) && points >= 32 && power >= 500 && focus >= 24
                                            && flag != 0) {
                                        chosenSkill = 19;
                                    }
                                    if (!player.hasFlag(5) && points >= 32 && power >= 400 && (stamina >= 69 || roll > 50)
                                            && (party.values[10] == 2 || party.getSlot(0).values[10] == 2
                                            || party.getSlot(1).values[10] == 2 || party.getSlot(2).values[10] == 2
                                            || party.getSlot(3).values[10] == 2)) {
                                        chosenSkill = 5;
                                    }
                                    if (!player.hasFlag(4) && points >= 44 && power >= 450 && stock70 >= 1000
                                            && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 4;
                                    }
                                    if (!player.hasFlag(1) && points >= 32 && power >= 500 && mood >= 8 && stat4 + stat3 >= 15
                                            && player.hasFlag(16) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 1;
                                    }
                                }
                                if (GameData.level >= 2 && chosenSkill == -1) {
                                    if (!player.hasFlag(20)) {
                                        if (points >= 16 && power >= 600 && focus >= 20 && player.hasFlag(19)
                                                && flag != 0) {
                                            chosenSkill = 20;
                                        }
                                    } else if (!player.hasFlag(21) && points >= 24 && power >= 700 && focus >= 24
                                            && flag != 0) {
                                        chosenSkill = 21;
                                    }
                                    if (!player.hasFlag(3) && points >= 32 && power >= 550 && mood + focus >= 20
                                            && stamina >= 69 && roll > 50) {
                                        chosenSkill = 3;
                                    }
                                    if (!player.hasFlag(14) && points >= 24 && power >= 750 && v74 >= 4 && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 14;
                                    }
                                    if (!player.hasFlag(8) && points >= 24 && power >= 750 && action == 1
                                            && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 8;
                                    }
                                }
                                if (GameData.level >= 3 && chosenSkill == -1) {
                                    if (!player.hasFlag(22)) {
                                        if (points >= 24 && power >= 800 && focus >= 24 && player.hasFlag(21) && flag != 0) {
                                            chosenSkill = 22;
                                        }
                                    } else if (!player.hasFlag(23) && points >= 32 && power >= 900 && focus >= 32
                                            && flag != 0) {
                                        chosenSkill = 23;
                                    }
                                    if (!player.hasFlag(11) && points >= 32 && power >= 850 && focus >= 24 && stock71 >= 300
                                            && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 11;
                                    }
                                    if (!player.hasFlag(0) && points >= 32 && power >= 950 && stock76 >= 300
                                            && player.hasFlag(5) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 0;
                                    }
                                    if (!player.hasFlag(10) && points >= 32 && power >= 950 && (action == 6 || action == 5)
                                            && player.hasFlag(20) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 10;
                                    }
                                    if (!player.hasFlag(12) && points >= 24 && power >= 800 && v9 <= 10
                                            && player.hasFlag(5) && player.hasFlag(1) && agility >= 69 && roll > 50) {
                                        chosenSkill = 12;
                                    }
                                    if (!player.hasFlag(13) && points >= 24 && power >= 850 && mood + focus >= 20 && v36 >= 48
                                            && v78 >= 3 && player.hasFlag(3) && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 13;
                                    }
                                }
                                if (GameData.level >= 4 && chosenSkill == -1) {
                                    if (!player.hasFlag(24)) {
                                        if (points >= 24 && power >= 1000 && focus >= 32 && flag != 0
                                                && player.hasFlag(23)) {
                                            chosenSkill = 24;
                                        }
                                    } else if (!player.hasFlag(25) && points >= 32 && power >= 1100 && focus >= 36
                                            && flag != 0) {
                                        chosenSkill = 25;
                                    }
                                    if (!player.hasFlag(15) && points >= 32 && power >= 1050 && mood >= 60 && v79 >= 2
                                            && player.hasFlag(24) && (strength + agility >= 99 || roll > 50)) {
                                        chosenSkill = 15;
                                    }
                                    if (!player.hasFlag(7) && points >= 32 && power >= 1150 && player.hasFlag(3)
                                            && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 7;
                                    }
                                }
                                if (GameData.level >= 5 && chosenSkill == -1) {
                                    if (!player.hasFlag(26) && points >= 32 && power >= 1200 && focus >= 36 && flag != 0
                                            && player.hasFlag(25)) {
                                        chosenSkill = 26;
                                    }
                                    if (!player.hasFlag(2) && points >= 32 && power >= 1250 && stat4 + stat3 >= 20
                                            && stat1 >= 2 && stat2 >= 2 && player.hasFlag(12)
                                            && (agility >= 69 || roll > 50)) {
                                        chosenSkill = 2;
                                    }
                                }
                                if (GameData.level >= 6 && chosenSkill == -1) {
                                    if (!player.hasFlag(27) && points >= 48 && power >= 1300 && focus >= 40 && flag != 0) {
                                        chosenSkill = 27;
                                    }
                                    if (!player.hasFlag(9) && points >= 48 && power >= 1300 && player.hasFlag(7)
                                            && player.hasFlag(8) && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 9;
                                    }
                                    if (!player.hasFlag(6) && points >= 48 && power >= 1350 && v36 >= 64 && v18 >= 30
                                            && player.hasFlag(9) && player.hasFlag(13) && (stamina >= 69 || roll > 50)) {
                                        chosenSkill = 6;
                                    }
                                }
                            }
                            if (chosenSkill == -1) {
                                continue;
                            }
                            selectedUnits[0] = unit;
                            selectedCount = 1;
                            Actor target = player;
                            int skill = chosenSkill;
                            int word = skill / 16;
                            int bit = skill % 16;
                            // mark the skill as learned in the flag bit set
                            target.values[word + 11] = target.values[word + 11] | 1 << bit;
                            GameData.showMessage(MathUtil.text(217 + chosenSkill));
                            unit.setStamina(0);
                            GameScreen.appendText(unit.buildLabel(true));
                            GameScreen.appendText("▽");
                            GameScreen.appendNumber(162);
                            GameScreen.appendNumber(217 + chosenSkill);
                            GameScreen.appendText("▽");
                            GameScreen.appendNumber(134 + chosenSkill);
                            break;
                        }
                        if (chosenSkill != -1) {
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (phase == 15) {
                        if (chosenSkill == 8) {
                            GameScreen.closeDialog();
                            GameScreen.chooseDialog();
                        }
                        GameData.canvas.repaint();
                        Point2 pos = selectedUnits[0].getAbsolutePosition();
                        GameScreen.spawnEffect(18, chosenSkill, pos.x, pos.y - 30, selectedUnits[0].getDepth() + 1, 0);
                        setState(12);
                        GameData.showNumber(valueTable[chosenSkill << 1] - GameData.stage * valueTable[(chosenSkill << 1) + 1]);
                    }
                    break;
                case 10: {
                    selectedCount = 0;
                    setState(3);
                    break;
                }
                case 11:
                    if (phase == 0) {
                        selectedCount = 0;
                        for (int idx = 0; idx < unitCount; idx++) {
                            Pet unit;
                            if (isUnplaced(unit = units[idx])) {
                                selectedUnits[selectedCount++] = unit;
                            }
                        }
                        if (selectedCount > 0) {
                            placeSelectedUnits();
                            GameData.levelMap.setMode(0);
                        } else {
                            setState(3);
                        }
                    } else if (phase == 15) {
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
                    if (phase == 0) {
                        selectedCount = 0;
                        if (party.getAction() == 3 && party.isFrozen(1)) {
                            selectedCount = 0;
                            for (int idx = 0; idx < unitCount; ++idx) {
                                Pet unit;
                                if (isUnplaced(unit = units[idx]) && unit.getStage() >= 2 && unit.isPure()) {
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
                                    if (party.values[7] != 0) {
                                        chance = 0;
                                    }
                                    if (MathUtil.random() % 100 < chance) {
                                        party.thaw(1);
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
                    } else if (phase == 15) {
                        party.setAction(8);
                        setState(12);
                    }
                    break;
                case 12:
                    // show the result text, then send the selected units back out
                    if (phase == 0) {
                        GameScreen.flushText();
                        MathUtil.setMode(1, null);
                    }
                    if (GameScreen.hasText() && MathUtil.hasFlag(1048576)) {
                        GameScreen.clearText();
                        GameScreen.finishEffects(1);
                        GameScreen.finishEffects(15);
                        GameScreen.finishEffects(18);
                        MathUtil.setFlag(8);
                        MathUtil.clearFlag(0);
                        GameData.canvas.repaint();
                        int bias = 12;
                        for (int idx = 0; idx < selectedCount; ++idx) {
                            Pet unit;
                            Point2 pos = (unit = selectedUnits[idx]).getOffset();
                            unit.moveTo(pos.x - 200, pos.y, 12 + MathUtil.random() % 5, 1, false);
                        }
                        setTimer(1);
                    }
                    if (GameScreen.isTextReady() && phase >= 14) {
                        GameData.levelMap.setFrame(0);
                        GameData.levelMap.setMode(1);
                        setState(3);
                    }
                    break;
                case 13:
                    MathUtil.setMode(1, null);

                    for (int idx = 0; idx < unitCount; idx++) {
                        Pet unit;
                        (unit = units[idx]).values[42]++;
                        unit.addPoints(2);
                        if (unit.values[42] % 8 == 0) {
                            unit.growStamina(1);
                        }

                        if (unit.values[42] % 4 == 0) {
                            unit.setLimit(unit.values[19] + 1);
                        }

                        if (unit.values[42] % 4 == 0) {
                            unit.addHunger(1);
                        }
                    }

                    player.restoreAllUnits();

                    for (int idx = 0; idx < unitCount; idx++) {
                        player.addUnit(units[idx]);
                        units[idx].finishMove();
                    }

                    GameData.levelMap.setFrame(0);
                    GameData.levelMap.setMode(1);
                    setResult(0);
                    break;
            }

        } while (getState() == 3 && selectedCount == 0);
    }

    private void placeSelectedUnits() {
        int bias = 12;
        Point2[] offsets = new Point2[16];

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
                int angle = -90 + (92160 / selectedCount * idx >> 8);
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
            placedUnits[placedCount++] = unit;
        }

    }

    private static boolean isUnplaced(Pet unit) {
        for (int idx = 0; idx < placedCount; idx++) {
            if (placedUnits[idx] == unit) {
                return false;
            }
        }

        return true;
    }
}
