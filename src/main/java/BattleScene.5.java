/**
 * Runs a raid in which the player's available units attack groups of buildings on the current
 * board. updateScene is called once per frame. While buildingSnapshot is false, a call builds the
 * battle: it filters the roster, spawns building groups and loads layouts and sprites. Later calls
 * step the state machine in state, where screenFrameCounter is each state's timeline and
 * setFrame(0) marks every change of state. The states run an intro pan, target choice, engagement,
 * alternating attacks and counterattacks, round end, results and settlement. Every call ends by
 * easing the camera and moving the gauge; state 11 finally triggers teardown and scene 7.
 */
final class BattleScene extends Screen {
    private static Controller controller;
    private static ActorRoster battleField;
    private static ActorRoster enemyArmy;
    private static ActorRoster defenderParty;
    private static GameObject[] objectPool;
    private static GameObject activeSlot;
    private static int direction;
    private static int pendingInput;
    private static boolean enabled;
    private static int stepValue;
    private static int stepTarget;
    private static int screenFrameCounter;
    private static int frameLimit;
    private static int frameOffset;
    private static String titleText;
    private static String subtitleText;
    private static Sprite[] overlaySprites;
    private static int bonus1;
    private static Registry registry;
    private static Actor[] alliedUnits;
    private static Actor[] bombSlots;
    private static Actor selectedUnit;
    private static Point[] markers;
    private static int[] markerValues;
    private static int state;
    /**
     * Chooses which half of updateScene runs: false means the next call sets the battle up, true
     * means the state machine is running. State 11 clears it, which makes the same call tear
     * everything down.
     */
    private static boolean buildingSnapshot;
    private static BoardState eventBus;
    /**
     * Units taking part, outpostCount of them; sorted by speed, highest first, in state 0, so
     * stageTimer walks them fastest first.
     */
    private static Actor[] outpostArray;
    private static int outpostCount;
    /**
     * Units out of action, fallenCount of them, drawn at the getSlotPosition slots in the order
     * they fell; the battle ends when it holds every outpost unit.
     */
    private static Actor[] fallenUnits;
    private static int fallenCount;
    /**
     * Every building spawned, including those later destroyed, so state 11 can settle board counts
     * for all of them.
     */
    private static Menu[] buildingArray;
    private static int buildingCount;
    /**
     * Building groups still in play; removeDestroyedGroups compacts this array and lowers
     * groupCount, so indices shift between rounds.
     */
    private static UnitGroup[] groups;
    private static int groupCount;
    /**
     * Building type whose destruction earned an upgrade this battle, -1 until the first lucky
     * kill; bestUnitKind picks skill (0) or art (1).
     */
    private static int bestUnitType;
    private static int bestUnitKind;
    /**
     * Index into groups of the group being targeted or fought.
     */
    private static int activeIndex;
    /**
     * attrs[1] of the last group attacked, kept so that state 2 can find the same group again
     * after the indices shift.
     */
    private static int selectedId;
    /**
     * Index into outpostArray of the unit whose turn it is; it wraps to 0 after the last unit.
     */
    private static int stageTimer;
    /**
     * Index of the building in the active group that is being attacked; it only advances when that
     * building is destroyed.
     */
    private static int shotIndex;
    /**
     * Sum of getValue() over destroyed buildings, reported in state 10 and added to the roster
     * score in state 11.
     */
    private static int stageBonus;
    /**
     * Frame count that drives the pulsing of the two target brackets in state 2; reset on every
     * new target.
     */
    private static int blinkTimer;
    /**
     * Battle progress in 16.16 fixed point; each attack adds accumStep, a round ends at
     * accumLimit, and the battle ends once accum >> 16 reaches 1000.
     */
    private static int accum;
    private static int accumStep;
    private static int accumLimit;
    /**
     * Number of times the roster used a supply during attacks; shown in the results.
     */
    private static int kills;
    private static int averageStat;
    /**
     * Set when the current attacker has provoked a counterattack, so that the next pass of state 5
     * lets the building strike instead of advancing the turn.
     */
    private static boolean gameOver;
    /**
     * Set when the player leaves from the target menu; it selects the retreat message in the
     * results.
     */
    private static boolean retreated;
    /**
     * ceil(attrs[36] / 8) of a unit with attrs[23] == 1, added to damage, dodge and upgrade rolls.
     */
    private static int bonusLevel;
    /**
     * Raw attrs[36] of that same unit; it selects the factor that sets how many attacks fit in one
     * round.
     */
    private static int cursorY;
    /**
     * Count of destroyed buildings per type (eight entries); paid out in gold in state 10.
     */
    private static int[] cursorPath;
    /**
     * The two parties of the exchange being animated: an Actor attacking a Menu in state 6, or the
     * reverse in state 7.
     */
    private static GameObject attacker;
    private static GameObject defender;
    /**
     * Point to which the struck party is knocked back during an exchange.
     */
    private static Point menuSzie3;
    /**
     * Home of the attacker, where it returns at frame 10 of an exchange.
     */
    private static Point shotPos;
    /**
     * Point where the struck party settles: its home, or in state 7 the knockback point when
     * damage was dealt.
     */
    private static Point downButton;
    private static Point restPos;
    /**
     * Camera ease endpoints; startCameraMove sets them, and the tail of updateScene interpolates
     * between them over camSteps frames.
     */
    private static Point camStart;
    private static Point camTarget;
    private static Point cursorTarget;
    private static int camSteps;
    private static int camStep;
    private static int camSeed;
    private static boolean camDone;
    /**
     * Damage of the exchange in progress: dealt to the building in state 6, or to the unit in
     * state 7, where 0 means the hit missed.
     */
    private static int focusIndex;
    /**
     * Seven sprites: 0 and 1 are the target brackets, 2 and 3 are the gauge base and its marker,
     * and 4 to 6 are the row markers used on terrains 5 to 7.
     */
    private static Sprite[] sprites;
    /**
     * Twelve triples of item id, bonus damage and bonus hit chance; the first item the roster
     * holds decides both bonuses.
     */
    private static int[] hitTable;
    private static int[] dodgeThreshold;
    /**
     * Pairs per building type of minimum counter damage and random spread.
     */
    private static int[] damageRange;
    private static int[] goldPerUnit;
    /**
     * Seven building types from which random spawning draws.
     */
    private static int[] spawnTypes;
    private static int[] spawnChance;
    private static int[] spawnMax;
    private static int[] spawnStack;
    /**
     * Percent chance, indexed by building type, that a group next to the active one is wiped out
     * at round end.
     */
    private static int[] killBonus;
    /**
     * Units per ring around each row marker on terrains 5 to 7.
     */
    private static int[] rowSize;
    /**
     * Layout set for ordinary terrain; exitPoints is loaded instead for terrains 5 to 7, and
     * teardown must unload the same set that was loaded.
     */
    private static Layout[] layoutNormal;
    private static Layout[] exitPoints;

    public static int baseX;
    public static int gridTop;
    public static int baseY;
    public static int cameraY;
    public static int expEarned;
    public static int foodCount;
    public static int fadeLevel;
    public static int blinkTimer2;

    private void updateScene() {
        // With the skip flag set, the scene hands over at once without allocating anything.
        if (GameState.skipBattle) {
            changeScene(7);

            return;
        }

        // Setup pass: every buffer and counter is rebuilt here, because the static fields keep
        // their values from the previous battle.
        if (!buildingSnapshot) {
            eventBus = battleField.getBoard();
            menuSzie3 = new Point(0, 0);
            shotPos = new Point(0, 0);
            downButton = new Point(0, 0);
            restPos = new Point(0, 0);
            camStart = new Point(0, 0);
            camTarget = new Point(0, 0);
            cursorTarget = new Point(0, 0);

            // Sixteen unit slots set the cap on participants; at most 24 buildings are placed by
            // the random loop, well under the 64 slots.
            outpostArray = new Actor[16];
            fallenUnits = new Actor[16];
            buildingArray = new Menu[64];
            groups = new UnitGroup[6];
            cursorPath = new int[8];

            groupCount = 0;
            buildingCount = 0;
            sprites = null;

            restPos.x = 180;
            restPos.y = 180;
            camSteps = 0;
            camStep = 0;
            camSeed = 0;
            camDone = true;

            stageBonus = 0;
            gameOver = false;
            accum = 0;
            accumStep = 0;
            fallenCount = 0;
            kills = 0;
            bonusLevel = 0;
            cursorY = 0;
            // A value of -1 marks no upgrade won and no group attacked yet.
            bestUnitType = -1;
            bestUnitKind = -1;
            selectedId = -1;
            retreated = false;

            int nUnits;
            // A battle starts only when roster group 0 has members and the board's count for type
            // 8 is positive; otherwise the code falls through to the exit at the end of setup.
            if ((nUnits = battleField.countMembers(0)) > 0 && eventBus.getCount(8) > 0) {
                outpostCount = 0;
                for (int i = 0; i < nUnits; i++) {
                    Actor unit = battleField.getMember(0, i);
                    // Only available units join; a later qualifying unit with attrs[23] == 1
                    // overwrites the bonus set by an earlier one.
                    if (unit.isAvailable()) {
                        outpostArray[outpostCount++] = unit;

                        if (unit.attrs[23] == 1) {
                            // ((x << 8) / 8 + 255) >> 8 is x / 8 rounded up; for attrs[36] = 20,
                            // 5120 / 8 = 640, plus 255 gives 895, and 895 >> 8 = 3.
                            bonusLevel = ((unit.attrs[36] << 8) / 8 + 255) >> 8;
                            cursorY = unit.attrs[36];
                        }
                    }
                }

                if (outpostCount > 0) {
                    // The roster is rebuilt to hold only the available units, and those already
                    // marked by attrs[41] start in the fallen list.
                    battleField.clearMembers();

                    for (int k = 0; k < outpostCount; k++) {
                        Actor unit = outpostArray[k];
                        battleField.addMember(unit);

                        if (unit.attrs[41] != 0) {
                            fallenUnits[fallenCount++] = unit;
                        }
                    }

                    // Per building type, the first array counts the groups spawned and the second
                    // counts the buildings placed.
                    int[] defenseCountByType = new int[8];
                    int[] placedCountByType = new int[8];

                    // A positive type 0 count gives a fixed battle: one group holding a single
                    // type 0 building.
                    if (eventBus.getCount(0) > 0) {
                        groups[groupCount++] = (UnitGroup) addGameObject(new UnitGroup());

                        buildingArray[buildingCount++] = (Menu) addGameObject(new Menu(0));

                        groups[0].addMember(buildingArray[0]);
                    } else if (eventBus.getCount(8) > 0) {

                        // Otherwise 1 to 6 groups are tried, each with up to ten random draws; a
                        // draw that places a group ends that group's tries.
                        int numGroups = 1 + GameUtil.random() % 6;
                        for (int j = 0; j < numGroups; j++) {
                            for (int m = 0; m < 10; m++) {
                                int buildingTypeId = spawnTypes[GameUtil.random() % 7];
                                // A draw passes the spawnChance roll and needs fewer than spawnMax
                                // groups of its type so far.
                                if (GameUtil.random() % 100 < spawnChance[buildingTypeId] && defenseCountByType[buildingTypeId] < spawnMax[buildingTypeId]) {
                                    int available = eventBus.getCount(buildingTypeId);
                                    int placed = placedCountByType[buildingTypeId];
                                    // Only buildings the board still has unplaced can be used; for
                                    // example, 5 available with 2 placed leaves 3.
                                    int maxToPlace = available - placed;
                                    if (maxToPlace > 0) {
                                        // The stack size is 1 to maxToPlace, then capped at
                                        // spawnStack; with maxToPlace 3 and a cap of 2, a roll of
                                        // 3 becomes 2.
                                        int countToPlace = 1 + GameUtil.random() % maxToPlace;
                                        if (countToPlace > spawnStack[buildingTypeId]) {
                                            countToPlace = spawnStack[buildingTypeId];
                                        }

                                        UnitGroup grp = (UnitGroup) addGameObject(new UnitGroup());
                                        groups[groupCount++] = grp;
                                        for (int e = 0; e < countToPlace; e++) {
                                            Menu building = (Menu) addGameObject(new Menu(buildingTypeId));

                                            buildingArray[buildingCount++] = building;
                                            grp.addMember(building);

                                            placedCountByType[buildingTypeId]++;
                                            // Stops filling this group once 24 buildings exist;
                                            // later groups may still add more.
                                            if (buildingCount >= 24) {
                                                break;
                                            }
                                        }

                                        defenseCountByType[buildingTypeId]++;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Terrains 5, 6 and 7 use the exitPoints layouts and the row formation; every
                    // other terrain uses layoutNormal and ring formations.
                    switch (eventBus.getTerrain()) {
                        case 5:
                        case 6:
                        case 7:
                            GameUtil.loadLayouts(exitPoints, null, null, null, false);
                            break;
                        default:
                            GameUtil.loadLayouts(layoutNormal, null, null, null, false);
                            break;
                    }

                    // The brackets and row markers share one flag value; depths 17151 and 17152
                    // keep the gauge marker just beneath its base.
                    GameUtil.createSprites(sprites = new Sprite[7]);
                    sprites[0].setImage(163, 0, new Rect(13, 0, 12, 15));
                    sprites[1].setImage(163, 0, new Rect(25, 0, 12, 15));
                    sprites[0].setFlags(1073741824);
                    sprites[1].setFlags(1073741824);
                    sprites[2].setFrame(145, 5);
                    sprites[3].setImage(2, 0, new Rect(0, 0, 20, 20));
                    sprites[4].setFrame(144, 0);
                    sprites[5].setFrame(144, 0);
                    sprites[6].setFrame(144, 0);
                    sprites[4].setFlags(1073741824);
                    sprites[5].setFlags(1073741824);
                    sprites[6].setFlags(1073741824);
                    sprites[0].setDepth(0);
                    sprites[1].setDepth(0);
                    sprites[2].setDepth(17152);
                    sprites[3].setDepth(17151);
                    sprites[4].setDepth(28671);
                    sprites[5].setDepth(28671);
                    sprites[6].setDepth(28671);
                    sprites[2].setAttributes(1073741824);
                    sprites[3].setAttributes(1073741824);
                    // Row markers stand at x 282; state 3 shows one to three of them and state 4
                    // arranges the units around them.
                    sprites[4].setPosition(282, 260);

                    sprites[5].setPosition(282, 140);
                    sprites[6].setPosition(282, 240);
                    sprites[4].setVisible(false);
                    sprites[5].setVisible(false);
                    sprites[6].setVisible(false);
                    hideFirstPanels();
                    hideSecondPanels();

                    // Zero steps and zero seed reset the camera to 160,120 before the scene is
                    // first shown.
                    startCameraMove(160, 120, 0, 0);
                    applyLevelLayout(battleField.getBoard(), 1);
                    showScreen();
                    hideSprites();

                    // State 0 starts on the next call, because this call goes on through the
                    // camera and gauge code at the tail.
                    state = 0;
                    buildingSnapshot = true;
                    setFrame(0);
                }
            }

            // Setup never completed (no available units or no valid board), so the buffers are
            // dropped and the scene exits.
            if (!buildingSnapshot) {
                menuSzie3 = null;
                shotPos = null;
                downButton = null;
                restPos = null;
                camStart = null;
                camTarget = null;
                cursorTarget = null;
                cursorPath = null;
                groups = null;
                buildingArray = null;
                fallenUnits = null;
                outpostArray = null;
                changeScene(7);

                return;
            }
        } else {
            switch (state) {
                case 0: {
                    if (screenFrameCounter == 0) {
                        System.gc();
                        // order units by speed, highest first
                        boolean modified;
                        do {
                            modified = false;
                            // Bubble sort: passes repeat until one makes no swap; equal speeds are
                            // never swapped, so they keep their roster order.
                            for (int i = 0; i < outpostCount - 1; i++) {
                                if (outpostArray[i].getSpeed() < outpostArray[i + 1].getSpeed()) {
                                    Actor temp = outpostArray[i];
                                    outpostArray[i] = outpostArray[i + 1];
                                    outpostArray[i + 1] = temp;
                                    modified = true;
                                }
                            }
                        } while (modified);

                        // Waits for the overlay to finish before moving on; with no group spawned
                        // the battle goes straight to the results.
                        layoutScenes();
                        activeIndex = -1;
                        selectedId = -1;
                        GameState.overlay.setMode(0);
                        CharIndex.setMode(1);
                    } else if (!GameState.overlay.isActive()) {
                        if (groupCount > 0) {
                            state = 1;
                        } else {
                            state = 10;
                        }

                        setFrame(0);
                    }

                    break;
                }
                case 1: {
                    if (screenFrameCounter == 0) {
                        // Intro pan: every eight frames a new camera ease starts around the field,
                        // ending above group 0 (24 pixels up) at frame 44.
                        GameUtil.setSoftLabel(1, " \u2192 ");
                    } else if (screenFrameCounter == 4) {
                        startCameraMove(320, 120, 8, 0);
                    } else if (screenFrameCounter == 12) {
                        startCameraMove(320, 240, 8, 0);
                    } else if (screenFrameCounter == 20) {
                        startCameraMove(160, 240, 8, 0);
                    } else if (screenFrameCounter == 28) {
                        startCameraMove(160, 120, 10, 0);
                    } else if (screenFrameCounter == 36) {
                        Point grpPos = groups[0].getCenter();
                        grpPos.y = grpPos.y - 24;
                        startCameraMove(grpPos.x, grpPos.y, 8, 2);
                    } else if (screenFrameCounter == 44) {
                        state = 2;

                        setFrame(0);
                    }

                    // skip the intro pan
                    if (GameUtil.isPressed(4194304)) {
                        // The skip key puts the camera straight on group 0 instead of easing
                        // there.
                        Point grpPos = groups[0].getCenter();
                        grpPos.y = grpPos.y - 24;
                        setViewOffset(grpPos.x, grpPos.y);
                        state = 2;

                        setFrame(0);
                    }

                    break;
                }
                case 2: {
                    boolean firedThisTurn = false;

                    // On entry, the row markers are hidden, the target prompt is shown and the
                    // group attacked last is reselected by its attrs[1] id.
                    if (screenFrameCounter == 0) {
                        sprites[4].setVisible(false);
                        sprites[5].setVisible(false);
                        sprites[6].setVisible(false);
                        GameState.overlay.setColor(0);
                        GameState.overlay.setMode(0);
                        sprites[0].setVisible(true);
                        sprites[1].setVisible(true);
                        appendMessage(344);

                        showMessages();
                        GameUtil.setSoftLabel(0, "\u4e2d\u6b62");
                        GameUtil.setSoftLabel(1, null);
                        activeIndex = -1;

                        for (int i = 0; i < groupCount; i++) {
                            if (selectedId == groups[i].attrs[1]) {
                                groups[i].setAnimation(0);
                                activeIndex = i;
                                firedThisTurn = true;
                            }
                        }
                    }

                    int oldActiveIndex = activeIndex;

                    // With no previous target, group 0 is selected and firedThisTurn forces the
                    // cursor and camera to update.
                    if (activeIndex == -1) {
                        activeIndex = 0;
                        firedThisTurn = true;
                    }

                    // Confirm attacks the selected group; the other key retreats to the results
                    // with retreated set.
                    if (GameState.messageBox.isWaiting() && GameUtil.isPressed(1048576)) {
                        clearText();
                        hideFirstPanels();
                        state = 3;
                        setFrame(0);
                    } else if (GameState.messageBox.isWaiting() && GameUtil.isPressed(2097152)) {
                        retreated = true;
                        clearText();
                        hideFirstPanels();
                        state = 10;
                        setFrame(0);
                    } else {
                        // Left and right repeat to cycle targets; the checks below wrap, so going
                        // below 0 from index 0 selects groupCount - 1.
                        if (GameUtil.isRepeated(65536)) {
                            activeIndex--;
                            firedThisTurn = true;
                        } else if (GameUtil.isRepeated(262144)) {
                            activeIndex++;
                            firedThisTurn = true;
                        }

                        if (firedThisTurn) {
                            if (activeIndex < 0) {
                                activeIndex = groupCount - 1;
                            }

                            if (activeIndex >= groupCount) {
                                activeIndex = 0;
                            }

                            // The camera aims 24 pixels above the group centre while the brackets
                            // follow getHome.
                            Point grpPos = groups[activeIndex].getCenter();
                            grpPos.y = grpPos.y - 24;
                            cursorTarget.set(groups[activeIndex].getHome());
                            blinkTimer = 0;

                            // The first selection jumps the camera in 0 steps; later changes ease
                            // over 4.
                            if (oldActiveIndex != -1) {
                                startCameraMove(grpPos.x, grpPos.y, 4, 2);
                            } else {
                                startCameraMove(grpPos.x, grpPos.y, 0, 2);
                            }
                        }

                        // The brackets swing outward by sin(18 * (blinkTimer % 6)) * 8 / 256
                        // pixels, a six-frame cycle; a sine value of 256 gives 8 pixels.
                        int offset = blinkTimer % 6;
                        offset = GameUtil.sin(18 * offset) << 3;
                        offset = offset >> 8;
                        sprites[0].setPosition(cursorTarget.x - 32 - offset, cursorTarget.y - 32);
                        sprites[0].setVisible(true);
                        sprites[1].setPosition(cursorTarget.x + 32 + offset, cursorTarget.y - 32);
                        sprites[1].setVisible(true);
                        blinkTimer++;
                    }

                    break;
                }
                case 3: {
                    if (screenFrameCounter == 0) {
                        GameUtil.setSoftLabel(0, null);
                        GameUtil.setSoftLabel(1, null);
                        // Records the chosen group's id so that state 2 can reselect it after this
                        // round.
                        selectedId = groups[activeIndex].attrs[1];
                        groups[activeIndex].select();
                        startCameraMove(180, 180, 0, 0);
                        resetLayers();

                        GameUtil.beginTransition(8);

                        GameUtil.setTransitionLevel(0);
                        groups[activeIndex].setAnimation(1);
                        // The target slides to 128,150 while every other group is thrown 360
                        // pixels out along its direction from the target.
                        groups[activeIndex].moveTo(128, 150, 8, 2);
                        Point grpPos = groups[activeIndex].getCenter();

                        // push the other groups off screen
                        for (int i = 0; i < groupCount; i++) {
                            if (i != activeIndex) {
                                Point pos = groups[i].getCenter();
                                int angle = GameUtil.angle(pos.x - grpPos.x, pos.y - grpPos.y);
                                groups[i].moveTo(grpPos.x + (GameUtil.cos(angle) * 360 >> 8), grpPos.y + (GameUtil.sin(angle) * 360 >> 8), 8, 1);
                            }
                        }
                    } else if (screenFrameCounter == 8) {
                        // At frame 8 the target is placed exactly at 128,150 and the other groups
                        // are destroyed.
                        groups[activeIndex].resetState();
                        groups[activeIndex].setAnimation(1);
                        groups[activeIndex].setPosition(128, 150);

                        for (int i = 0; i < groupCount; i++) {
                            if (i != activeIndex) {
                                groups[i].destroy();
                            }
                        }

                        int trainGroup;
                        if ((trainGroup = eventBus.getTerrain()) == 5 || trainGroup == 6 || trainGroup == 7) {
                            // One row per five units, at most three: 7 units gives 1 + 6 / 5 = 2
                            // visible row markers.
                            int rowNumber = 1 + (outpostCount - 1) / 5;
                            if (rowNumber > 3) {
                                rowNumber = 3;
                            }

                            int i = 0;

                            while (i < rowNumber) {
                                sprites[i + 4].setVisible(true);
                                i++;
                            }
                        }

                        state = 4;

                        setFrame(0);
                    }

                    break;
                }
                case 4: {
                    if (screenFrameCounter == 0) {
                        GameUtil.setSoftLabel(1, null);

                        // Start of a round: the turn returns to the first unit and the first
                        // building, and any pending counterattack is cleared.
                        stageTimer = 0;
                        shotIndex = 0;
                        gameOver = false;
                        averageStat = 0;
                        int count = 0;

                        int i = 0;
                        while (i < outpostCount) {
                            Actor unit = outpostArray[i];
                            if (unit.attrs[41] == 0) {
                                averageStat += unit.getAgility() + unit.getSpeed() + bonus1;
                                count++;
                            }
                            ++i;
                        }

                        if (count > 0) {
                            // averageStat is the rounded-down mean of agility + speed + bonus1
                            // over units still in action.
                            averageStat = (averageStat << 8) / count >> 8;
                            // The factor is 256 for cursorY of 10 or less, and above 99; it rises
                            // with cursorY to 512 for 71 to 99.
                            int factor = 256;
                            if (cursorY >= 11 && cursorY <= 20) {
                                factor = 307;
                            }
                            if (cursorY >= 21 && cursorY <= 30) {
                                factor = 332;
                            }
                            if (cursorY >= 31 && cursorY <= 40) {
                                factor = 358;
                            }
                            if (cursorY >= 41 && cursorY <= 50) {
                                factor = 384;
                            }
                            if (cursorY >= 51 && cursorY <= 70) {
                                factor = 460;
                            }
                            if (cursorY >= 71 && cursorY <= 99) {
                                factor = 512;
                            }
                            // One round is 16384000 of accum, so each attack takes 16384000 /
                            // ((count * factor) >> 8); 4 units at factor 256 give 4096000, four
                            // attacks, while factor 512 gives eight.
                            accumStep = 16384000 / ((count * factor) >> 8);
                        } else {
                            // With every unit out, the whole roster size sets the step.
                            accumStep = 16384000 / outpostCount;
                        }

                        // Each round may add at most 16384000 (250 after >> 16); the cap of
                        // 65536000 is exactly 1000 << 16, the end of the battle.
                        accumLimit = accum + 16384000;

                        if (accumLimit > 65536000) {
                            accumLimit = 65536000;
                        }

                        int p = 0;
                        int q = 0;
                        // m counts units still in action; n is the ring number and q the position
                        // within it.
                        int m = outpostCount - fallenCount;
                        int n = 0;
                        int radius = 0;
                        int slot = 0;
                        i = 0;
                        int angle = 0;

                        Point centerPos;
                        Point startPos;
                        switch (eventBus.getTerrain()) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 8: {
                                // Units in action go on ellipses around the target, 130 by 110
                                // pixels for the first ring and 30 more for each further ring;
                                // fallen units go to their slots.
                                centerPos = groups[activeIndex].getCenter();

                                // rings of up to ten units around the target group
                                for (i = 0; i < outpostCount; i++) {
                                    Actor unit = outpostArray[i];
                                    if (unit.attrs[41] == 0) {
                                        // The first ring holds up to ten units and the second is
                                        // offset by m - 11; the spread is centred on 45.
                                        angle = n == 0 ? (m >= 10 ? 9 : m - 1) : (m - 11);
                                        // Neighbouring units are 12 apart: with m = 4 the first
                                        // ring has angle 3, giving 27, 39, 51 and 63.
                                        int seg = 45 - angle * 6 + q * 12;
                                        int rad = 130 + n * 30;
                                        p = centerPos.x + (rad * GameUtil.cos(seg) >> 8);
                                        int r2 = 110 + n * 30;
                                        radius = centerPos.y + (r2 * GameUtil.sin(seg) >> 8);

                                        unit.setPosition(p, radius);

                                        // After ten units a new, wider ring begins.
                                        if (++q >= 10) {
                                            q = 0;
                                            ++n;
                                        }
                                    } else {
                                        startPos = getSlotPosition(slot);

                                        unit.placeAt(startPos);

                                        slot++;
                                    }

                                    unit.saveHome();
                                }

                                // Each unit then starts 360 pixels out along the line from the
                                // centre through its home and glides in over 8 frames.
                                for (i = 0; i < outpostCount; i++) {
                                    Actor unit = outpostArray[i];
                                    startPos = unit.getHome();
                                    if (unit.attrs[41] == 0) {
                                        angle = GameUtil.angle(startPos.x - centerPos.x, startPos.y - centerPos.y);
                                        p = centerPos.x + (GameUtil.cos(angle) * 360 >> 8);
                                        radius = centerPos.y + (GameUtil.sin(angle) * 360 >> 8);
                                    }

                                    // A fallen unit gets whatever p and radius the previous unit
                                    // left, then moves back to its slot.
                                    unit.setPosition(p, radius);
                                    unit.moveTo(startPos.x, startPos.y, 8, 2);
                                }

                                break;
                            }
                            case 5:
                            case 6:
                            case 7: {
                                n = 0;

                                for (i = 0; i < outpostCount; i++) {
                                    // Row formation: units fill rowSize[n] evenly spaced points on
                                    // a 30 by 15 ellipse around marker n, starting at -90.
                                    Point btnPos = sprites[n + 4].getPosition();
                                    Actor unit = outpostArray[i];
                                    if (unit.attrs[41] == 0) {
                                        angle = rowSize[n];
                                        p = btnPos.x + (GameUtil.cos(-90 + 360 / angle * q) * 30 >> 8) - 8;
                                        radius = btnPos.y + (GameUtil.sin(-90 + 360 / angle * q) * 15 >> 8);

                                        unit.setPosition(p, radius);

                                        if (++q >= rowSize[n]) {
                                            q = 0;
                                            ++n;
                                        }
                                    } else {
                                        Point slotPos = getSlotPosition(slot);
                                        unit.placeAt(slotPos);
                                        slot++;
                                    }

                                    unit.saveHome();
                                }
                            }
                        }

                        // Units already fallen rise from 40 pixels below their slots.
                        for (i = 0; i < fallenCount; i++) {
                            Actor unit = fallenUnits[i];
                            startPos = getSlotPosition(i);
                            unit.setPosition(startPos.x, startPos.y + 40);

                            unit.moveTo(startPos.x, startPos.y, 10, 2);
                        }
                    } else if (screenFrameCounter == 8) {
                        // At frame 8 the gauge appears and the transition closes; at frame 10 the
                        // attacks begin.
                        sprites[2].setVisible(true);
                        sprites[3].setVisible(true);
                        GameUtil.endTransition(8);
                        showScreen();
                    } else if (screenFrameCounter == 10) {
                        state = 5;
                        setFrame(0);
                    }

                    break;
                }
                case 5: {
                    UnitGroup grp = groups[activeIndex];

                    // The round ends when every building in the group has fallen, the round's
                    // progress is used up, or every unit is out, but never while a counterattack
                    // is pending.
                    if ((shotIndex >= grp.attrs[10] || accum >= accumLimit || fallenCount >= outpostCount) && !gameOver) {
                        state = 9;

                        setFrame(0);

                        break;
                    }

                    // stageTimer picks the unit in turn and shotIndex the building it faces.
                    Actor unit = outpostArray[stageTimer];
                    Menu cugn = grp.getMember(shotIndex);
                    int cgt = cugn.getType();
                    if (!gameOver) {
                        // Fallen units get no attack, but the turn still advances below.
                        if (unit.attrs[41] == 0) {
                            int som = 0;
                            int bonusCC = 0;
                            int det = 0;

                            // Hit chance: (skill + agility + 30 + 2 * bonus1) / 3 rounded up, plus
                            // speed; skill 20, agility 10 and bonus1 0 give 20, plus speed.
                            som = ((unit.getSkill() + unit.getAgility() + 30 + (bonus1 << 1) << 8) / 3 + 255) >> 8;
                            som += unit.getSpeed();

                            // With roster attrs[41] at 0 the chance is quartered; otherwise the
                            // unit may use a supply and raise kills.
                            if (battleField.attrs[41] == 0) {
                                som /= 4;
                            } else {
                                // Operators bind as ((skill + speed) << 8) / 2 + 255 >> 8, so half
                                // the sum rounded up; skill 20 and speed 10 give 15, which leaves
                                // an 85 percent chance.
                                int chance = 100 - ((unit.getSkill() + unit.getSpeed() << 8) / 2 + 255 >> 8);
                                if (GameUtil.random() % 100 < chance) {
                                    battleField.useSupply(1);

                                    kills++;
                                }
                            }

                            // Only the first held item in hitTable counts, even if more are held.
                            for (int j = 0; j < 12; j++) {
                                if (battleField.hasItem(hitTable[j * 3])) {
                                    bonusCC = hitTable[j * 3 + 1];
                                    det = hitTable[j * 3 + 2];
                                    break;
                                }
                            }

                            // Item 15 adds 30 damage against type 0 buildings on top of the
                            // hitTable bonus.
                            if (cgt == 0 && battleField.hasItem(15)) {
                                bonusCC += 30;
                            }

                            // The board's attrs[7] adds 10 to the hit chance (1), halves it (2) or
                            // quarters it (3); other values leave it unchanged.
                            switch (eventBus.attrs[7]) {
                                case 1:
                                    som += 10;
                                    break;
                                case 2:
                                    som /= 2;
                                    break;
                                case 3:
                                    som /= 4;
                                    break;
                            }

                            int damage = 0;

                            // A miss leaves damage at 0, and the animation still plays.
                            if (GameUtil.random() % 100 < som + det) {
                                int weap = 0;
                                if (unit.attrs[17] == 1) {
                                    weap = 10;
                                }

                                // Damage is (power + speed + bonusLevel + weap) / 8 rounded up; 30
                                // + 10 + 3 + 0 = 43 gives 6, plus the item bonus.
                                damage = ((unit.getPower() + unit.getSpeed() + bonusLevel + weap << 8) / 8 + 255) >> 8;
                                damage += bonusCC;
                            }

                            attacker = unit;
                            shotPos = unit.getHome();
                            focusIndex = damage;
                            defender = cugn;
                            downButton = cugn.getHome();
                            state = 6;

                            setFrame(0);

                            // the building strikes back on the next turn
                            if (unit.getAgility() + unit.getSpeed() + bonusLevel < dodgeThreshold[cgt] - GameUtil.random() % 21 && GameUtil.random() % 100 > unit.getAgility() / 2 && cgt != 7) {
                                gameOver = true;
                            }
                        }
                    } else {
                        // Counter damage is the type's base plus 0 to spread - 1; attrs[18] of 23
                        // or more adds one.
                        int damageBack = damageRange[cgt << 1] + GameUtil.random() % damageRange[(cgt << 1) + 1];
                        if (unit.attrs[18] >= 23) {
                            damageBack++;
                        }

                        attacker = cugn;
                        shotPos = cugn.getHome();
                        focusIndex = damageBack;
                        defender = unit;
                        downButton = unit.getHome();
                        state = 7;

                        setFrame(0);

                        // Clearing the flag lets the turn advance below, so the unit's turn ends
                        // after the counterattack.
                        gameOver = false;
                    }

                    // With a counterattack pending, the turn stays on this unit so that the next
                    // pass targets it.
                    if (!gameOver && ++stageTimer >= outpostCount) {
                        stageTimer = 0;
                    }

                    break;
                }
                case 6: {
                    Actor unit = (Actor) attacker;
                    Menu cugn = (Menu) defender;
                    int cgt = cugn.getType();

                    // Frame 0: the unit runs to the building's rim, and the knockback point is set
                    // on the far side of the building.
                    if (screenFrameCounter == 0) {
                        Point cogp = cugn.getOffset();
                        Point coluc = cugn.getPosition();
                        Point cugp = unit.getCenter();
                        int dsug = cugn.getRadius();
                        int gar = GameUtil.angle(cugp.x - coluc.x, cugp.y - coluc.y);

                        unit.moveTo(coluc.x + (GameUtil.cos(gar) * dsug >> 8), coluc.y + (GameUtil.sin(gar) * dsug >> 8), 5, 1);

                        menuSzie3.x = coluc.x - cogp.x + (GameUtil.cos(gar + 180) * dsug >> 8);

                        menuSzie3.y = coluc.y - cogp.y + (GameUtil.sin(gar + 180) * dsug >> 8);
                    } else if (screenFrameCounter == 5) {
                        Point coluc = cugn.getPosition();
                        int dsug = cugn.getRadius();

                        // Frame 5: a damage figure appears above the building, which recoils and
                        // loses focusIndex health, with an extra effect if that empties it.
                        spawnEffectSimple(2, focusIndex, coluc.x, coluc.y - dsug, 0);

                        cugn.setLayer(0);
                        cugn.setAnimation(1);
                        cugn.moveTo(menuSzie3.x, menuSzie3.y, 5, 2);
                        cugn.addHealth(-focusIndex);
                        if (cugn.attrs[14] <= 0) {
                            spawnEffectSimple(3, cugn.getEffectType(), coluc.x, coluc.y, cugn.getDepth() - 10);
                        }
                    } else if (screenFrameCounter == 10) {
                        // Frame 10: the building slides home and the unit returns to its own home.
                        cugn.setAnimation(0);
                        cugn.moveTo(downButton.x, downButton.y, 5, 1);
                        unit.moveTo(shotPos.x, shotPos.y, 3, 2);
                    } else if (screenFrameCounter == 15) {
                        cugn.setLayer(1);

                        // Frame 15: a destroyed building is removed and counted in roster attrs[42
                        // + type].
                        if (cugn.attrs[14] <= 0) {
                            cugn.destroy();

                            int t = cgt;
                            int killed = battleField.attrs[t + 42] + 1;
                            // The tally is clamped to 0 to 4000; a wrap to a negative value also
                            // becomes 4000, and 4001 becomes 4000.
                            if (killed < 0) {
                                killed = 4000;
                            }

                            if (killed > 4000) {
                                killed = 4000;
                            }

                            battleField.attrs[t + 42] = killed;
                            cursorPath[cgt]++;

                            Point coluc = cugn.getPosition();

                            spawnEffect(1, cugn.getEffectType(), coluc, cugn.getDepth());

                            // The building's value floats up 16 pixels above it and is added to
                            // stageBonus.
                            spawnEffectRaw(15, cugn.getValue(), coluc.x, coluc.y - 16, 17153, 4);

                            stageBonus += cugn.getValue();

                            // Only the first success counts: the chance in percent is agility +
                            // bonusLevel.
                            if (bestUnitType == -1 && GameUtil.random() % 100 < unit.getAgility() + bonusLevel) {
                                bestUnitType = cgt;

                                switch (cgt) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        // Types 0 to 4 give a skill upgrade 80 percent of the time
                                        // and an art upgrade otherwise; types 5 to 7 always give
                                        // skill.
                                        bestUnitKind = GameUtil.random() % 100 < 80 ? 0 : 1;
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                        bestUnitKind = 0;
                                }
                            }

                            // A kill cancels a pending counterattack; state 5 skipped the turn
                            // advance for this case, so it happens here.
                            if (gameOver && ++stageTimer >= outpostCount) {
                                stageTimer = 0;
                            }

                            gameOver = false;
                            shotIndex++;
                        }

                        // Progress grows on every attack, hit or miss, so rounds end even against
                        // a tough building.
                        accum += accumStep;
                        state = 5;

                        setFrame(0);
                    }

                    break;
                }
                case 7: {
                    Menu cugn = (Menu) attacker;
                    Actor unit = (Actor) defender;

                    // Frame 0: the building lunges to the unit's rim.
                    if (screenFrameCounter == 0) {
                        Point cugp = unit.getCenter();
                        Point coluc = cugn.getPosition();
                        Point cogp = cugn.getOffset();
                        int dsug = cugn.getRadius();
                        int gar = GameUtil.angle(coluc.x - cugp.x, coluc.y - cugp.y);
                        cugn.setAnimation(2);
                        cugn.moveTo(cugp.x + (GameUtil.cos(gar) * dsug >> 8) - cogp.x, cugp.y + (GameUtil.sin(gar) * dsug >> 8) - cogp.y, 5, 1);
                        cugn.setLayer(0);

                        // On a miss the unit is nudged by the building's radius and returns home;
                        // on a hit it is hurled 130 pixels and stays there.
                        if (focusIndex == 0) {
                            menuSzie3.x = cugp.x + (GameUtil.cos(gar + 180) * dsug >> 8);
                            menuSzie3.y = cugp.y + (GameUtil.sin(gar + 180) * dsug >> 8);
                        } else {
                            menuSzie3.x = cugp.x + (GameUtil.cos(gar + 180) * 130 >> 8);
                            menuSzie3.y = cugp.y + (GameUtil.sin(gar + 180) * 130 >> 8);
                            downButton.x = menuSzie3.x;
                            downButton.y = menuSzie3.y;
                        }
                    } else if (screenFrameCounter == 5) {
                        // Frame 5: the overlay is set to a colour in mode 2 as the unit is knocked
                        // back.
                        GameState.overlay.setAlpha(0);
                        GameState.overlay.setColor(16711680);
                        GameState.overlay.setMode(2);
                        unit.moveTo(menuSzie3.x, menuSzie3.y, 5, 2);
                    } else if (screenFrameCounter == 10) {
                        unit.setAnimation(1);
                        unit.moveTo(downButton.x, downButton.y, 5, 1);
                        cugn.moveTo(shotPos.x, shotPos.y, 3, 2);
                    } else if (screenFrameCounter == 15) {
                        cugn.setAnimation(0);
                        cugn.setLayer(1);

                        // Any counter damage takes the unit out: it joins the fallen list, rises
                        // from 40 below its slot, and every fallen unit eases into its slot.
                        if (focusIndex > 0) {
                            unit.injure(focusIndex);

                            fallenUnits[fallenCount++] = unit;

                            Point p = getSlotPosition(fallenCount - 1);

                            unit.setPosition(p.x, p.y + 40);

                            for (int i = 0; i < fallenCount; i++) {
                                p = getSlotPosition(i);
                                fallenUnits[i].moveTo(p.x, p.y, 10, 2);
                            }
                        }

                        state = 5;

                        setFrame(0);
                    }

                    break;
                }
                case 9: {
                    // At frame 15, emptied groups are removed, and the battle ends on full
                    // progress, no groups left or every unit fallen.
                    if (screenFrameCounter == 15) {
                        hideSecondPanels();
                        removeDestroyedGroups();

                        if (accum >> 16 >= 1000 || groupCount == 0 || fallenCount == outpostCount) {
                            state = 10;
                            setFrame(0);
                        }

                        break;
                    }

                    // Only frame 26 goes on; every other frame idles.
                    if (screenFrameCounter != 26) {
                        break;
                    }

                    clearLayer(1);
                    clearLayer(2);
                    clearLayer(15);

                    // a nearby group may be wiped out along with the attacked one
                    if (groupCount > 2) {
                        // Checks the active group (10 percent), then the one before and the one
                        // after, wrapping; at most three checks, and the first wipe-out stops the
                        // loop.
                        int loop;

                        if (groupCount > 3) {
                            loop = 3;
                        } else {
                            loop = groupCount;
                        }

                        boolean b = false;
                        for (int i = 0; i < loop; i++) {
                            int k = 0;

                            switch (i) {
                                case 0:
                                    k = activeIndex;

                                    break;
                                case 1:
                                    k = activeIndex - 1;

                                    break;
                                case 2:
                                    k = activeIndex + 1;

                                    break;
                            }

                            if (k < 0) {
                                k = groupCount - 1;
                            }

                            if (k >= groupCount) {
                                k = 0;
                            }

                            // The scan only confirms that k is a valid group index before looking
                            // at that group.
                            for (int j = 0; j < groupCount; j++) {
                                if (j != k) {
                                    continue;
                                }

                                UnitGroup grp;
                                if ((grp = groups[k]) != null) {
                                    int csc;
                                    // A group with no members left in attrs[10] is skipped.
                                    if ((csc = grp.attrs[10]) > 0) {
                                        int dettireeneur = 0;
                                        if (i == 0) {
                                            dettireeneur = 10;
                                        }

                                        if (i > 0) {
                                            dettireeneur = killBonus[grp.getMember(0).getType()];
                                        }

                                        // On a wipe-out every member's health goes to 0, so state
                                        // 11 treats them as destroyed.
                                        if (GameUtil.random() % 100 < dettireeneur) {
                                            for (int m = 0; m < csc; m++) {
                                                grp.getMember(m).setHealth(0);
                                            }

                                            grp.destroy();
                                            b = true;
                                        }
                                    }
                                }

                                break;
                            }

                            if (b) {
                                break;
                            }
                        }
                    }

                    // Groups wiped out here are removed before the next round begins.
                    removeDestroyedGroups();

                    if (groupCount == 0) {
                        state = 10;
                        setFrame(0);
                        break;
                    }

                    GameState.overlay.setColor(0);

                    GameState.overlay.setMode(1);

                    // Unit states are reset and the scene laid out again, then target selection
                    // reopens for the next round.
                    for (int i = 0; i < outpostCount; i++) {
                        outpostArray[i].resetState();
                    }

                    layoutScenes();
                    state = 2;
                    setFrame(0);

                    break;
                }
                case 10: {
                    // The results wait three frames, then build the message once at frame 3.
                    if (screenFrameCounter < 3) {
                        break;
                    }

                    if (screenFrameCounter == 3) {
                        if (retreated) {
                            appendMessage(345);
                        }

                        // Loot is reported if any was taken; otherwise, unless retreating, one of
                        // two messages chosen by whether any building spawned.
                        if (stageBonus > 0) {
                            appendMessage(346);

                            appendText(CharIndex.formatNumber(stageBonus, 5, false, true));
                            appendMessage(347);
                        } else if (!retreated) {
                            if (buildingCount == 0) {
                                appendMessage(348);
                            } else {
                                appendMessage(349);
                            }
                        }

                        if (kills > 0) {
                            appendMessage(351);
                            appendText(CharIndex.formatNumber(kills, 5, false, true));
                            appendMessage(350);
                        }

                        // The upgrade raises roster skill level attrs[50 + type] or art level
                        // attrs[58 + type] by one; its name is text 181 + kind * 8 + type.
                        if (bestUnitType != -1) {
                            switch (bestUnitKind) {
                                case 0:
                                    battleField.setSkillLevel(bestUnitType, battleField.attrs[50 + bestUnitType] + 1);
                                    break;
                                case 1:
                                    battleField.setArtLevel(bestUnitType, battleField.attrs[58 + bestUnitType] + 1);
                                    break;
                            }

                            appendMessage(352);

                            appendText(GameUtil.getText(181 + (bestUnitKind << 3) + bestUnitType));
                        }

                        showMessages();
                        GameUtil.setSoftLabel(0, null);

                        // Gold is paid per destroyed building: its type's kill count times
                        // goldPerUnit.
                        int nunit = 0;
                        for (int i = 0; i < 8; i++) {
                            nunit += cursorPath[i];
                        }

                        if (nunit > 0) {
                            for (int i = 0; i < 8; i++) {
                                if (cursorPath[i] > 0) {
                                    GameState.addGold(cursorPath[i] * goldPerUnit[i]);
                                }
                            }
                        }
                    } else if (GameState.messageBox.isWaiting() && GameUtil.isPressed(1048576)) {
                        // Confirm clears each page of text; once the box closes, settlement
                        // follows.
                        clearText();
                    } else if (GameState.messageBox.isClosed()) {
                        state = 11;
                        setFrame(0);
                    }

                    break;
                }
                case 11: {
                    // Settlement runs in a single call and ends the battle.
                    CharIndex.reset();

                    for (int i = 0; i < outpostCount; i++) {
                        Actor outpost = outpostArray[i];
                        Actor a = outpost;
                        // attrs[45] counts the battles each unit has fought; every unit earns 2
                        // experience.
                        a.attrs[45]++;
                        a.addExperience(2);

                        // Recovery is 1, or 2 with item 20; item 24 gives 3 and wins over item 20
                        // because it is checked later.
                        int healWorth = 1;
                        if (battleField.hasItem(20)) {
                            healWorth = 2;
                        }

                        if (battleField.hasItem(24)) {
                            healWorth = 3;
                        }

                        outpost.recover(healWorth);
                        // Every 4th battle raises strength and every 8th raises rank; going from 7
                        // to 8 battles does both.
                        if (a.attrs[45] % 4 == 0) {
                            outpost.raiseStrength(1);
                        }

                        if (a.attrs[45] % 8 == 0) {
                            outpost.raiseRank(1);
                        }
                    }

                    battleField.addScore(stageBonus);

                    clearLayer(1);
                    clearLayer(2);
                    clearLayer(15);

                    for (int i = 0; i < groupCount; i++) {
                        if (groups[i] != null) {
                            groups[i].dispose();
                        }
                    }

                    // destroyed buildings are removed from the board
                    for (int i = 0; i < buildingCount; i++) {
                        // Only buildings whose attrs[14] is exactly 0 lower the board's count for
                        // their type by one.
                        if (buildingArray[i] != null) {
                            if (buildingArray[i].attrs[14] == 0) {
                                int cgt;
                                cgt = buildingArray[i].getType();
                                int nunit = eventBus.getCount(cgt) - 1;
                                eventBus.setCount(cgt, nunit);
                            }

                            buildingArray[i].dispose();
                        }
                    }

                    // Units return to the roster after settlement.
                    for (int i = 0; i < outpostCount; i++) {
                        battleField.restoreMember(outpostArray[i]);
                    }

                    GameState.overlay.setColor(0);

                    GameState.overlay.setMode(1);
                    // Clearing the flag triggers teardown at the end of this call.
                    buildingSnapshot = false;

                    break;
                }
            }

            // Camera ease: each frame moves from camStart toward camTarget by ease(...) / 256;
            // with start 160, target 320 and delta 128, (40960 + 20480) >> 8 = 240.
            if (!camDone) {
                camStep = camStep + 1;

                if (camStep < camSteps) {
                    int delta = GameUtil.ease(camSteps, camStep, camSeed);

                    setViewOffset(((camStart.x << 8) + (camTarget.x - camStart.x) * delta) >> 8, ((camStart.y << 8) + delta * (camTarget.y - camStart.y)) >> 8);
                } else {
                    // The last step snaps exactly to the target, so rounding cannot leave the
                    // camera off by a pixel.
                    setViewOffset(camTarget.x, camTarget.y);

                    camDone = true;
                }
            }

            int ngl;

            // 13107 / 65536 is about one fifth, so the marker sits (accum >> 16) / 5 pixels along;
            // 500 gives 99, and it stops at 200.
            ngl = 13107 * (accum >> 16) >> 16;

            if (ngl > 200) {
                ngl = 200;
            }

            sprites[3].setPosition(60 + ngl, 204);
            sprites[2].setPosition(60, 204);

            // Teardown: the view is reset, the same layout set chosen at setup is unloaded, the
            // buffers are dropped and scene 7 takes over.
            if (!buildingSnapshot) {
                setViewOffset(0, 0);

                if (overlaySprites != null) {
                    GameUtil.releaseSprites(sprites);
                    sprites = null;
                }

                switch (eventBus.getTerrain()) {
                    case 5:
                    case 6:
                    case 7:
                        GameUtil.unloadLayouts(exitPoints, null, null, null);
                        break;
                    default:
                        GameUtil.unloadLayouts(layoutNormal, null, null, null);
                        break;
                }
                resetLayers();
                menuSzie3 = null;
                shotPos = null;
                downButton = null;
                restPos = null;
                camStart = null;
                camTarget = null;
                cursorTarget = null;
                cursorPath = null;
                groups = null;
                buildingArray = null;
                fallenUnits = null;
                outpostArray = null;

                changeScene(7);
            }
        }
    }
}
