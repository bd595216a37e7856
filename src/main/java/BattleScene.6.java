/**
 * Runs three timed scene events (gathering, training and pairing), plus helpers that lay out unit
 * groups, compact the group array, clamp and pan the camera, and place a row of slots. Each event
 * method is called repeatedly. On the first call, while `initialized` is false, it collects
 * eligible actors from `roster`, detaches them and sets `initialized`. Later calls step a switch
 * on the shared `state`, and each phase compares `coinCount` against fixed values after every
 * `setTimer(0)`. The last phase reattaches the actors and clears `initialized`. Every path,
 * including the case where no actor qualifies, ends in `changeState(7)`.
 */
final class BattleScene extends Screen {
    private static ActorRoster roster;
    private static int mode;
    private static boolean enabled;
    private static int cursor;
    private static int direction;
    private static int coinCount;
    private static int delay;
    private static String caption;
    private static String hintB;
    private static Sprite[] sprites;
    private static GridModel gridModel;
    private static Effect[] effects;
    private static TextPanel textPanel;
    private static int phaseAccum;
    private static int bonus;
    private static DialogBox soundPlayer;
    private static Actor[] selectedActors;
    private static Actor[] otherActors;
    private static Actor firstPartner;
    private static Actor secondPartner;
    private static Actor currentActor;
    private static Sprite[] extraSprites;
    private static Spawn[] spawns;
    private static int[] slotValues;
    /**
     * Phase of whichever event is running; all three event methods share it, so only one event can
     * be in progress at a time.
     */
    private static int state;
    private static int unitCount;
    private static int pairIndex;
    private static int unitsToAward;
    private static int moodDelta;
    private static int hunger;
    /**
     * Set once an event has gathered its actors and cleared by that event's final phase; the next
     * call after clearing starts setup again.
     */
    private static boolean initialized;
    private static int fallenCount;
    private static UnitGroup[] groups;
    private static int groupCount;
    private static int activeIndex;
    private static Point cameraPos;
    private static Point cameraFrom;
    private static Point cameraTo;
    private static int panDuration;
    private static int panTick;
    private static int panMode;
    private static boolean panFinished;
    private static Sprite[] buttons;
    /**
     * Read by the pairing event at index `ps * 10 + cs`, so it needs at least 30 entries, each a
     * percentage threshold compared with `random() % 100`.
     */
    private static int[] pairChanceTable;
    public static int baseX;
    public static int baseY;
    public static int cameraY;
    public static int expEarned;
    public static int fadeLevel;
    public static int blinkTimer2;

    // Resets every group and arranges the groups on screen; the first one stays in the centre.
    private static void layoutGroups() {
        for (int i = 0; i < groupCount; i++) {
            groups[i].reset();
            UnitGroup ug = groups[i];
            // `ug.data[10]` is used as the member count of the group.
            for (int q = 0; q < ug.data[10]; q++) {
                ug.getMember(q).setColor(24576);
            }
            groups[i].refresh();
        }
        if (groupCount == 1) {
            groups[0].setPosition(180, 200);
        } else if (groupCount == 2) {
            groups[0].setPosition(80, 200);
            groups[1].setPosition(280, 200);
        } else if (groupCount == 3) {
            groups[0].setPosition(180, 160);
            groups[1].setPosition(290, 240);
            groups[2].setPosition(70, 240);
        } else if (groupCount >= 4) {
            // Ellipse radii grow by 6 pixels per group, since `1536 * n >> 8` is `6n`; with 4
            // groups the radii are 134 and 104.
            int radiusX = 110 + (1536 * groupCount >> 8);
            int radiusY = 80 + (1536 * groupCount >> 8);
            for (int i = 1; i < groupCount; i++) {
                // `92160 >> 8` is 360, so groups 1 to n-1 are spread evenly around a full turn
                // starting at -90. The division happens before the multiply; with 4 groups the
                // angles are -90, 30 and 150. Group 0 is left out of the ring.
                int angle = -90 + (92160 / (groupCount - 1) * (i - 1) >> 8);
                // The cos and sin results are shifted right by 8 after multiplying, so they are
                // treated as values scaled by 256.
                groups[i].setPosition(180 + (Platform.cos(angle) * radiusX >> 8),
                        200 + (Platform.sin(angle) * radiusY >> 8));
            }
            groups[0].setPosition(180, 200);
        }
    }

    // Destroys empty groups and compacts the remaining ones to the front of the array.
    private static void removeEmptyGroups() {
        int c = 0;
        // Empty groups are destroyed and their slots set to null in a first pass, and `c` counts
        // them so the compaction below runs only when something was removed.
        for (int i = 0; i < groupCount; i++) {
            if (groups[i].getSize() == 0) {
                groups[i].destroy();
                groups[i] = null;
                c++;
            }
        }
        if (c > 0) {
            // Each null slot pulls in the nearest later non-null group, which keeps the survivors
            // in their original order at the front of the array.
            for (int i = 0; i < groupCount - 1; i++) {
                if (groups[i] == null) {
                    for (int j = i + 1; j < groupCount; j++) {
                        if (groups[j] != null) {
                            groups[i] = groups[j];
                            groups[j] = null;
                            break;
                        }
                    }
                }
            }
            groupCount -= c;
            // Indices have shifted, so any stored active group index would point at the wrong
            // group and is reset to -1.
            activeIndex = -1;
        }
    }

    private static void setCamera(int x, int y) {
        // The camera centre is clamped to x 160..320 and y 120..240. The origin becomes `160 - x,
        // 120 - y`, so a centre of (160,120) gives origin 0 and x = 320 gives -160.
        x = x < 160 ? 160 : x;
        y = y < 120 ? 120 : y;
        x = x > 320 ? 320 : x;
        y = y > 240 ? 240 : y;
        cameraPos.x = x;
        cameraPos.y = y;
        Platform.setOrigin(160 - x, 120 - y);
    }

    // Starts moving the camera from its current position towards the clamped target.
    private void startCameraPan(int x, int y, int duration, int panType) {
        // The target is clamped to the same range as `setCamera`, so a pan can never aim outside
        // the area the camera is allowed to show.
        x = x < 160 ? 160 : x;
        y = y < 120 ? 120 : y;
        x = x > 320 ? 320 : x;
        y = y > 240 ? 240 : y;
        // When the previous pan has finished, the camera first snaps to that pan's end point, so
        // the new pan starts exactly where the last one ended.
        if (panFinished) {
            setCamera(cameraTo.x, cameraTo.y);
        }
        cameraFrom.x = cameraPos.x;
        cameraFrom.y = cameraPos.y;
        cameraTo.x = x;
        cameraTo.y = y;
        panDuration = duration;
        panMode = panType;
        // The tick restarts and `panFinished` is cleared; the code that advances the pan reads
        // `panDuration` and `panMode`.
        panTick = 0;
        panFinished = false;
    }

    private static void hideFirstButtons() {
        buttons[0].setVisible(false);
        buttons[1].setVisible(false);
    }

    private static void hideSecondButtons() {
        buttons[2].setVisible(false);
        buttons[3].setVisible(false);
    }

    // Screen position of a slot in the row at the bottom right; the row shrinks when it holds more than 7.
    private static Point getSlotPosition(int i) {
        // Slots are 30 pixels apart up to 7 entries; above that, the 214 pixels of `54784 >> 8`
        // are shared out. With 8 entries, `54784 / 8 = 6848`, and shifting by 8 gives a step of
        // 26.
        int step = fallenCount <= 7 ? 30 : 54784 / fallenCount >> 8;
        // Slot 0 sits 294 pixels right of the camera's left edge and 80 pixels below its centre,
        // and later slots go leftwards.
        return new Point(cameraPos.x - 160 + 320 - 26 - i * step,
                cameraPos.y - 120 + 200);
    }

    private void runGatherEvent() {
        // While events are locked, the gathering is skipped entirely and the scene moves straight
        // to state 7.
        if (GameState.eventsLocked) {
            changeState(7);
            return;
        }
        if (!initialized) {
            selectedActors = new Actor[16];
            spawns = new Spawn[20];
            unitsToAward = 0;
            moodDelta = 0;
            bonus = 0;
            int party = roster.countGroup(1);
            if (party > 0) {
                unitCount = 0;
                for (int i = 0; i < party; i++) {
                    Actor actor = roster.getGroupMember(1, i);
                    // Only available actors whose `data[41]` is 0 take part.
                    if (actor.isAvailable() && actor.data[41] == 0) {
                        selectedActors[unitCount++] = actor;
                        if (actor.data[23] == 1) {
                            // Rounds `data[36] / 32` up: with 40, `(40 << 8) / 32 = 320`, then
                            // `320 + 255 = 575` and `575 >> 8` gives 2. A later qualifying actor
                            // overwrites the bonus rather than adding to it.
                            bonus = (actor.data[36] << 8) / 32 + 255 >> 8;
                        }
                    }
                }
                if (unitCount > 0) {
                    roster.beginEvent();
                    for (int i = 0; i < unitCount; i++) roster.detach(selectedActors[i]);
                    int maxFriendship = roster.getLeader().data[18];
                    int friendshipBase = roster.hasUpgrade(4) ? 3 : 2;
                    // Two points per unit, or three with upgrade 4, plus the bonus. For example, 3
                    // units, no upgrade and a bonus of 2 give 8, which is then capped at the
                    // leader's `data[18]`.
                    moodDelta = unitCount * friendshipBase + bonus;
                    if (moodDelta > maxFriendship) moodDelta = maxFriendship;
                    unitsToAward = moodDelta;
                    // The award count is capped at 20 because `spawns` holds 20 entries.
                    if (unitsToAward > 20) unitsToAward = 20;
                    int leaderType = roster.getLeader().getType();
                    // `hunger` is 1 only for leader types 5 and 6. It picks spawn variants 4..7
                    // instead of 0..3 and the result text `289 + hunger`.
                    hunger = leaderType != 6 && leaderType != 5 ? 0 : 1;
                    for (int i = 0; i < unitsToAward; i++) {
                        spawns[i] = (Spawn) addEntity(
                                new Spawn((hunger << 2) + Platform.random() % 4));
                    }
                    focusOn(roster.getLeader(), 0);
                    show();
                    resetView();
                    state = 0;
                    initialized = true;
                    setTimer(0);
                }
            }
            // With no eligible actor, the arrays are dropped and the event ends without any phase
            // running.
            if (!initialized) {
                selectedActors = null;
                spawns = null;
                changeState(7);
            }
            // The setup call always returns here, so the first phase runs on the next call.
            return;
        }
        switch (state) {
        case 0: {
            for (int i = 0; i < unitCount; i++) {
                Actor actor = selectedActors[i];
                int angle = Platform.random() % 360;
                actor.setAnchor(0, 0);
                actor.resetAnimation();
                // Actors start on an ellipse with radii 320 and 240 around (160,120) at a random
                // angle.
                actor.setPosition(160 + (Platform.cos(angle) * 320 >> 8),
                        120 + (Platform.sin(angle) * 240 >> 8));
                actor.show();
            }
            GameState.audio.play(0);
            state = 1;
            setTimer(0);
        }
            break;
        case 1: {
            if (coinCount == 0) {
                // On the first tick, spawns are scattered up to 80 pixels around (160,140).
                for (int i = 0; i < unitsToAward; i++) {
                    Spawn spawn = spawns[i];
                    int angle = Platform.random() % 360;
                    int dist = Platform.random() % 80;
                    spawn.setPosition(160 + (Platform.cos(angle) * dist >> 8),
                            140 + (Platform.sin(angle) * dist >> 8));
                    spawn.show();
                }
            } else if (coinCount >= 10 || moodDelta == 0) {
                state = 2;
                setTimer(0);
            }
        }
            break;
        case 2: {
            if (coinCount == 0) {
                for (int i = 0; i < unitCount; i++) {
                    Actor actor = selectedActors[i];
                    // The first `unitsToAward` actors walk to a spot 4 pixels above their own
                    // spawn, and the rest wander to a random point in 20..219.
                    if (i < unitsToAward) {
                        Point p = spawns[i].getPosition();
                        actor.moveTo(p.x, p.y - 4,
                                8 + Platform.random() % 4, 2);
                    } else {
                        actor.moveTo(20 + Platform.random() % 200, 20 + Platform.random() % 200,
                                8 + Platform.random() % 4, 2);
                    }
                    actor.show();
                }
            } else if (coinCount == 8) {
                state = 3;
                setTimer(0);
            }
        }
            break;
        case 3: {
            if (coinCount == 0) {
                // The message shows the gathered amount when positive and a different text
                // otherwise; both end with the `hunger`-specific line.
                if (moodDelta > 0) {
                    addText(Platform.getText(287));
                    addText(CharIndex.formatNumber(moodDelta, 5, false, true));
                    addText(Platform.getText(289 + hunger));
                } else {
                    addText(Platform.getText(288));
                    addText(Platform.getText(289 + hunger));
                }
                showDialog();
            }
            // The dialog advances only while it is waiting and the key is pressed, and closing it
            // moves the event to its final phase.
            if (GameState.dialog.isWaiting() && Platform.isKeyPressed(1048576)) {
                advanceDialog();
            }
            if (GameState.dialog.isClosed()) {
                state = 4;
                setTimer(0);
            }
        }
            break;
        case 4: {
            for (int i = 0; i < unitCount; i++) {
                Actor actor = selectedActors[i];
                // `data[43]` counts how many gatherings each actor has joined.
                actor.data[43]++;
                actor.updateStatus(1);
            }
            // Actors are reattached and spawns destroyed before the totals change, so nothing
            // detached outlives the event.
            for (int i = 0; i < unitCount; i++) roster.attach(selectedActors[i]);
            for (int i = 0; i < unitsToAward; i++) spawns[i].destroy();
            roster.addGathered(moodDelta);
            // The running total in `data[70]` is kept within 0..32000.
            roster.data[70] = roster.data[70] + moodDelta;
            roster.data[70] = roster.data[70] < 0 ? 0 : roster.data[70];
            roster.data[70] = roster.data[70] > 32000 ? 32000 : roster.data[70];
            // `moodDelta` never exceeds the leader's `data[18]` here, because of the cap at setup,
            // and the leader's level is set to that value minus it.
            roster.getLeader().setLevel(roster.getLeader().data[18] - moodDelta);
            GameState.audio.stop(0);
            GameState.audio.play(1);
            initialized = false;
        }
            break;
        default:
            break;
        }
        // Setup failure and the final phase both arrive here with `initialized` false, clearing
        // the arrays and leaving for state 7.
        if (!initialized) {
            spawns = null;
            selectedActors = null;
            hide();
            changeState(7);
        }
    }

    private void runTrainingEvent() {
        if (GameState.eventsLocked) {
            changeState(7);
            return;
        }
        if (!initialized) {
            selectedActors = new Actor[16];
            bonus = 0;
            int party = roster.countGroup(2);
            if (party > 0) {
                unitCount = 0;
                for (int i = 0; i < party; i++) {
                    Actor actor = roster.getGroupMember(2, i);
                    if (actor.isAvailable() && actor.data[41] == 0) {
                        selectedActors[unitCount++] = actor;
                        if (actor.data[23] == 1) {
                            // Same round-up as the gathering bonus, but dividing by 8: a
                            // `data[36]` of 20 gives `(5120 / 8 + 255) >> 8`, which is 3.
                            bonus = (actor.data[36] << 8) / 8 + 255 >> 8;
                        }
                    }
                }
                if (unitCount > 0) {
                    roster.beginEvent();
                    for (int i = 0; i < unitCount; i++) roster.detach(selectedActors[i]);
                    focusOn(roster.getLeader(), 0);
                    show();
                    resetView();
                    initialized = true;
                    state = 0;
                    setTimer(0);
                }
            }
            if (!initialized) {
                selectedActors = null;
                changeState(7);
            }
            return;
        }
        switch (state) {
        case 0: {
            phaseAccum = 0;
            for (int i = 0; i < unitCount; i++) {
                Actor actor = selectedActors[i];
                int power = actor.getPower();
                int stat = actor.getLevel();
                // The divisor rises with the actor's level band, so a higher level earns fewer
                // points per unit of power.
                int av = 0;
                if (stat == 0) av = 99;
                else if (stat == 1) av = 99;
                else if (stat == 2) av = 200;
                else if (stat == 3) av = 300;
                else if (stat == 4) av = 400;
                else if (stat == 5) av = 500;
                else if (stat == 6) av = 600;
                else if (stat == 7) av = 700;
                else if (stat == 8) av = 800;
                else if (stat == 9) av = 900;
                else if (stat >= 10 && stat <= 19) av = 1000;
                else if (stat >= 20 && stat <= 29) av = 1100;
                else if (stat >= 30 && stat <= 39) av = 1200;
                else if (stat >= 40 && stat <= 49) av = 1250;
                else if (stat >= 50 && stat <= 69) av = 1300;
                else if (stat >= 70 && stat <= 89) av = 1350;
                else if (stat >= 90 && stat <= 99) av = 1380;
                // Adds `stat * (power + bonus) / av`, rounded up. With level 5, power 10 and bonus
                // 0, this is `12800 / 500 = 25`, then `(25 + 255) >> 8` gives 1.
                phaseAccum += (stat * (power + bonus) << 8) / av + 255 >> 8;
            }
            // Without the facility, the total loses one point per unit and is floored at 0.
            if (!roster.hasFacility()) {
                phaseAccum -= unitCount;
                if (phaseAccum < 0) phaseAccum = 0;
            }
            if (unitCount > 0) {
                for (int i = 0; i < unitCount; i++) {
                    // Positions below are offsets from the anchor (160,120).
                    selectedActors[i].setAnchor(160, 120);
                    selectedActors[i].resetAnimation();
                    selectedActors[i].show();
                }
                if (unitCount == 1) {
                    selectedActors[0].setPosition(0, 0);
                } else if (unitCount == 2) {
                    selectedActors[0].setPosition(-24, 0);
                    selectedActors[1].setPosition(24, 0);
                } else if (unitCount == 3) {
                    selectedActors[0].setPosition(0, 0);
                    selectedActors[1].setPosition(40, 0);
                    selectedActors[2].setPosition(-40, 0);
                } else {
                    // With 4 or more units, they form an ellipse. With 4 units the radii are 44
                    // and 20, and the angles are -90, 0, 90 and 180, since `92160 / 4 * i >> 8` is
                    // `90 * i`.
                    int radiusX = 36 + (544 * unitCount >> 8);
                    int radiusY = 12 + (544 * unitCount >> 8);
                    for (int i = 0; i < unitCount; i++) {
                        int angle = -90 + (92160 / unitCount * i >> 8);
                        selectedActors[i].setPosition(Platform.cos(angle) * radiusX >> 8,
                                Platform.sin(angle) * radiusY >> 8);
                    }
                }
            }
            GameState.audio.play(0);
            state = 1;
            setTimer(0);
        }
            break;
        case 1: {
            if (coinCount < 15) {
                // An effect spawns 8 pixels above each actor at ticks 0, 7 and 14, one depth level
                // behind the actor; at tick 15 the event moves on.
                if (coinCount % 7 == 0) {
                    for (int i = 0; i < unitCount; i++) {
                        Point pos = selectedActors[i].getPosition();
                        pos.y -= 8;
                        spawnEffect(4, 0, pos,
                                selectedActors[i].getDepth() - 1);
                    }
                }
            } else if (coinCount == 15) {
                state = 2;
                setTimer(0);
            }
        }
            break;
        case 2: {
            if (coinCount == 0) {
                // The result text includes the earned amount when positive, or shows a single
                // alternative message when nothing was earned.
                if (phaseAccum > 0) {
                    addTextId(367);
                    addText(CharIndex.formatNumber(phaseAccum, 5, false, true));
                    addTextId(350);
                } else {
                    addTextId(368);
                }
                showDialog();
            }
            if (GameState.dialog.isWaiting() && Platform.isKeyPressed(1048576)) {
                advanceDialog();
            }
            if (GameState.dialog.isClosed()) {
                state = 3;
                setTimer(0);
            }
        }
            break;
        case 3: {
            for (int i = 0; i < unitCount; i++) {
                Actor actor = selectedActors[i];
                // `data[46]` counts completed trainings. Every second one grants a trait and every
                // eighth a skill.
                actor.data[46]++;
                // The level rises by 1, or by 2 with upgrade 11, and growth always rises by 2.
                int gain = roster.hasUpgrade(11) ? 2 : 1;
                actor.setLevel(actor.getLevel() + gain);
                actor.setGrowth(actor.getGrowth() + 2);
                if (actor.data[46] % 8 == 0) {
                    actor.gainSkill(1);
                }
                if (actor.data[46] % 2 == 0) {
                    actor.gainTrait(1);
                }
            }
            roster.addTrained(phaseAccum);
            // The running training total in `data[71]` is clamped to 0..32000, like `data[70]` for
            // gathering.
            roster.data[71] = roster.data[71] + phaseAccum;
            roster.data[71] = roster.data[71] < 0 ? 0 : roster.data[71];
            roster.data[71] = roster.data[71] > 32000 ? 32000 : roster.data[71];
            for (int i = 0; i < unitCount; i++) roster.attach(selectedActors[i]);
            GameState.audio.stop(0);
            GameState.audio.play(1);
            initialized = false;
        }
            break;
        default:
            break;
        }
        if (!initialized) {
            hide();
            selectedActors = null;
            changeState(7);
        }
    }

    private void runPairingEvent() {
        if (GameState.eventsLocked) {
            changeState(7);
            return;
        }
        if (!initialized) {
            selectedActors = new Actor[16];
            pairIndex = 0;
            // Pairing needs the facility and a positive `roster.data[9]`; otherwise `initialized`
            // stays false and control reaches `changeState(7)` at the end.
            if (roster.hasFacility() && roster.data[9] > 0) {
                unitCount = 0;
                int boxes = roster.countResidents(1);
                for (int i = 0; i < boxes; i++) {
                    Actor monster = roster.getResident(1, i);
                    // A resident qualifies only if it is adult, healthy, available, not yet paired
                    // and has a partner; the partner must then be adult, healthy and available
                    // too.
                    if (!monster.isAdult() || !monster.isHealthy() || !monster.isAvailable() || monster.isPaired()
                            || monster.getPartner() == null) continue;
                    Actor you2 = monster.getPartner();
                    if (!you2.isAdult() || !you2.isHealthy() || !you2.isAvailable()) continue;
                    int pl = monster.data[18];
                    // `cs` groups `data[18]` into ten bands, from 0 for values up to 5 to 9 for 29
                    // and above.
                    int cs = 0;
                    if (pl <= 5) cs = 0;
                    else if (pl == 6) cs = 1;
                    else if (pl >= 7 && pl <= 10) cs = 2;
                    else if (pl >= 11 && pl <= 15) cs = 3;
                    else if (pl >= 16 && pl <= 18) cs = 4;
                    else if (pl >= 19 && pl <= 21) cs = 5;
                    else if (pl >= 22 && pl <= 24) cs = 6;
                    else if (pl >= 25 && pl <= 27) cs = 7;
                    else if (pl == 28) cs = 8;
                    else if (pl >= 29) cs = 9;
                    int ps = 0;
                    // `ps` is 0 when both have `data[24]` equal to 3, 1 when the values match
                    // otherwise, and 2 when they differ.
                    if (monster.data[24] == 3
                            && you2.data[24] == 3) ps = 0;
                    else if (monster.data[24] == you2.data[24]) ps = 1;
                    else ps = 2;
                    // The table index runs 0..29. For example, `data[18]` of 12 with differing
                    // `data[24]` gives `ps` 2 and `cs` 3, so index 23.
                    int ci = ps * 10 + cs;
                    if (Platform.random() % 100 < pairChanceTable[ci]) {
                        // Each pair is stored as two consecutive entries, so `unitCount` stays
                        // even and the display phase takes two at a time through `pairIndex`.
                        selectedActors[unitCount++] = monster;
                        selectedActors[unitCount++] = you2;
                        monster.markPaired();
                    }
                }
                if (unitCount > 0) {
                    roster.beginEvent();
                    for (int i = 0; i < unitCount; i++) roster.detach(selectedActors[i]);
                    show();
                    resetView();
                    initialized = true;
                    // Pairing has no state 0; its display starts directly at state 1.
                    state = 1;
                    setTimer(0);
                }
            }
            // A successful setup returns at once. A failed one drops the array and falls through
            // to `changeState(7)`.
            if (initialized) {
                return;
            }
            selectedActors = null;
        } else {
            switch (state) {
            case 1: {
                if (coinCount >= 2) {
                    // At tick 2 the next pair is shown facing each other at x 174 and 126, with an
                    // effect between them. The phase ends at tick 10 or earlier on a key press.
                    if (coinCount == 2) {
                        firstPartner = selectedActors[pairIndex++];
                        secondPartner = selectedActors[pairIndex++];
                        firstPartner.setPosition(174, 144);
                        firstPartner.stopMoving();
                        firstPartner.playAnimation(3);
                        firstPartner.show();
                        secondPartner.setPosition(126, 144);
                        secondPartner.stopMoving();
                        secondPartner.playAnimation(3);
                        secondPartner.show();
                        spawnEffectSimple(10, 0, 150, 104, 28671);
                        GameState.audio.play(0);
                    } else if (coinCount == 10 || Platform.isKeyPressed(1048576)) {
                        state = 2;
                        setTimer(0);
                    }
                }
            }
                break;
            case 2: {
                if (coinCount == 0) {
                    addText(firstPartner.getName(true));
                    addTextId(407);
                    showDialog();
                }
                if (GameState.dialog.isWaiting() && Platform.isKeyPressed(1048576)) {
                    advanceDialog();
                    // Advancing the dialog also sets the timer to 1.
                    setTimer(1);
                }
                if (GameState.dialog.isClosed()) {
                    firstPartner.hide();
                    firstPartner.resetPose();
                    secondPartner.hide();
                    secondPartner.resetPose();
                    // While pairs remain, the pair is hidden, the audio and effects are reset, and
                    // control returns to state 1 to show the next pair.
                    if (pairIndex < unitCount) {
                        GameState.audio.stop(0);
                        GameState.audio.play(1);
                        clearEffects(10);
                        state = 1;
                    } else {
                        state = 3;
                    }
                    setTimer(0);
                }
            }
                break;
            case 3: {
                // All paired actors are reattached at once after the last pair has been shown.
                for (int i = 0; i < unitCount; i++) roster.attach(selectedActors[i]);
                clearEffects(10);
                GameState.audio.stop(0);
                GameState.audio.play(1);
                initialized = false;
            }
                break;
            default:
                break;
            }
            if (initialized) {
                return;
            }
            // Any `extraSprites` are released once the event is over.
            if (extraSprites != null) {
                Platform.releaseSprites(extraSprites);
                extraSprites = null;
            }
        }
        // Reached after a failed setup or after the final phase, never while an event is still
        // running.
        changeState(7);
    }

}
