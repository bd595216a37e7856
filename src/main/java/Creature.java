/**
 * Keeps one creature's whole state in the inherited int slot array and shows it with eight
 * sprites: the body and its status indicators. spawn, or initialize for a creature with no parent,
 * fills the slots from random rolls or from the offspring values that breed stored on the sex-1
 * parent. onTurnEnd applies lifespan loss, ages the creature, advances pregnancy and checks the
 * current phase again; refreshSprites then turns the slots into sprite sequences and images.
 * onTick moves the creature along an eased path and places the indicators beside it each frame, so
 * onStart must run first to create the sprites and move points. Partner and tribe are stored as
 * ids and looked up again through BattleScene.findObjectById on each use.
 */
final class Creature extends Entity {

    /**
     * Holds 216 entries, six stages of 36. refreshSprites reads it through the index formula
     * described there.
     */
    private static int[] frameTable;
    /**
     * Indexed by phase 0..4. setPhase passes the value to setAnimation as the action index.
     */
    private static int[] phaseTable;
    /**
     * Three values per stage, read by onTick at move ticks 0, 1 and 3 when a move was started with
     * step effects.
     */
    private static int[] stepEffectTable;
    /**
     * One height per stage 0..5. onTick scales it by slot 13 to lift the chief indicator above the
     * creature.
     */
    private static int[] chiefIndicatorHeights;
    /**
     * refreshSprites reads entries 1..3 for guard tiers and 5..7 for attack tiers. Tier 0 hides
     * the sprite, so entries 0 and 4 are never read.
     */
    private static Rect[] rectTable;
    /**
     * Length of the current move in ticks. moveElapsed counts up to it, and moveCurve is passed to
     * GameScreen2.easeValue.
     */
    private int moveDuration;
    private int moveElapsed;
    private int moveCurve;
    /**
     * True when no move is running. onStart, the last tick of a move, snapToTarget and resetPath
     * set it, and onTick then skips interpolation.
     */
    private boolean moveDone;
    /**
     * Set from moveTo's stepEffects argument. It only matters during the first four ticks of a
     * move.
     */
    private boolean stepPending;
    /**
     * Counts onTick calls and drives the bobbing angles of the guard, attack and pregnancy
     * indicators.
     */
    private int animTick;
    /**
     * Created in onStart. Index 0 is the body, 1 the chief indicator, 2 guard, 3 attack, 4..6 the
     * dodge markers, and 7 the pregnancy marker; the locked overlay also uses 4 and 5.
     */
    public Sprite sprites[];
    /**
     * refreshSprites uses this for each indicator it shows, so a hidden creature stays hidden
     * through later refreshes.
     */
    private boolean spriteVisible;
    /**
     * Rebuilt from slots 4..7 on every getLabel call.
     */
    private String label;
    /**
     * Allocated once in onStart and overwritten by each moveTo, so the Point2 objects are reused
     * across moves.
     */
    private Point2 moveStart;
    private Point2 moveTarget;
    /**
     * Unset until saveHome runs, so getHome must not be called before it.
     */
    private Point2 home;

    static {
        // Animation frame table (6 stages x 6 actions x 3 frames x 2 sexes)
        int[] ft = new int[216];
        // Each run of six entries is frames 0..2 with the sex 0 and sex 1 values interleaved.
        // Index 0 is left at 0, and so is every sixth index from 6 to 30, so stage 0, sex 0 gets
        // frame 0 in every action.
        ft[1] = 63; ft[2] = 1; ft[3] = 64; ft[4] = 2; ft[5] = 65;
        ft[7] = 63; ft[8] = 1; ft[9] = 64; ft[10] = 2; ft[11] = 65;
        ft[13] = 63; ft[14] = 1; ft[15] = 64; ft[16] = 2; ft[17] = 65;
        ft[19] = 63; ft[20] = 1; ft[21] = 64; ft[22] = 2; ft[23] = 65;
        ft[25] = 63; ft[26] = 1; ft[27] = 64; ft[28] = 2; ft[29] = 65;
        ft[31] = 63; ft[32] = 1; ft[33] = 64; ft[34] = 2; ft[35] = 65;
        ft[36] = 3; ft[37] = 66; ft[38] = 4; ft[39] = 67; ft[40] = 5; ft[41] = 68;
        ft[42] = 3; ft[43] = 66; ft[44] = 4; ft[45] = 67; ft[46] = 5; ft[47] = 68;
        // Stage 1 uses frames 6..8 for action 2, while its other actions reuse frames 3..5.
        ft[48] = 6; ft[49] = 69; ft[50] = 7; ft[51] = 70; ft[52] = 8; ft[53] = 71;
        ft[54] = 3; ft[55] = 66; ft[56] = 4; ft[57] = 67; ft[58] = 5; ft[59] = 68;
        ft[60] = 3; ft[61] = 66; ft[62] = 4; ft[63] = 67; ft[64] = 5; ft[65] = 68;
        ft[66] = 3; ft[67] = 66; ft[68] = 4; ft[69] = 67; ft[70] = 5; ft[71] = 68;
        ft[72] = 9; ft[73] = 72; ft[74] = 10; ft[75] = 73; ft[76] = 11; ft[77] = 74;
        ft[78] = 12; ft[79] = 75; ft[80] = 13; ft[81] = 76; ft[82] = 14; ft[83] = 77;
        ft[84] = 15; ft[85] = 78; ft[86] = 16; ft[87] = 79; ft[88] = 17; ft[89] = 80;
        ft[90] = 18; ft[91] = 81; ft[92] = 19; ft[93] = 82; ft[94] = 20; ft[95] = 83;
        ft[96] = 21; ft[97] = 84; ft[98] = 22; ft[99] = 85; ft[100] = 23; ft[101] = 86;
        ft[102] = 9; ft[103] = 87; ft[104] = 10; ft[105] = 88; ft[106] = 11; ft[107] = 89;
        ft[108] = 24; ft[109] = 90; ft[110] = 25; ft[111] = 91; ft[112] = 26; ft[113] = 92;
        ft[114] = 27; ft[115] = 93; ft[116] = 28; ft[117] = 94; ft[118] = 29; ft[119] = 95;
        ft[120] = 30; ft[121] = 96; ft[122] = 31; ft[123] = 97; ft[124] = 32; ft[125] = 98;
        ft[126] = 33; ft[127] = 99; ft[128] = 34; ft[129] = 100; ft[130] = 35; ft[131] = 101;
        ft[132] = 36; ft[133] = 102; ft[134] = 37; ft[135] = 103; ft[136] = 38; ft[137] = 104;
        ft[138] = 24; ft[139] = 105; ft[140] = 25; ft[141] = 106; ft[142] = 26; ft[143] = 107;
        ft[144] = 39; ft[145] = 108; ft[146] = 40; ft[147] = 109; ft[148] = 41; ft[149] = 110;
        ft[150] = 42; ft[151] = 111; ft[152] = 43; ft[153] = 112; ft[154] = 44; ft[155] = 113;
        ft[156] = 45; ft[157] = 114; ft[158] = 46; ft[159] = 115; ft[160] = 47; ft[161] = 116;
        ft[162] = 48; ft[163] = 117; ft[164] = 49; ft[165] = 118; ft[166] = 50; ft[167] = 119;
        ft[168] = 51; ft[169] = 120; ft[170] = 52; ft[171] = 121; ft[172] = 53; ft[173] = 122;
        ft[174] = 39; ft[175] = 123; ft[176] = 40; ft[177] = 124; ft[178] = 41; ft[179] = 125;
        ft[180] = 54; ft[181] = 126; ft[182] = 55; ft[183] = 127; ft[184] = 56; ft[185] = 128;
        ft[186] = 54; ft[187] = 126; ft[188] = 55; ft[189] = 127; ft[190] = 56; ft[191] = 128;
        ft[192] = 57; ft[193] = 129; ft[194] = 58; ft[195] = 130; ft[196] = 59; ft[197] = 131;
        ft[198] = 54; ft[199] = 126; ft[200] = 55; ft[201] = 127; ft[202] = 56; ft[203] = 128;
        ft[204] = 60; ft[205] = 132; ft[206] = 61; ft[207] = 133; ft[208] = 62; ft[209] = 134;
        ft[210] = 54; ft[211] = 126; ft[212] = 55; ft[213] = 127; ft[214] = 56; ft[215] = 128;
        frameTable = ft;

        // Phase table (phase -> animation index)
        int[] pt = new int[5];
        // pt[3] stays 0, so phase 3 (the default phase) selects animation index 0. refreshSprites
        // swaps this for action 5 while the creature is pregnant.
        pt[0] = 1; pt[1] = 2; pt[2] = 3; pt[4] = 4;
        phaseTable = pt;

        // Per-stage values played during the first movement steps (3 per stage)
        int[] st = new int[15];
        // Only stages 2, 3 and 4 have nonzero values. Stage 3, for example, plays value 2 at tick
        // 0 and value 1 at tick 1.
        st[6] = 1; st[9] = 2; st[10] = 1; st[12] = 1;
        stepEffectTable = st;

        // Chief indicator height per stage
        chiefIndicatorHeights = new int[] { 12, 16, 20, 22, 22, 21 };

        // Indicator regions: 0-3 for guard, 4-7 for attack
        rectTable = new Rect[] {
            new Rect(0, 0, 0, 0),
            new Rect(0, 0, 8, 7),
            new Rect(8, 0, 12, 11),
            new Rect(20, 0, 22, 20),
            new Rect(0, 0, 0, 0),
            new Rect(55, 0, 9, 13),
            new Rect(64, 0, 12, 16),
            new Rect(76, 0, 17, 22)
        };
    }

    // Slots: 1=id, 4-7=name characters, 8-9=pos, 10-11=offset,
    // 12-13=scale, 14=bar frame, 15=anim index, 16=frame, 17=sex,
    // 18=age, 19=age limit, 20=pending age loss, 21=birth quarter,
    // 22=pregnancy counter, 23=chief, 24=current phase, 25=saved phase,
    // 26-27=parents, 28=partner, 29=tribe, 30=cost,
    // 31=power, 32=defense, 33=speed, 34=stamina, 35=load,
    // 36=weight, 37=charge, 38=state flags, 39=guard(0-4),
    // 40=attack(0-4), 41=dodge(0-4), 47=breed count,
    // 49-55=offspring cost, age limit, sex, power, defense,
    // speed and weight, 57=offspring flags, 58=result

    public Creature()
    {
        // The array needs 59 entries because the highest slot used is 58, the result slot.
        super.dataLength = 59;
        super.data = new int[59];
        super.data[0] = 6;
    }

    /**
     * Keeps speed in 19..99, and boostSpeed relies on this clamp. Example: 120 becomes 99 and 5
     * becomes 19.
     */
    public final void setSpeed(int speed)
    {
        if (speed > 99)
        {
            speed = 99;
        }
        if (speed < 19)
        {
            speed = 19;
        }
        super.data[33] = speed;
    }

    /**
     * Rebuilds every sprite from the current slots. Any setter that changes something visible
     * calls it, so the display never has to be refreshed elsewhere.
     */
    private void refreshSprites()
    {
        int frame = super.data[16];
        int sex = super.data[17];
        int actionType = super.data[15];
        // getStage is read on every call, so crossing an age threshold changes the frames on the
        // next refresh.
        int stage = getStage();

        // Pregnant creatures use action 5 in place of action 0
        if (super.data[22] > 0 && actionType == 0)
        {
            actionType = 5;
        }

        // Each refresh draws a fresh value 0..2 from the shared random generator. So every refresh
        // also moves on the sequence that breed and spawn draw their rolls from. The chief
        // indicator uses the same value.
        int direction = GameScreen2.nextRandom() % 3;
        // The frame index is stage * 36 + action * 6 + frame * 2 + the value called sex here,
        // which is slot 17 (sex). So one stage spans 36 entries, one action 6, and one frame 2.
        // Example: stage 2, action 1, frame 2, sex 1 gives 72 + 6 + 4 + 1 = 83.
        sprites[0].startSequence(frameTable[(actionType * 3 << 1) + stage * 36 + (frame << 1) + sex], direction);
        sprites[0].setVisible(spriteVisible);

        // Chief indicator
        if (super.data[23] == 1)
        {
            // The chief indicator restarts in step with the body, using the same direction value.
            sprites[1].startSequence(159, direction);
            sprites[1].setVisible(spriteVisible);
        }
        else
        {
            // A creature that is not chief has this sprite stopped and hidden whatever
            // spriteVisible says.
            sprites[1].stopSequence();
            sprites[1].setVisible(false);
        }

        // Guard, attack and dodge indicators
        int tier = super.data[39];
        // The setters allow counts up to 4, but there are only three indicator sizes, so a count
        // of 4 shows as tier 3.
        if (tier > 3)
        {
            tier = 3;
        }
        if (tier == 0)
        {
            sprites[2].setImage(-1);
            sprites[2].setVisible(false);
        }
        else
        {
            // Tiers 1..3 pick rectTable entries 1..3.
            sprites[2].setImageRegion(22, 8, rectTable[tier]);
            sprites[2].setVisible(spriteVisible);
        }

        tier = super.data[40];
        if (tier > 3)
        {
            tier = 3;
        }
        if (tier == 0)
        {
            sprites[3].setImage(-1);
            sprites[3].setVisible(false);
        }
        else
        {
            // The attack tiers are offset by 4, so tiers 1..3 pick rectTable entries 5..7.
            sprites[3].setImageRegion(22, 6, rectTable[tier + 4]);
            sprites[3].setVisible(spriteVisible);
        }

        tier = super.data[41];
        if (tier > 3)
        {
            tier = 3;
        }
        // One dodge marker is shown for each tier on sprites 4..6, and the second loop hides the
        // others, so lowering dodge clears old markers. Example: tier 2 shows sprites 4 and 5 and
        // hides 6.
        int index = 0;
        while (index < tier)
        {
            sprites[index + 4].setImageRegion(22, 0, new Rect(42, 0, 13, 13));
            sprites[index + 4].setVisible(spriteVisible);
            index++;
        }
        index = tier;
        while (index < 3)
        {
            sprites[index + 4].setImage(-1);
            sprites[index + 4].setVisible(false);
            index++;
        }

        // Locked overlay
        if ((super.data[38] & 32) != 0)
        {
            // This runs after the dodge loop and reuses sprites 4 and 5, so while the locked bit
            // is set the overlay replaces those dodge markers. Moving this block above the loop
            // would let the loop hide them.
            sprites[4].startLoop(176);
            sprites[4].setVisible(spriteVisible);
            sprites[5].startLoop(177);
            sprites[5].setVisible(spriteVisible);
        }

        // Pregnancy marker
        if (super.data[22] > 0)
        {
            // The marker shows only while the pregnancy counter is above zero.
            sprites[7].setImage(146, 0);
            sprites[7].setVisible(spriteVisible);
        }
        else
        {
            sprites[7].setVisible(false);
        }
    }

    private Squad getTribe()
    {
        // Slot 29 is -1 after spawn until setTribe runs. Callers treat a null result as no tribe.
        return (Squad)BattleScene.findObjectById(super.data[29]);
    }

    /**
     * With no tribe the climate counts as mild, and getPower and getDefense return full
     * values.
     */
    private boolean isClimateMild()
    {
        Squad tribe = getTribe();
        if (tribe != null)
        {
            return tribe.hasMildClimate();
        }
        else
        {
            return true;
        }
    }

    public final void setPower(int power)
    {
        // The cap depends on the sex, so slot 17 must be set first. Sex 0 caps at 99, sex 1 at
        // 69, and other sexes have no upper cap. Every sex gets a floor of 19.
        switch (super.data[17])
        {
            case 0:
                if (power > 99)
                {
                    power = 99;
                }
                break;

            case 1:
                if (power > 69)
                {
                    power = 69;
                }
                break;
        }
        // The floor is applied after the sex cap, so sex 1 ends in 19..69. Example: 80 becomes 69
        // and 5 becomes 19.
        if (power < 19)
        {
            power = 19;
        }
        super.data[31] = power;
    }

    public final void setDefense(int defense)
    {
        // Unlike setPower, the 99 cap here is the same for every sex.
        if (defense > 99)
        {
            defense = 99;
        }
        if (defense < 19)
        {
            defense = 19;
        }
        super.data[32] = defense;
    }

    public final boolean isAlive()
    {
        // Bit 8 of slot 38. spawn sets it and updateDeathCause clears it.
        return (super.data[38] & 8) != 0;
    }

    public final boolean hasPartner()
    {
        // Only checks the stored id, not whether that object can still be found.
        return super.data[28] != -1;
    }

    public final boolean isPregnant()
    {
        // breed starts the counter at 1 and endPregnancy resets it to 0.
        return super.data[22] != 0;
    }

    public final boolean isWaiting()
    {
        // Bit 4 of slot 38. spawn sets it and breed clears it.
        return (super.data[38] & 4) != 0;
    }

    /**
     * Plans an offspring on a sex-1 creature: its values go into slots 49..57, and the pregnancy
     * counter starts. Later, spawn with this creature as parent copies those slots instead of
     * rolling new values.
     */
    public final void breed()
    {
        // Only sex 1 can carry. For any other sex the call changes nothing.
        if (super.data[17] != 1)
        {
            return;
        }
        // Without a partner that can be found, no slot changes and no pregnancy starts.
        Creature partner = getPartner();
        if (partner == null)
        {
            return;
        }
        // -5 is ~4, so this clears only bit 4 of the state flags. All other
        // flag bits stay as they were.
        super.data[38] &= -5;
        // Setting the counter to 1 starts the count that onTurnEnd advances and endPregnancy ends.
        super.data[22] = 1;
        // The offspring flags are cleared on every breeding, so a chief bit from an earlier litter
        // does not carry over.
        super.data[57] = 0;

        boolean chiefParent = false;
        if (super.data[23] == 1 || partner.data[23] == 1)
        {
            chiefParent = true;
            // Bit 16 is later ORed into the offspring's state flags by spawn.
            super.data[57] = 16;
        }

        // The offspring sex is random only when both sexes have at least 3 members. Otherwise it
        // goes to the sex with fewer members, and a tie gives sex 1. Example: sex 1 has 2 and
        // sex 0 has 4, so sex 1.
        Squad tribe = getTribe();
        // With no tribe both counts are 0, and the tie rule then picks sex 1.
        int females = tribe != null ? tribe.countBySex(1) : 0;
        int males = tribe != null ? tribe.countBySex(0) : 0;
        int childSex;
        if (females >= 3 && males >= 3)
        {
            childSex = GameScreen2.nextRandom() % 2;
        }
        else
        {
            if (females > males)
            {
                childSex = 0;
            }
            else
            {
                childSex = 1;
            }
        }
        super.data[51] = childSex;

        int val = 0;
        if (chiefParent)
        {
            val = 20;
        }
        // The random bonus applies only when slot 27 differs from the partner id in slot 28.
        // Counts 0..2 add 25..40, counts 3..4 add 25..45 and counts 5..7 add 30..45; other counts
        // add nothing. Example: count 4 with a roll of 20 adds 45.
        if (super.data[27] != super.data[28])
        {
            switch (GameState.unlockCount)
            {
                case 0:
                case 1:
                case 2:
                    val += GameScreen2.nextRandom() % 16 + 25;
                    break;
                case 3:
                case 4:
                    val += GameScreen2.nextRandom() % 21 + 25;
                    break;
                case 5:
                case 6:
                case 7:
                    val += GameScreen2.nextRandom() % 16 + 30;
                    break;
            }
        }
        // Each of the six tribe flags adds 2, so the flags give at most 12.
        Squad tribeWithTechs = getTribe();
        if (tribeWithTechs != null)
        {
            if (tribeWithTechs.hasFlag(3))
            {
                val += 2;
            }
            if (tribeWithTechs.hasFlag(8))
            {
                val += 2;
            }
            if (tribeWithTechs.hasFlag(13))
            {
                val += 2;
            }
            if (tribeWithTechs.hasFlag(7))
            {
                val += 2;
            }
            if (tribeWithTechs.hasFlag(9))
            {
                val += 2;
            }
            if (tribeWithTechs.hasFlag(6))
            {
                val += 2;
            }
        }
        // Adds the parents' average cost. Example: costs 400 and 420 add 410, so with a chief
        // parent (20) and a roll giving 30 the cost is 460. The cap of 1500 applies after this.
        val += (super.data[30] + partner.data[30]) / 2;
        if (val > 1500)
        {
            val = 1500;
        }
        super.data[49] = val;

        // Example: limits 30 and 28 average to 29. Subtracting 2..12 gives 17..27, and anything
        // below 24 is raised to 24. setLifespan also caps the limit at 39 at spawn.
        int limit = (super.data[19] + partner.data[19]) / 2 - (GameScreen2.nextRandom() % 11 + 2);
        if (limit < 24)
        {
            limit = 24;
        }
        super.data[50] = limit;

        // getPower halves the stat when the climate is not mild, so a parent in a harsh climate
        // counts at half strength. The +30 inside the average adds 15, and then the roll adds
        // -20..20. No clamp is applied here; setPower clamps the value when the offspring spawns.
        int power = (partner.getPower() + getPower() + 30) / 2 + (GameScreen2.nextRandom() % 41 - 20);
        // A sex-1 child loses 30 and is capped at 69 here, before setPower applies the same cap
        // again at spawn. Example: parents 60 and 50 in a mild climate give (60 + 50 + 30) / 2 =
        // 70, and a roll of +5 makes 75, which becomes 45 for sex 1.
        if (childSex == 1)
        {
            power -= 30;
            if (power > 69)
            {
                power = 69;
            }
        }
        if (chiefParent)
        {
            power += 3;
            // A roll of 0 or less gives +30. Otherwise a second, separate roll below 2 costs 15.
            // Without a chief parent, a single roll below 3 costs 30.
            if (GameScreen2.nextRandom() % 100 <= 0)
            {
                power += 30;
            }
            else if (GameScreen2.nextRandom() % 100 < 2)
            {
                power -= 15;
            }
        }
        else if (GameScreen2.nextRandom() % 100 < 3)
        {
            power -= 30;
        }
        super.data[52] = power;

        // power must already be final here, because it chooses the range of the defense roll. For
        // sex 0, power 70 or more adds -30..10 and less adds -20..20. For sex 1, power 50 or more
        // adds -10..10 and less adds -10..30.
        int defense = (partner.getDefense() + getDefense()) / 2;
        switch (childSex)
        {
            case 0:
                if (power >= 70)
                {
                    defense = defense + (GameScreen2.nextRandom() % 41 - 30);
                }
                if (power <= 69)
                {
                    defense = defense + (GameScreen2.nextRandom() % 41 - 20);
                }
                break;
            case 1:
                if (power >= 50)
                {
                    defense = defense + (GameScreen2.nextRandom() % 21 - 10);
                }
                if (power <= 49)
                {
                    defense = defense + (GameScreen2.nextRandom() % 41 - 10);
                }
                break;
        }
        // Here the +30 and -15 checks use two separate rolls, so both can apply to one child.
        if (chiefParent)
        {
            if (GameScreen2.nextRandom() % 100 <= 0)
            {
                defense += 30;
            }
            if (GameScreen2.nextRandom() % 100 < 2)
            {
                defense -= 15;
            }
        }
        else if (GameScreen2.nextRandom() % 100 < 3)
        {
            defense -= 30;
        }
        super.data[53] = defense;

        // Uses the raw speed slots, not a climate-adjusted getter, and adds a roll of -18..18.
        int spd = (partner.data[33] + super.data[33]) / 2 + (GameScreen2.nextRandom() % 37 - 18);
        if (chiefParent)
        {
            spd += 3;
            if (GameScreen2.nextRandom() % 100 <= 0)
            {
                spd += 30;
            }
            else if (GameScreen2.nextRandom() % 100 < 2)
            {
                spd -= 15;
            }
        }
        else if (GameScreen2.nextRandom() % 100 < 3)
        {
            spd -= 30;
        }
        super.data[54] = spd;

        int weightBonus = 0;
        if (chiefParent)
        {
            weightBonus = 20;
        }
        // The mean of the six climate-adjusted stats of both parents. Example: every stat at 60
        // gives 360 / 2 / 3 = 60. With weights 6 and 8, averaging 7, the planned weight is 60 + 7
        // - 150 = -83, and setWeight raises it to 0 at spawn.
        int statMean = (getPower() + getDefense() + super.data[33]
            + (partner.getPower() + partner.getDefense() + partner.data[33])) / 2 / 3;
        int weightMean = (super.data[36] + partner.data[36]) / 2;
        super.data[55] = statMean + weightMean - 150 + weightBonus;
        // The breed count goes up once for each breeding that gets past the partner check.
        super.data[47] = super.data[47] + 1;
        // The pregnancy counter is already set above, and canPerform(0) refuses pregnant
        // creatures. So phase 0 is left for the default phase 3.
        if (super.data[24] == 0)
        {
            setPhase(3);
        }
        // This refresh shows the pregnancy marker, now that the counter is 1.
        refreshSprites();
    }

    public final void endPregnancy()
    {
        // Only sex 1 carries, so for other sexes the call does nothing.
        if (super.data[17] != 1)
        {
            return;
        }
        // onTurnEnd raises a nonzero pregnancy counter by one per call. From 1, set by breed, it
        // reaches 4 after three calls, and only that exact value ends the pregnancy.
        if (super.data[22] == 4)
        {
            super.data[22] = 0;
            refreshSprites();
        }
    }

    /**
     * True only when the guard, attack and dodge counts are all zero. setCharge depends on this.
     */
    public final boolean isIdle()
    {
        return super.data[41] == 0 && super.data[39] == 0 && super.data[40] == 0;
    }

    public final int getCharge()
    {
        return super.data[37];
    }

    public final int getDeathCause()
    {
        // Stays 0 until updateDeathCause stores a cause from 1 to 4.
        return super.data[58];
    }

    /**
     * The sex (slot 17) that spawn stores.
     */
    public final int getSex()
    {
        return super.data[17];
    }

    /**
     * Zero slots are skipped, so a name shorter than four characters comes out without padding.
     * remove passes false, so the name it releases has no suffix.
     */
    public final String getLabel(boolean withSexSuffix)
    {
        label = "";
        int i = 0;
        while (i < 4)
        {
            if (super.data[i + 4] != 0)
            {
                label = (new StringBuffer(String.valueOf(label))).append((char)super.data[i + 4]).toString();
            }
            i++;
        }
        if (withSexSuffix)
        {
            label = (new StringBuffer(String.valueOf(label))).append(TextUtil.typeSuffix(super.data[17])).toString();
        }
        return label;
    }

    @Override
    public final void onStart()
    {
        // Must run before any method that touches sprites, moveStart or moveTarget, because it
        // creates them.
        setPriority(4160);
        moveDone = true;
        spriteVisible = true;
        moveStart = new Point2(0, 0);
        moveTarget = new Point2(0, 0);
        sprites = new Sprite[8];
        int i = 0;
        while (i < 8)
        {
            // Each sprite is registered through addObject and marked with the same flag.
            sprites[i] = GameScreen2.addObject(new Sprite());
            sprites[i].setFlag(0x40000000);
            i++;
        }
        // 256 is the unit of the >> 8 fixed-point math in onTick. At scale 256 the guard indicator
        // sits (256 * 36) >> 8 = 36 units up. setScale also places the body at position (0, 0)
        // plus the offset.
        setScale(256, 256);
        // The phase slots are written directly here, without setAnimation. spawn later calls
        // setPhase to apply the animation.
        super.data[24] = 3;
        super.data[25] = 3;
    }

    public final void setAnimation(int animIndex)
    {
        // The value is an index into the action rows that refreshSprites reads from frameTable.
        super.data[15] = animIndex;
        refreshSprites();
    }

    public final void setPosition(int x, int y)
    {
        super.data[8] = x;
        super.data[9] = y;
        // Only the body moves here. The indicator sprites follow on the next onTick, which reads
        // slots 8..11.
        sprites[0].setPosition(super.data[10] + x, super.data[11] + y);
        // Depth falls by 10 for each unit of y. Example: offset y 0 and y 100 give 24576 - 1000 =
        // 23576.
        sprites[0].setDepth(24576 - (super.data[11] + y) * 10);
    }

    /**
     * The same as spawn with no parent, so every value comes from random rolls and
     * GameState.unlockCount.
     */
    public final void initialize(int birthQuarter, int age, int sex)
    {
        spawn(birthQuarter, age, sex, null);
    }

    public final void spawn(int birthQuarter, int age, int sex, Creature parent)
    {
        // The parent's planned offspring sex replaces the argument.
        if (parent != null)
        {
            sex = parent.data[51];
        }
        // The name may have at most four characters. The first loop writes one character per slot
        // from slot 4, and the second loop zeroes the slots left over.
        String name = GameState.mainScene.pickName(sex);
        int i = 0;
        while (i < name.length())
        {
            super.data[i + 4] = name.charAt(i);
            i++;
        }
        while (i < 4)
        {
            super.data[i + 4] = 0;
            i++;
        }
        // The sex is stored before setPower, because the power cap reads it.
        super.data[17] = sex;
        super.data[18] = age;
        // The starting frame is a random 0..2.
        super.data[16] = GameScreen2.nextRandom() % 3;

        if (parent != null)
        {
            // Slot 26 gets the parent's id from slot 1, and slot 27 gets the parent's slot 56.
            // With no parent both are -1.
            super.data[26] = parent.data[1];
            super.data[27] = parent.data[56];
        }
        else
        {
            super.data[26] = -1;
            super.data[27] = -1;
        }

        int monetaryVal = 0;
        if (parent != null)
        {
            monetaryVal = parent.data[49];
        }
        else
        {
            // The cost of a creature with no parent grows with GameState.unlockCount. Example:
            // count 3 gives 800..999, and any count outside 0..7 leaves 0.
            switch (GameState.unlockCount)
            {
                case 0:
                case 1:
                    monetaryVal = GameScreen2.nextRandom() % 30 + 400;
                    break;
                case 2:
                    monetaryVal = GameScreen2.nextRandom() % 200 + 600;
                    break;
                case 3:
                    monetaryVal = GameScreen2.nextRandom() % 200 + 800;
                    break;
                case 4:
                    monetaryVal = GameScreen2.nextRandom() % 200 + 1000;
                    break;
                case 5:
                    monetaryVal = GameScreen2.nextRandom() % 100 + 1200;
                    break;
                case 6:
                    monetaryVal = GameScreen2.nextRandom() % 100 + 1300;
                    break;
                case 7:
                    monetaryVal = 1450;
                    break;
            }
        }
        super.data[30] = monetaryVal;

        int maxAge = 0;
        if (parent != null)
        {
            maxAge = parent.data[50];
        }
        else
        {
            // Creatures with no parent get a limit of 24..28, and setLifespan caps every limit at
            // 39.
            maxAge = GameScreen2.nextRandom() % 5 + 24;
        }
        setLifespan(maxAge);

        int statPower = 0;
        if (parent != null)
        {
            statPower = parent.data[52];
        }
        else
        {
            // For sexes other than 0 and 1 the stats stay 0, and the setters then raise them to
            // 19.
            switch (sex)
            {
                case 0:
                    statPower = GameScreen2.nextRandom() % 50 + 50;
                    break;
                case 1:
                    statPower = GameScreen2.nextRandom() % 30 + 40;
                    break;
            }
        }
        setPower(statPower);

        int statDef = 0;
        if (parent != null)
        {
            statDef = parent.data[53];
        }
        else
        {
            switch (sex)
            {
                case 0:
                    // The defense roll for a creature with no parent depends on power. Sex 0 with
                    // power 70 or more gets 30..49, otherwise 50..99; sex 1 with power 50 or more
                    // gets 50..69, otherwise 70..99.
                    if (statPower >= 70)
                    {
                        statDef = GameScreen2.nextRandom() % 20 + 30;
                    }
                    else
                    {
                        statDef = GameScreen2.nextRandom() % 50 + 50;
                    }
                    break;
                case 1:
                    if (statPower >= 50)
                    {
                        statDef = GameScreen2.nextRandom() % 20 + 50;
                    }
                    else
                    {
                        statDef = GameScreen2.nextRandom() % 30 + 70;
                    }
                    break;
            }
        }
        setDefense(statDef);

        int statSpd = 0;
        if (parent != null)
        {
            statSpd = parent.data[54];
        }
        else
        {
            switch (sex)
            {
                case 0:
                    statSpd = GameScreen2.nextRandom() % 50 + 40;
                    break;
                case 1:
                    statSpd = GameScreen2.nextRandom() % 70 + 30;
                    break;
            }
        }
        setSpeed(statSpd);

        int weight = 0;
        if (parent != null)
        {
            weight = parent.data[55];
        }
        else
        {
            // Creatures with no parent weigh 4..10. A parent's planned weight can be negative, and
            // setWeight clamps it to 0..99.
            weight = GameScreen2.nextRandom() % 7 + 4;
        }
        setWeight(weight);

        // Bits 4 and 8 (waiting and alive) are always set. A parent adds its offspring flags,
        // which are 0 or 16.
        if (parent != null)
        {
            super.data[38] = parent.data[57] | 12;
        }
        else
        {
            super.data[38] = 12;
        }
        // Tribe and partner start as none, so the caller must call setTribe before anything that
        // needs the tribe.
        super.data[29] = -1;
        super.data[21] = birthQuarter;
        super.data[28] = -1;
        super.data[22] = 0;
        super.data[34] = 0;
        super.data[35] = 0;
        // Slot 14 is set to 10 here; nothing else shown reads or writes it.
        super.data[14] = 10;
        // setPhase(3) replaces the -1 with phaseTable[3], which is 0, and refreshes the sprites.
        // savePhase then copies 3 into slot 25, so restorePhase returns to phase 3.
        super.data[15] = -1;
        setPhase(3);
        savePhase();
    }

    public final void moveQuietly(int destX, int destY, int duration, int curve)
    {
        // A move without step effects, so onTick spawns nothing during its first ticks.
        moveTo(destX, destY, duration, curve, false);
    }

    public final void moveTo(int destX, int destY, int duration, int curve, boolean stepEffects)
    {
        // A zero duration places the creature at once and starts no move. A negative duration
        // starts a move that ends on the first tick, because 1 is not below it.
        if (duration == 0)
        {
            setPosition(destX, destY);
            return;
        }
        // The start is taken from slots 8..9. onTick does the rest, beginning on the next tick.
        moveStart.x = super.data[8];
        moveStart.y = super.data[9];
        moveTarget.x = destX;
        moveTarget.y = destY;
        moveDuration = duration;
        moveElapsed = 0;
        moveCurve = curve;
        moveDone = false;
        stepPending = stepEffects;
    }

    public final void setPartner(Creature other)
    {
        // Only this side is written. remove clears the partner's link when it points back here.
        super.data[28] = other != null ? other.data[1] : -1;
    }

    public final void setTribe(Squad other)
    {
        super.data[29] = other != null ? other.data[1] : -1;
    }

    public final void setPositionFrom(Point2 point)
    {
        setPosition(point.x, point.y);
    }

    @Override
    public final void onTurnEnd()
    {
        Squad tribe = getTribe();
        boolean hasIllnessTech = tribe != null ? tribe.hasFlag(14) : false;
        // Without tribe flag 14, a creature with guard above 0 and pending age loss has a 50%
        // chance to gain 0 or 1 guard. setGuard adds that gain to slot 20 before the loss is
        // applied below, so it counts this turn.
        if (!hasIllnessTech && super.data[39] > 0 && super.data[20] > 0 && GameScreen2.nextRandom() % 100 < 50)
        {
            addGuard(GameScreen2.nextRandom() % 2);
        }
        // The loss is cut so that the limit stays above the current age. Example: limit 30, age 28
        // and loss 5 give 25 < 28, so the loss becomes 1 and the limit 29.
        if (super.data[19] - super.data[20] < super.data[18])
        {
            super.data[20] = (super.data[19] - super.data[18]) - 1;
        }
        if (super.data[20] > 0)
        {
            super.data[19] = super.data[19] - super.data[20];
        }
        // Pending loss is cleared every turn, whether or not any was applied.
        super.data[20] = 0;
        Squad currentTribe = (Squad)BattleScene.findObjectById(super.data[29]);
        // Age advances only when this creature's birth quarter matches slot 5 (the quarter) of the
        // board that holds the tribe's cell.
        if (currentTribe != null
            && super.data[21] == currentTribe.getCell().getParty().data[5])
        {
            super.data[18] = super.data[18] + 1;
            refreshSprites();
        }
        // The counter only moves once breed has started it. endPregnancy looks for exactly 4.
        if (super.data[22] != 0)
        {
            super.data[22] = super.data[22] + 1;
        }
        // The phase kept so far may no longer be allowed after the age or pregnancy changes above.
        // Phase 3 is always allowed.
        if (!canPerform(super.data[24]))
        {
            setPhase(3);
        }
        refreshSprites();
    }

    public final void setLifespan(int limit)
    {
        // There is a cap but no floor. A lower limit is stored as given.
        if (limit > 39)
        {
            limit = 39;
        }
        super.data[19] = limit;
    }

    public final void setOffset(int ox, int oy)
    {
        super.data[10] = ox;
        super.data[11] = oy;
        // Places the body again at once, so the new offset shows without waiting for onTick.
        setPosition(super.data[8], super.data[9]);
    }

    public final void setOffsetFrom(Point2 point)
    {
        setOffset(point.x, point.y);
    }

    @Override
    public final void onTick()
    {
        if (!moveDone)
        {
            // Step effects play only on ticks 0..3 of a move that asked for them.
            if (stepPending && moveElapsed < 4)
            {
                int effectVariant = -1;
                int stage = getStage();
                if (moveElapsed == 0)
                {
                    effectVariant = stepEffectTable[stage * 3];
                }
                else if (moveElapsed == 1)
                {
                    effectVariant = stepEffectTable[stage * 3 + 1];
                }
                else if (moveElapsed == 3)
                {
                    effectVariant = stepEffectTable[stage * 3 + 2];
                }
                // Only tick 2 leaves -1. A zero entry in the table still spawns variant 0, so
                // ticks 0, 1 and 3 always spawn an effect.
                if (effectVariant != -1)
                {
                    BattleScene.spawnEffectRaw(0, effectVariant, getAbsolutePos().x, getAbsolutePos().y, getDrawDepth(), 0);
                }
            }
            // elapsed is raised before interpolating, so the first tick already moves. The tick
            // that reaches the duration places the creature exactly on the target, so the >> 8
            // rounding cannot leave it short.
            moveElapsed = moveElapsed + 1;
            if (moveElapsed < moveDuration)
            {
                // The >> 8 treats the eased value as a fraction of 256. Example: start x 0, target
                // x 100 and an eased value of 128 give x = 50.
                int eased = GameScreen2.easeValue(moveDuration, moveElapsed, moveCurve);
                int moveX = moveStart.x + ((eased * (moveTarget.x - moveStart.x)) >> 8);
                int moveY = moveStart.y + ((eased * (moveTarget.y - moveStart.y)) >> 8);
                setPosition(moveX, moveY);
            }
            else
            {
                setPosition(moveTarget.x, moveTarget.y);
                moveDone = true;
            }
        }

        if (super.data[39] > 0)
        {
            int x = super.data[10] + super.data[8];
            int y = super.data[11] + super.data[9];
            int scaleY = super.data[13];
            // The guard indicator cycles through 8 angles 45 degrees apart. The attack indicator
            // uses 0..81 degrees in steps of 9, and the pregnancy marker uses 0..324 degrees in
            // steps of 36.
            int angle = ((animTick % 8) * 45);
            int sine = GameScreen2.sinDeg(angle) * 3;
            // The guard indicator sits 36 scaled units above the creature, plus a bob of sine * 3
            // >> 8.
            sprites[2].setPosition(x, y - ((scaleY * 36) >> 8) + (sine >> 8));
            sprites[2].setDepth(getDrawDepth() - 2);
        }

        if (super.data[40] > 0)
        {
            int x = super.data[10] + super.data[8];
            int y = super.data[11] + super.data[9];
            int scaleX = super.data[12];
            int scaleY = super.data[13];
            int angle = ((animTick % 10) * 9);
            int sine = GameScreen2.sinDeg(angle) * 3;
            // The attack indicator sits 8 scaled units left and 10 up, and bobs sideways.
            sprites[3].setPosition(x - ((scaleX * 8) >> 8) - (sine >> 8), y - ((scaleY * 10) >> 8));
            sprites[3].setDepth(getDrawDepth() - 3);
        }

        if (super.data[41] > 0)
        {
            int x = super.data[10] + super.data[8];
            int y = super.data[11] + super.data[9];
            int scaleX = super.data[12];
            int scaleY = super.data[13];
            // The three dodge markers are stacked at heights 26, 16 and 6, placed right, left and
            // right by 8 scaled units.
            sprites[4].setPosition(x + ((scaleX * 8) >> 8), y - ((scaleY * 26) >> 8));
            sprites[4].setDepth(getDrawDepth() - 4);
            sprites[5].setPosition(x - ((scaleX * 8) >> 8), y - ((scaleY * 16) >> 8));
            sprites[5].setDepth(getDrawDepth() - 4);
            sprites[6].setPosition(x + ((scaleX * 8) >> 8), y - ((scaleY * 6) >> 8));
            sprites[6].setDepth(getDrawDepth() - 4);
        }

        if (super.data[23] == 1)
        {
            int x = super.data[10] + super.data[8];
            int y = super.data[11] + super.data[9];
            int scaleY = super.data[13];
            int stage = getStage();
            // The height follows the stage, so the indicator rises as the creature grows.
            sprites[1].setPosition(x, y - ((chiefIndicatorHeights[stage] * scaleY) >> 8));
            sprites[1].setDepth(getDrawDepth() - 1);
        }

        if ((super.data[38] & 32) != 0)
        {
            int offsetX = super.data[10];
            int offsetY = super.data[11];
            int posX = super.data[8];
            int posY = super.data[9];
            int scaleX = super.data[12];
            int scaleY = super.data[13];
            // Sprite 4 sits 34 units above sprite 5 before scaling. It is drawn one depth step
            // behind the body and sprite 5 one step in front.
            sprites[4].setPosition(offsetX + ((scaleX * posX) >> 8), offsetY + ((scaleY * (posY - 34)) >> 8));
            sprites[4].setDepth(getDrawDepth() - 1);
            sprites[5].setPosition(offsetX + ((scaleX * posX) >> 8), offsetY + ((scaleY * posY) >> 8));
            sprites[5].setDepth(getDrawDepth() + 1);
        }

        if (super.data[22] > 0)
        {
            int x = super.data[10] + super.data[8];
            int y = super.data[11] + super.data[9];
            int scaleX = super.data[12];
            int scaleY = super.data[13];
            // The angle moves 36 degrees per tick and wraps at 360. It lifts the marker 20 units
            // plus the bob.
            int angle = ((animTick * 36) % 360);
            int lift = 20 + ((GameScreen2.sinDeg(angle) * 3) >> 8);
            sprites[7].setPosition(x + ((scaleX * 1) >> 8), y - ((lift * scaleY) >> 8));
            sprites[7].setDepth(getDrawDepth() + 1);
        }

        // Increments on every tick, whether or not anything is shown or moving.
        animTick++;
    }

    @Override
    public final void onRelease()
    {
        int i = 0;
        while (i < 8)
        {
            // Nothing that reads sprites may run after this, because the array is dropped.
            sprites[i].release();
            i++;
        }
        sprites = null;
    }

    public final void boostPower(int i)
    {
        // Goes through setPower, so the sex cap still holds. Example: sex 1 at 69 stays at 69.
        setPower(super.data[31] + 1);
    }

    public final void setScale(int scaleX, int scaleY)
    {
        int i = 0;
        while (i < 8)
        {
            sprites[i].setScale(scaleX, scaleY);
            i++;
        }
        // Slots 12..13 scale every indicator offset in onTick. The body is placed again at once
        // with the new scale.
        super.data[12] = scaleX;
        super.data[13] = scaleY;
        setPositionFrom(getPosition());
    }

    @Override
    public final void remove()
    {
        // The partner's link is cleared only if it points back here, so a partner already paired
        // elsewhere keeps its pairing.
        if (getPartner() != null)
        {
            if (getPartner().getPartner() == this)
            {
                getPartner().setPartner(null);
            }
            setPartner(null);
        }
        // The name is released while its slots still hold it, before super.remove runs.
        GameState.mainScene.releaseName(getLabel(false));
        super.remove();
    }

    public final void boostDefense(int i)
    {
        // Goes through setDefense, so the result stays in 19..99.
        setDefense(super.data[32] + 1);
    }

    public final void boostSpeed(int i)
    {
        // Goes through setSpeed, so the result stays in 19..99.
        setSpeed(super.data[33] + 1);
    }

    public final void show()
    {
        // Sprites that refreshSprites hides for their own state, such as the chief indicator of a
        // creature that is not chief, stay hidden.
        spriteVisible = true;
        refreshSprites();
    }

    public final void setEnergy(int energy)
    {
        // There is a cap but no floor, so a negative addEnergy can leave the energy below 0.
        if (energy > 99)
        {
            energy = 99;
        }
        super.data[34] = energy;
    }

    public final void hide()
    {
        // onTick keeps placing the hidden sprites, so show brings them back in the right place.
        spriteVisible = false;
        refreshSprites();
    }

    public final void addEnergy(int i)
    {
        setEnergy(super.data[34] + i);
    }

    public final String getName()
    {
        return getLabel(false);
    }

    public final void setLoad(int load)
    {
        // There is a cap but no floor, the same as setEnergy.
        if (load > 99)
        {
            load = 99;
        }
        super.data[35] = load;
    }

    public final Point2 getPosition()
    {
        // A new object on every call, so changing it does not move the creature.
        return new Point2(super.data[8], super.data[9]);
    }

    public final void setWeight(int weight)
    {
        // Negative weights, such as a planned offspring weight, become 0.
        if (weight < 0)
        {
            weight = 0;
        }
        if (weight > 99)
        {
            weight = 99;
        }
        super.data[36] = weight;
    }

    public final Point2 getOffsetPos()
    {
        return new Point2(super.data[10], super.data[11]);
    }

    /**
     * Keeps the current position (slots 8-9) so that getHome can give it back after later moves.
     */
    public final void saveHome()
    {
        home = getPosition();
    }

    public final Point2 getHome()
    {
        // Returns a copy, so callers cannot change the saved point.
        return new Point2(home);
    }

    public final void addWeight(int i)
    {
        setWeight(super.data[36] + i);
    }

    public final Point2 getAbsolutePos()
    {
        // The same point that onTick uses to place the indicators.
        return new Point2(super.data[10] + super.data[8], super.data[11] + super.data[9]);
    }

    public final void setChief(int held)
    {
        // Only the value 1 counts as chief, in refreshSprites, onTick, breed and canPerform.
        super.data[23] = held;
        refreshSprites();
    }

    public final void snapToTarget()
    {
        // Ends the move and jumps to the last target. If moveTo never ran, the target is still (0,
        // 0) from onStart.
        moveDone = true;
        setPositionFrom(moveTarget);
    }

    /**
     * Drops any move in progress where the creature stands, without the jump of snapToTarget.
     */
    public final void resetPath()
    {
        moveDone = true;
    }

    public final void setPhase(int phase)
    {
        // The phase must be 0..4 to index phaseTable. It is not checked with canPerform here;
        // onTurnEnd does that.
        super.data[24] = phase;
        setAnimation(phaseTable[phase]);
    }

    public final int getDrawDepth()
    {
        // The indicators are drawn at fixed steps from this depth, so setPosition must place the
        // body before onTick positions them.
        return sprites[0].getDepth();
    }

    /**
     * This reads the tribe's cell; with no tribe the cell kind is 0. Unknown actions return
     * false, and action 3 is always allowed.
     */
    public final boolean canPerform(int action)
    {
        Squad tribe = getTribe();
        int cellKind = tribe != null ? tribe.getCell().getTerrain() : 0;
        int stage = getStage();
        int chief = super.data[23];
        int injury = super.data[41];
        int illness = super.data[39];
        int pregnancy = super.data[22];
        boolean canDo = true;
        switch (action)
        {
            case 0:
                // Action 0 needs stage 2..4, no pregnancy, and zero dodge and guard counts.
                if (stage < 2 || stage > 4
                    || pregnancy != 0 || injury != 0 || illness != 0)
                {
                    canDo = false;
                }
                else if ((cellKind == 6 || cellKind == 5) && !tribe.hasFlag(10))
                {
                    canDo = false;
                }
                return canDo;

            case 1:
                // Action 1 needs stage 1 or above, and no dodge or guard.
                if (stage <= 0 || injury != 0 || illness != 0)
                {
                    canDo = false;
                }
                return canDo;

            case 2:
                // Action 2 also needs a tribe that has flag 16.
                if (stage < 2 || stage > 4
                    || injury != 0 || illness != 0 || tribe == null || !tribe.hasFlag(16))
                {
                    canDo = false;
                }
                return canDo;

            case 3:
                return true;

            case 4:
                // Action 4 is only for a chief at stage 2 or above.
                if (chief != 1 || stage < 2)
                {
                    canDo = false;
                }
                return canDo;

            default:
                return false;
        }
    }

    /**
     * Example: sex 0 at age 16 is stage 3, while sex 1 at age 16 is also stage 3, since it stays
     * at stage 3 until 25. Any other sex is always stage 5.
     */
    public final int getStage()
    {
        int age = super.data[18];
        int type = super.data[17];
        int stage = 0;
        // Both sexes pass the same first two thresholds. They only differ from age 14 onward.
        switch (type)
        {
            case 0:
                if (age < 3) stage = 0;
                else if (age < 5) stage = 1;
                else if (age < 16) stage = 2;
                else if (age < 22) stage = 3;
                else if (age < 28) stage = 4;
                else stage = 5;
                break;
            case 1:
                if (age < 3) stage = 0;
                else if (age < 5) stage = 1;
                else if (age < 14) stage = 2;
                else if (age < 25) stage = 3;
                else if (age < 30) stage = 4;
                else stage = 5;
                break;
            default:
                stage = 5;
                break;
        }
        return stage;
    }

    public final void setAttack(int count)
    {
        // Clamps to 0..4 like setGuard and setDodge, but a rise here adds nothing to the pending
        // age loss.
        if (count < 0)
        {
            count = 0;
        }
        if (count > 4)
        {
            count = 4;
        }
        super.data[40] = count;
        refreshSprites();
    }

    public final int getPower()
    {
        // The stored value stays whole, and only the returned value is halved. Example: 75 returns
        // 37 when the climate is not mild.
        if (isClimateMild())
        {
            return super.data[31];
        }
        else
        {
            return super.data[31] / 2;
        }
    }

    public final void setGuard(int count)
    {
        if (count < 0)
        {
            count = 0;
        }
        if (count > 4)
        {
            count = 4;
        }
        // Only increases add to slot 20, which onTurnEnd takes off the lifespan. Example: going
        // from 1 to 3 adds 2, and going from 3 to 1 adds nothing.
        if (count > super.data[39])
        {
            super.data[20] = super.data[20] + (count - super.data[39]);
        }
        super.data[39] = count;
        refreshSprites();
    }

    public final int getDefense()
    {
        // The same integer halving as getPower, for a climate that is not mild.
        if (isClimateMild())
        {
            return super.data[32];
        }
        else
        {
            return super.data[32] / 2;
        }
    }

    public final void addGuard(int i)
    {
        setGuard(super.data[39] + i);
    }

    public final int getSpeed()
    {
        return super.data[33];
    }

    public final void setDodge(int count)
    {
        if (count < 0)
        {
            count = 0;
        }
        if (count > 4)
        {
            count = 4;
        }
        // The same rule as setGuard: only the size of an increase adds to the pending age loss.
        if (count > super.data[41])
        {
            super.data[20] = super.data[20] + (count - super.data[41]);
        }
        super.data[41] = count;
        refreshSprites();
    }

    public final int getEnergy()
    {
        return super.data[34];
    }

    public final void addDodge(int i)
    {
        setDodge(super.data[41] + i);
    }

    public final int getLoad()
    {
        return super.data[35];
    }

    public final void setCharge(int charge)
    {
        // The call is ignored entirely unless the creature is past stage 1 and idle, with no
        // guard, attack or dodge.
        if (getStage() > 1 && isIdle())
        {
            if (charge < 0)
            {
                charge = 0;
            }
            if (charge > 99)
            {
                charge = 99;
            }
            super.data[37] = charge;
        }
    }

    public final Creature getPartner()
    {
        // The id is looked up on every call, so the result follows the partner's current object.
        return (Creature)BattleScene.findObjectById(super.data[28]);
    }

    public final void addCharge(int i)
    {
        setCharge(super.data[37] + i);
    }

    public final void savePhase()
    {
        // restorePhase later returns to this phase, whatever setPhase calls happen in between.
        super.data[25] = super.data[24];
    }

    public final void setLocked(int i)
    {
        // Sets bit 32, which turns on the locked overlay in refreshSprites and onTick. Nothing
        // shown clears it.
        super.data[38] |= 32;
    }

    public final void restorePhase()
    {
        setPhase(super.data[25]);
        refreshSprites();
    }

    public final boolean isLocked(int i)
    {
        return (super.data[38] & 32) != 0;
    }

    public final int getCost()
    {
        return super.data[30];
    }

    public final boolean canBreed()
    {
        int stage = getStage();
        // The same rules as canPerform(0), but without the terrain check.
        return stage >= 2 && stage <= 4
            && super.data[22] == 0 && super.data[41] == 0 && super.data[39] == 0;
    }

    public final void updateDeathCause()
    {
        // Causes are checked in order: attack 4 gives 3, dodge 4 gives 2, guard 4 gives 1, and an
        // age past the limit gives 4. Example: attack 4 with guard 4 gives 3.
        if (super.data[40] >= 4)
        {
            super.data[58] = 3;
        }
        else if (super.data[41] >= 4)
        {
            super.data[58] = 2;
        }
        else if (super.data[39] >= 4)
        {
            super.data[58] = 1;
        }
        else if (super.data[18] > super.data[19])
        {
            super.data[58] = 4;
        }
        else if (super.data[18] == super.data[19]
            && super.data[21] >= GameState.musicEnabled)
        {
            super.data[58] = 4;
        }
        // No branch resets slot 58, so once a cause is set, every later call clears the alive bit
        // again.
        if (super.data[58] != 0)
        {
            // -9 is ~8, so this clears only the alive bit.
            super.data[38] &= -9;
            refreshSprites();
        }
    }

    /**
     * Sex 0 is in range at ages 5..39 and sex 1 at ages 5..29. Any other sex is never in range.
     */
    public final boolean isInRange()
    {
        boolean result = true;
        int age = super.data[18];
        switch (super.data[17])
        {
            case 0:
                result = age >= 5 && age <= 39;
                break;

            case 1:
                result = age >= 5 && age <= 29;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }
}
