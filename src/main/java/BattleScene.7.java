// Per-frame handlers for scripted tribe events (members leaving, births, random blessings,
// a disaster) and for stage advancement, together with the static state they share.
final class BattleScene extends Screen {
    private static AudioPlayer board;
    /**
     * Roster read throughout these handlers, with values[9] as its member count. Members are taken
     * out while an event plays, then either added back or disposed when it ends.
     */
    private static ActorRoster battleField;
    /**
     * advanceStage updates entries 0 to frameCounter minus one, so frameCounter must not exceed
     * the array length.
     */
    private static GameObject[] actorSprites;
    private static GameObject activeSlot;
    private static int frameCounter;
    private static int cursor;
    private static int direction;
    /**
     * Every handler reads this as the frame position inside the current sub-state. A value of 0
     * triggers one-off setup, such as placing actors or queuing text, and fixed values (2, 8, 10,
     * 13, 15) end timed steps. Nothing in these handlers writes it.
     */
    private static int coinCount;
    private static MenuScreen cameraModel;
    private static int frameIndex;
    private static int bonus;
    /**
     * The first kind-4 member. It is out of the roster for the whole of updateItemEvent and is put
     * back in that event's last state.
     */
    private static Actor hero;
    private static Menu inventory;
    /**
     * Blessing drawn in updateItemEvent state 0 as random() % 8. It is reset to 0 when the drawn
     * blessing cannot apply, so 0 always means the fallback text and the counter decrement.
     */
    private static int eventKind;
    /**
     * Members struck in updateMenuChoice, with chosenCount as the fill level. It is allocated with
     * 16 places on entry and set to null on exit.
     */
    private static Actor[] chosenActors;
    private static int chosenCount;
    private static DialogBox soundPlayer;
    private static int buildLimit;
    /**
     * Scratch list of up to 16 actors shared by the event handlers, with unitCount as its fill
     * level. It is allocated on entry and set to null on exit. In updateJoinEvent it holds parent
     * and child in alternating slots.
     */
    private static Actor[] units;
    private static Actor[] bombSlots;
    private static Actor firstActor;
    private static Actor selectedUnit;
    private static Sprite[] sprites2;
    private static Point[] decorTypes;
    private static int[] cellIndices;
    /**
     * Step within the running event. Each handler uses its own numbering and reads it only while
     * initialized is true.
     */
    private static int state;
    private static int unitCount;
    /**
     * Read position into units during updateJoinEvent. It advances by two for each pair shown.
     */
    private static int cursorPos;
    private static int countdown;
    /**
     * True while an event is in progress. A handler's first call with it false does setup and sets
     * it. The handler's last state clears it, and that same call then releases sprites and lists
     * and switches to screen 7.
     */
    private static boolean initialized;
    /**
     * Indexed by gameState.stage (1 to 6) in advanceStage. Each entry is the highest member level
     * needed to move on.
     */
    private static int[] levelThresholds;
    /**
     * Two entries per next stage n: [2n] is the base funds and [2n+1] is the amount subtracted for
     * each difficulty step.
     */
    private static int[] levelCurveA;
    /**
     * Two entries per stock slot 0 to 7: [2s] is the minimum amount and [2s+1] is the extra random
     * span. A slot is drawn only when its minimum is positive.
     */
    private static int[] rewardRanges;
    public static int baseX;
    public static int gridTop;
    public static int baseY;
    public static int cameraY;
    public static int expEarned;
    public static int fadeLevel;
    public static int blinkTimer2;

    /**
     * Runs once per frame. The first call picks members to leave so that roster size plus expected
     * births fits into 16 places, and goes straight to screen 7 if nobody has to leave. Otherwise
     * state 1 shows the leavers, state 2 shows the message, and state 3 disposes them and fades
     * out.
     */
    private void updateRecruit() {
        // With events skipped, no member leaves and control returns to screen 7 at once.
        if (gameState.skipEvents) {
            switchScreen(7);
            return;
        }
        if (!initialized) {
            sprites2 = null;
            units = new Actor[16];
            unitCount = 0;
            ActorRoster roster = battleField;
            int slotA = 3;
            ActorRoster rosterA = roster;
            // Roster flags 3 and 1 are set on every first call, even when nobody ends up leaving.
            roster.setFlag(slotA, true);
            ActorRoster rosterB = battleField;
            int slotB = 1;
            ActorRoster rosterC = rosterB;
            rosterB.setFlag(slotB, true);
            ActorRoster rosterD;
            int total = (rosterD = battleField).values[9];
            int needed;
            // members that have to leave so that the expected births still fit into 16 places
            if ((needed = total + battleField.countExpecting() - 16) > 0) {
                // Example: 14 members and 4 expected births give needed = 2, so this pass stops
                // once two actors are collected. It prefers pairs and members at stage 4 or above,
                // split by values[17].
                for (int i = 0; i < total; i++) {
                    Actor actor;
                    if (!containsActor(actor = battleField.getMember(i))) {
                        // Kinds 0 and 1 differ only in where values[22] == 0 is tested: on the
                        // partner for kind 0, and on the actor itself for kind 1. In both kinds,
                        // values[23] equal to 1 excludes an actor or partner.
                        switch (actor.values[17]) {
                            case 0:
                                if (actor.values[23] != 1) {
                                    if (actor.getPartner() != null) {
                                        if (actor.getPartner().values[23] != 1 && actor.getPartner().values[22] == 0) {
                                            // A pair adds two entries, so unitCount can pass
                                            // needed by one. When the loop later reaches the
                                            // partner, containsActor skips it because it is
                                            // already listed.
                                            units[unitCount++] = actor;
                                            units[unitCount++] = actor.getPartner();
                                        }
                                        // A member whose partner does not qualify is skipped, not
                                        // taken alone.
                                        break;
                                    }
                                    // Only single members at stage 4 or above are taken in this
                                    // pass.
                                    if (actor.getStage() >= 4) {
                                        units[unitCount++] = actor;
                                    }
                                }
                                break;
                            case 1:
                                if (actor.values[23] != 1 && actor.values[22] == 0) {
                                    if (actor.getPartner() != null) {
                                        if (actor.getPartner().values[23] != 1) {
                                            units[unitCount++] = actor;
                                            units[unitCount++] = actor.getPartner();
                                        }
                                        break;
                                    }
                                    if (actor.getStage() >= 4) {
                                        units[unitCount++] = actor;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The count is checked after each member, so the scan stops as soon as enough
                    // actors are listed.
                    if (unitCount >= needed) {
                        break;
                    }
                }
                // The second pass fills any shortfall with members not yet listed whose values[23]
                // is not 1 and values[22] is 0. It ignores partners and stage, so one half of a
                // pair can leave alone.
                if (unitCount < needed) {
                    for (int i = 0; i < total; i++) {
                        Actor actor;
                        if (!containsActor(actor = battleField.getMember(i)) && actor.values[23] != 1 && actor.values[22] == 0) {
                            units[unitCount++] = actor;
                        }
                        if (unitCount >= needed) {
                            break;
                        }
                    }
                }
                // If both passes found nobody, initialized stays false and the check below
                // switches to screen 7.
                if (unitCount > 0) {
                    battleField.refresh();
                    for (int i = 0; i < unitCount; i++) {
                        Actor actor = units[i];
                        // Leavers leave the roster now, but they stay in units until state 3
                        // disposes them.
                        battleField.removeMember(actor);
                        actor.stopMotion();
                        actor.setAction(3);
                    }
                    // A single full-screen 320 by 240 sprite is added as the backdrop. It is
                    // removed in the exit block at the end.
                    platform.addSprites(sprites2 = new Sprite[1]);
                    sprites2[0].setSize(320, 240);
                    sprites2[0].setColor(5406097);
                    sprites2[0].setFlags(28672);
                    hideScreen();
                    hideSprites();
                    state = 1;
                    initialized = true;
                    setSubState(0);
                }
            }
            if (!initialized) {
                units = null;
                switchScreen(7);
                return;
            }
        } else {
            switch (state) {
                case 1:
                    // On the first frame the leavers are centred on x 150, 30 pixels apart, at y
                    // 144. With 3 units, x is 120, 150 and 180.
                    if (coinCount == 0) {
                        for (int i = 0; i < unitCount; i++) {
                            Actor actor;
                            (actor = units[i]).setOffset(0, 0);
                            actor.setPosition(150 + i * 30 - (unitCount - 1) * 15, 144);
                            actor.show();
                        }
                        gameState.fader.start(0);
                        break;
                    }
                    // The state advances at frame 8, or earlier when the key tested here is
                    // pressed.
                    if (coinCount != 8 && !platform.isKeyPressed(1048576)) {
                        break;
                    }
                    state = 2;
                    setSubState(0);
                    break;
                case 2:
                    if (coinCount == 0) {
                        // The message names one leaver, two leavers, or the first leaver with a
                        // suffix for three or more. unitCount is at least 1 in this state.
                        if (unitCount == 1) {
                            appendText(units[0].getName(true));
                            appendText("\u25bd");
                            appendText("\u4e3a\u4e86\u8ffd\u6c42\u65b0\u7684\u751f\u6d3b\u800c\u79bb\u25bd\u5f00\u4e86\u90e8\u843d\u2026");
                        } else if (unitCount == 2) {
                            appendText(units[0].getName(true));
                            appendText("\u3000");
                            appendText(units[1].getName(true));
                            appendText("\u25bd");
                            appendText("\u4e3a\u4e86\u8ffd\u6c42\u65b0\u7684\u751f\u6d3b\u800c\u79bb\u25bd\u5f00\u4e86\u90e8\u843d\u2026");
                        } else if (unitCount >= 3) {
                            appendText(units[0].getName(true));
                            appendText("\u7b49\u4eba");
                            appendText("\u25bd");
                            appendText("\u4e3a\u4e86\u8ffd\u6c42\u65b0\u7684\u751f\u6d3b\u800c\u79bb\u25bd\u5f00\u4e86\u90e8\u843d\u2026");
                        }
                        flushText();
                    }
                    // A key press while the box waits clears the text. The state moves on only
                    // once the box reports closed.
                    if (gameState.messageBox.isWaiting() && platform.isKeyPressed(1048576)) {
                        clearText();
                    }
                    if (gameState.messageBox.isClosed()) {
                        state = 3;
                        setSubState(0);
                    }
                    break;
                case 3:
                    // State 3 runs for a single frame: it disposes the leavers, starts the
                    // fade-out and ends the event.
                    for (int i = 0; i < unitCount; i++) {
                        units[i].dispose();
                    }
                    gameState.fader.setColor(0);
                    gameState.fader.start(1);
                    initialized = false;
                    break;
                default:
                    break;
            }
            // Exit path: the backdrop sprite and the list are released before leaving for screen
            // 7.
            if (!initialized) {
                platform.removeSprites(sprites2);
                sprites2 = null;
                units = null;
                switchScreen(7);
            }
        }
    }

    /**
     * Identity search over the first unitCount entries of units, used to keep an actor from being
     * listed twice.
     */
    private static boolean containsActor(Actor actor) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each expecting member that is active and has values[22] of at least 4, this creates a
     * child. The child is added to the roster, its kind count is raised by one, and parent and
     * child are recorded as a pair in units. All of them then leave the roster. State 0 shows one
     * pair at a time, state 1 announces the birth, and state 2 puts everyone back.
     */
    private void updateJoinEvent() {
        if (!initialized) {
            sprites2 = null;
            cursorPos = 0;
            units = new Actor[16];
            int count;
            // With nobody expecting, or no child created, initialized stays false and the method
            // falls through to the exit at the end.
            if ((count = battleField.countExpecting()) > 0) {
                unitCount = 0;
                for (int i = 0; i < count; i++) {
                    ActorRoster rosterA = battleField;
                    int target = i;
                    ActorRoster roster = rosterA;
                    int found = 0;
                    int j = 0;
                    Actor candidate;
                    // find the i-th expecting member
                    while (true) {
                        if (j >= roster.values[9]) {
                            candidate = null;
                            break;
                        }
                        Actor other;
                        // found grows only for expecting members, so target 1 matches the second
                        // of them. candidate is null when the roster holds fewer.
                        if ((other = roster.getMember(j)).isExpecting() && found++ == target) {
                            candidate = other;
                            break;
                        }
                        j++;
                    }
                    firstActor = candidate;
                    // If addObject returns null, this parent is skipped and no child is made.
                    if (candidate != null && firstActor.isActive() && firstActor.values[22] >= 4 && (selectedUnit = (Actor) addObject((GameObject) new Actor())) != null) {
                        units[unitCount++] = firstActor;
                        selectedUnit.initChild(gameState.turn, 0, -1, firstActor);
                        battleField.addMember(selectedUnit);
                        // The roster's count for the child's kind is kept in step with the member
                        // just added.
                        battleField.setKindCount(selectedUnit.values[17], battleField.getKindCount(selectedUnit.values[17]) + 1);
                        units[unitCount++] = selectedUnit;
                    }
                }
                if (unitCount > 0) {
                    battleField.refresh();
                    for (int i = 0; i < unitCount; i++) {
                        // Each actor's state is saved before it gets action 3 and leaves the
                        // roster. State 2 restores the state and re-adds the actor.
                        units[i].saveState();
                        units[i].setAction(3);
                        battleField.removeMember(units[i]);
                    }
                    showScreen();
                    hideSprites();
                    state = 0;
                    initialized = true;
                    setSubState(0);
                }
            }
            if (initialized) {
                return;
            }
        } else {
            switch (state) {
                case 0:
                    // Frames 0 and 1 do nothing. The pair is placed at frame 2, and the state
                    // advances at frame 10 or on a key press.
                    if (coinCount >= 2) {
                        if (coinCount == 2) {
                            // units holds parent and child in pairs
                            firstActor = units[cursorPos++];
                            selectedUnit = units[cursorPos++];
                            // The parent is turned and placed at x 166 and the child at x 134,
                            // with effect type 10 between them at x 150.
                            firstActor.turnAround();
                            firstActor.setPosition(166, 144);
                            firstActor.show();
                            selectedUnit.setPosition(134, 144);
                            selectedUnit.show();
                            spawnEffectSimple(10, 0, 150, 104, 28671);
                            gameState.fader.start(0);
                            break;
                        }
                        if (coinCount != 10 && !platform.isKeyPressed(1048576)) {
                            break;
                        }
                        state = 1;
                        setSubState(0);
                    }
                    break;
                case 1:
                    if (coinCount == 0) {
                        gameState.texts[2] = selectedUnit.getName(true);
                        String[] texts = gameState.texts;
                        String label = texts[2];
                        // The child's name and a fixed suffix are joined in texts[2] before being
                        // queued as the message.
                        texts[2] = new StringBuffer(String.valueOf(label)).append("\u25bd\u51fa\u751f\u4e86\uff01").toString();
                        appendText(gameState.texts[2]);
                        flushText();
                    }
                    if (gameState.messageBox.isWaiting() && platform.isKeyPressed(1048576)) {
                        clearText();
                        setSubState(1);
                    }
                    if (gameState.messageBox.isClosed()) {
                        // cursorPos moves in steps of two. With two pairs (unitCount 4), the first
                        // closed message returns to state 0 for the second pair, and the next one
                        // goes to state 2.
                        if (cursorPos < unitCount) {
                            gameState.fader.setColor(0);
                            gameState.fader.start(1);
                            // The effect and the shown pair are cleared so the next pair starts
                            // from an empty scene.
                            finishEffectsByType(10);
                            firstActor.hide();
                            selectedUnit.hide();
                            state = 0;
                        } else {
                            hideScreen();
                            state = 2;
                        }
                        setSubState(0);
                    }
                    break;
                case 2:
                    // Parents and new children all return to the roster with their saved state
                    // restored.
                    for (int i = 0; i < unitCount; i++) {
                        units[i].restoreState();
                        battleField.addMember(units[i]);
                    }
                    finishEffectsByType(10);
                    gameState.fader.setColor(0);
                    gameState.fader.start(1);
                    initialized = false;
                    break;
                default:
                    break;
            }
            if (initialized) {
                return;
            }
            if (sprites2 != null) {
                platform.removeSprites(sprites2);
                sprites2 = null;
            }
        }
        // This is reached both when no birth applies and when the event ends, so units is dropped
        // either way.
        units = null;
        switchScreen(7);
    }

    /**
     * Takes the first kind-4 member as the hero, removes it from the roster and plays a random
     * blessing. State 0 draws eventKind, state 1 shows the hero with thirteen type-12 effects,
     * state 2 applies the blessing and queues its text, and state 3 returns the hero. Skipped
     * events, or no active kind-4 member, go straight to screen 7.
     */
    private void updateItemEvent() {
        if (!gameState.skipEvents) {
            if (!initialized) {
                if (battleField.countOfKind(4) > 0 && (hero = battleField.getOfKind(4, 0)).isActive()) {
                    battleField.refresh();
                    battleField.removeMember(hero);
                    hideScreen();
                    hideSprites();
                    platform.addSprites(sprites2 = new Sprite[1]);
                    sprites2[0].setSize(320, 240);
                    sprites2[0].setColor(13820128);
                    sprites2[0].setFlags(28672);
                    state = 0;
                    initialized = true;
                    setSubState(0);
                }
                if (initialized) {
                    return;
                }
            } else {
                switch (state) {
                    case 0:
                        // Kind 0 has no case below, so it always takes the fallback path.
                        eventKind = platform.random() % 8;
                        gameState.fader.start(0);
                        state = 1;
                        setSubState(0);
                        break;
                    case 1:
                        if (coinCount == 0) {
                            hero.setPosition(160, 134);
                            hero.show();
                            // The effects are spawned once, on frame 0, with indices 0 to 12.
                            // State 3 clears them all by type 12.
                            spawnEffectRaw(12, 2, 158, 32, 18432, 0);
                            spawnEffectRaw(12, 2, 184, 104, 18432, 1);
                            spawnEffectRaw(12, 2, 106, 160, 18432, 2);
                            spawnEffectRaw(12, 2, 76, 210, 18432, 3);
                            spawnEffectRaw(12, 1, 224, 32, 18432, 4);
                            spawnEffectRaw(12, 1, 126, 64, 18432, 5);
                            spawnEffectRaw(12, 1, 68, 134, 18432, 6);
                            spawnEffectRaw(12, 1, 162, 200, 18432, 7);
                            spawnEffectRaw(12, 0, 62, 64, 18432, 8);
                            spawnEffectRaw(12, 0, 104, 104, 18432, 9);
                            spawnEffectRaw(12, 0, 196, 186, 18432, 10);
                            spawnEffectRaw(12, 0, 230, 162, 18432, 11);
                            spawnEffectRaw(12, 0, 250, 92, 18432, 12);
                            break;
                        }
                        if (coinCount != 8 && !platform.isKeyPressed(1048576)) {
                            break;
                        }
                        state = 2;
                        setSubState(0);
                        break;
                    case 2:
                        if (coinCount == 0) {
                            BoardState boardState = battleField.getBoard();
                            ActorRoster roster;
                            int count = (roster = battleField).values[9];
                            Actor actor = hero;
                            Actor pick;
                            // count > 0 keeps the modulo from dividing by zero. An active random
                            // member becomes the target of the stat blessings; otherwise the hero
                            // itself is the target.
                            if (count > 0 && (pick = battleField.getMember(platform.random() % count)).isActive()) {
                                actor = pick;
                            }
                            // an event that has no effect falls back to kind 0
                            switch (eventKind) {
                                case 1:
                                    {
                                        int flag = 0;
                                        // This blessing applies only when the board or one of its
                                        // four children has a positive stock 0 or a non-zero
                                        // values[10]. In that case all five are set to task 0,
                                        // progress 0, mode 3 and stock 0 of zero.
                                        if (boardState.getStock(0) > 0 || boardState.values[10] != 0) {
                                            flag = 1;
                                        }
                                        for (int i = 0; i < 4; i++) {
                                            BoardState sub = boardState.getChild(i);
                                            if (sub.getStock(0) > 0 || sub.values[10] != 0) {
                                                flag = 1;
                                            }
                                        }
                                        if (flag != 0) {
                                            boardState.setTask(0);
                                            boardState.setProgress(0);
                                            boardState.setMode(3);
                                            boardState.setStock(0, 0);
                                            for (int i = 0; i < 4; i++) {
                                                BoardState sub;
                                                (sub = boardState.getChild(i)).setTask(0);
                                                sub.setProgress(0);
                                                sub.setMode(3);
                                                sub.setStock(0, 0);
                                            }
                                            appendTextById(397);
                                            break;
                                        }
                                        eventKind = 0;
                                        break;
                                    }
                                case 2:
                                    {
                                        int base = boardState.values[18];
                                        int limit;
                                        // amount is 10 to 20, capped at the room below getLimit().
                                        // For example, values[18] = 95 and a limit of 100 give
                                        // room 5, so amount becomes 5. No room falls back to kind
                                        // 0.
                                        int room = (limit = boardState.getLimit()) - base;
                                        int amount;
                                        if ((amount = 10 + platform.random() % 11) > room) {
                                            amount = room;
                                        }
                                        if (amount > 0) {
                                            boardState.setAmount(base + amount);
                                            int kind;
                                            // voice is 1 for board kinds 5 and 6 and 0 otherwise.
                                            // It selects between text ids 393 and 394, and between
                                            // 395 and 396.
                                            int voice = (kind = boardState.getKind()) != 6 && kind != 5 ? 0 : 1;
                                            appendTextById(398);
                                            appendTextById(voice + 393);
                                            appendTextById(399);
                                            appendText("");
                                            appendText(CharIndex.formatNumber(amount, 5, false, true));
                                            appendTextById(voice + 395);
                                            break;
                                        }
                                        eventKind = 0;
                                        break;
                                    }
                                case 3:
                                    {
                                        int slot;
                                        // The draw repeats until it hits a slot whose minimum is
                                        // positive.
                                        do {
                                            slot = platform.random() % 8;
                                        } while (rewardRanges[slot << 1] <= 0);
                                        int max = boardState.getCapacity(slot);
                                        int cur = boardState.getStock(slot);
                                        int room = max - cur;
                                        int amount;
                                        // amount is the minimum plus a random value from 0 to
                                        // span, capped at capacity minus current stock. For
                                        // example, a minimum of 3 and a span of 2 give 3 to 5.
                                        if ((amount = rewardRanges[slot << 1] + platform.random() % (1 + rewardRanges[(slot << 1) + 1])) > room) {
                                            amount = room;
                                        }
                                        if (amount > 0) {
                                            boardState.setStock(slot, cur + amount);
                                            appendTextById(400);
                                            appendTextById(401);
                                            appendText(CharIndex.formatNumber(amount, 5, false, true));
                                            appendText("\u53ea");
                                            // The slot index selects its name among text ids 327
                                            // to 334.
                                            appendText(platform.getText(slot + 327));
                                            break;
                                        }
                                        eventKind = 0;
                                        break;
                                    }
                                case 4:
                                    // Kinds 4 to 6 raise one stat of the chosen actor by 1, but
                                    // only while it is below 99. At 99 the fallback applies.
                                    if (actor.getFirstStat() < 99) {
                                        actor.raiseFirstStat(1);
                                        appendText(actor.getName(true));
                                        appendTextById(402);
                                        break;
                                    }
                                    eventKind = 0;
                                    break;
                                case 5:
                                    if (actor.getSecondStat() < 99) {
                                        actor.raiseSecondStat(1);
                                        appendText(actor.getName(true));
                                        appendTextById(403);
                                        break;
                                    }
                                    eventKind = 0;
                                    break;
                                case 6:
                                    if (actor.getThirdStat() < 99) {
                                        actor.raiseThirdStat(1);
                                        appendText(actor.getName(true));
                                        appendTextById(404);
                                        break;
                                    }
                                    eventKind = 0;
                                    break;
                                case 7:
                                    {
                                        int flag = 0;
                                        // This blessing applies if any active member has
                                        // values[41] or values[39] positive. Then every active
                                        // member has both statuses set to 0. The hero is out of
                                        // the roster at this point, so it is cleared separately.
                                        for (int i = 0; i < count; i++) {
                                            Actor member = battleField.getMember(i);
                                            GameObject gameObject = member;
                                            if (member.isActive() && (gameObject.values[41] > 0 || gameObject.values[39] > 0)) {
                                                flag = 1;
                                                break;
                                            }
                                        }
                                        if (flag != 0) {
                                            for (int i = 0; i < count; i++) {
                                                Actor member;
                                                if ((member = battleField.getMember(i)).isActive()) {
                                                    member.setStatus(0);
                                                    member.setSecondaryStatus(0);
                                                }
                                            }
                                            hero.setStatus(0);
                                            hero.setSecondaryStatus(0);
                                            appendTextById(405);
                                            break;
                                        }
                                        eventKind = 0;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Fallback: the hero's values[19] is lowered by one and text 406 is
                            // queued. Falling-back cases queue no text of their own.
                            if (eventKind == 0) {
                                hero.setCounter(hero.values[19] - 1);
                                appendTextById(406);
                            }
                            flushText();
                        }
                        if (gameState.messageBox.isWaiting() && platform.isKeyPressed(1048576)) {
                            clearText();
                        }
                        if (gameState.messageBox.isClosed()) {
                            state = 3;
                            setSubState(0);
                        }
                        break;
                    case 3:
                        {
                            // State 3 raises the hero's values[44], sets mode 2 and phase 1, and
                            // returns the hero to the roster before the fade-out.
                            hero.values[44]++;
                            hero.setMode(2);
                            hero.setPhase(1);
                            battleField.addMember(hero);
                            finishEffectsByType(12);
                            gameState.fader.setColor(0);
                            gameState.fader.start(1);
                            initialized = false;
                            break;
                        }
                    default:
                        break;
                }
                if (initialized) {
                    return;
                }
                if (sprites2 != null) {
                    platform.removeSprites(sprites2);
                    sprites2 = null;
                }
            }
        }
        switchScreen(7);
    }

    /**
     * Needs a positive board stock 0 and a non-empty roster; otherwise it goes to screen 7. Setup
     * raises battleField values[79] by one, takes every member out of the roster and picks one to
     * three struck members. State 1 arranges members on an arc around a Menu, then flings them out
     * and marks the struck ones. State 2 names them, and state 3 returns everyone.
     */
    private void updateMenuChoice() {
        ActorRoster roster;
        if (!initialized && (battleField.getBoard().getStock(0) == 0 || (roster = battleField).values[9] == 0)) {
            switchScreen(7);
            return;
        }
        if (!initialized) {
            battleField.refresh();
            hideSprites();
            applyLevelLayout(battleField.getBoard(), 0);
            showScreen();
            GameObject gameObject = battleField;
            // The counter is raised by one and clamped to 0..9999 before being stored back.
            int level = battleField.values[79] + 1;
            GameObject target = gameObject;
            if (level < 0) {
                level = 0;
            }
            if (level > 9999) {
                level = 9999;
            }
            target.values[79] = level;
            units = new Actor[16];
            chosenActors = new Actor[16];
            unitCount = 0;
            ActorRoster rosterCount;
            int total = (rosterCount = battleField).values[9];
            for (int i = 0; i < total; i++) {
                units[unitCount++] = battleField.getMember(i);
            }
            // Sound 158 plays for the whole event and is stopped in the exit block below.
            platform.playSound(158, 7);
            battleField.setFlag(5, false);
            // one to three members are struck
            int chosen;
            // chosen is 1 to 3 but never more than the member count.
            if ((chosen = 1 + platform.random() % 3) > unitCount) {
                chosen = unitCount;
            }
            chosenCount = 0;
            for (int i = 0; i < chosen; i++) {
                // The struck members are simply the first ones in the roster. This loop must run
                // before the removal loop below empties the roster that getMember reads.
                chosenActors[chosenCount++] = battleField.getMember(i);
            }
            for (int i = 0; i < unitCount; i++) {
                battleField.removeMember(units[i]);
                units[i].saveState();
                units[i].setAction(3);
            }
            inventory = (Menu) addObject(new Menu(0));
            CharIndex.setStyle(1);
            initialized = true;
            state = 1;
            setSubState(0);
            return;
        }
        switch (state) {
            case 1:
                {
                    // members are spread over an arc below the center, angles in 8.8 fixed point
                    int span;
                    // Example with 3 members: span 2 and spread 2 * 27 = 54 give step (54 << 8) /
                    // 2 = 6912, which is 27 in 8.8, so the angles are 63, 90 and 117. With one
                    // member span is 0, so step is forced to 0 instead of dividing, and the angle
                    // is 90.
                    int spread = (span = unitCount - 1) * (30 - unitCount);
                    int step = unitCount == 1 ? 0 : (spread << 8) / span;
                    // The sine and cosine results are shifted right by 8, treating them as 8.8
                    // values. The radius is 100 across and 50 down around (150, 140).
                    if (coinCount == 0) {
                        inventory.setPosition(150, 100);
                        inventory.open();
                        for (int i = 0; i < unitCount; i++) {
                            Actor actor;
                            (actor = units[i])
                                    .setPosition(150 + (100 * platform.cos(90 - spread / 2 + (step * i >> 8)) >> 8),
                                    140 + (50 * platform.sin(90 - spread / 2 + (step * i >> 8)) >> 8));
                            actor.show();
                        }
                        gameState.fader.start(0);
                        break;
                    }
                    // At frame 10 the menu moves down to y 160 and switches to frame 2.
                    if (coinCount == 10) {
                        inventory.moveTo(150, 160, 5, 2);
                        inventory.setFrame(2);
                        break;
                    }
                    // At frame 13 the screen flashes and members move out along their own angles
                    // to three times the radius. Struck members stop, get status 4, and a camera
                    // move starts toward each one.
                    if (coinCount == 13) {
                        gameState.fader.setColor(16711680);
                        gameState.fader.start(2);
                        for (int i = 0; i < unitCount; i++) {
                            Actor actor;
                            (actor = units[i])
                                    .moveTo(150 + (300 * platform.cos(90 - spread / 2 + (step * i >> 8)) >> 8),
                                    140 + (150 * platform.sin(90 - spread / 2 + (step * i >> 8)) >> 8), 15, 2);
                        }
                        for (int i = 0; i < chosenCount; i++) {
                            Actor actor;
                            (actor = chosenActors[i]).setStatus(4);
                            actor.stopMotion();
                            startCameraMove(3, 2, actor.getX(), actor.getY() - 10);
                        }
                        break;
                    }
                    // State 2 starts at frame 15, two frames after the fling.
                    if (coinCount == 15) {
                        state = 2;
                        setSubState(0);
                    }
                    break;
                }
            case 2:
                if (coinCount == 0) {
                    // The struck members are named, one, two, or the first with a suffix, before
                    // fixed text 392.
                    if (chosenCount == 1) {
                        appendText(chosenActors[0].getName(true));
                        appendText("");
                    }
                    if (chosenCount == 2) {
                        appendText(chosenActors[0].getName(true));
                        appendText("\u3000");
                        appendText(chosenActors[1].getName(true));
                        appendText("");
                    }
                    if (chosenCount >= 3) {
                        appendText(chosenActors[0].getName(true));
                        appendText("\u7b49\u4eba");
                    }
                    appendTextById(392);
                    flushText();
                }
                if (gameState.messageBox.isWaiting() && platform.isKeyPressed(1048576)) {
                    clearText();
                }
                if (gameState.messageBox.isClosed()) {
                    state = 3;
                    setSubState(0);
                }
                break;
            case 3:
                // Members are re-added and their saved state restored. inventory is disposed,
                // since setup creates a new Menu each time.
                for (int i = 0; i < unitCount; i++) {
                    battleField.addMember(units[i]);
                    units[i].restoreState();
                }
                inventory.dispose();
                gameState.fader.setColor(0);
                gameState.fader.start(1);
                initialized = false;
                break;
            default:
                break;
        }
        // Exit path: the sound stops and both lists are dropped before switching to screen 7.
        if (!initialized) {
            hideScreen();
            platform.stopSound(158);
            chosenActors = null;
            units = null;
            switchScreen(7);
        }
    }

    /**
     * Updates the first frameCounter actorSprites, then checks the goal of the current stage.
     * Stage 0 needs battleField.hasReached(16), and stages 1 to 6 need the highest member level to
     * reach levelThresholds[stage]. Stage 7 and above never advance. On advancing it sets the next
     * stage name and funds before raising gameState.stage. It always syncs and switches to screen
     * 7.
     */
    private void advanceStage() {
        for (int i = 0; i < frameCounter; i++) {
            actorSprites[i].update();
        }
        BattleScene scene = this;
        int need = 0;
        if (gameState.stage == 0) {
            if (battleField.hasReached(16)) {
                need = 1;
            }
        } else if (gameState.stage < 7) {
            ActorRoster roster = battleField;
            int best = 0;
            // best starts at 0, so an empty roster only passes if the threshold is 0 or below.
            for (int i = 0; i < roster.values[9]; i++) {
                Actor actor = roster.getMember(i);
                if (best < actor.getLevel()) {
                    best = actor.getLevel();
                }
            }
            int top = best;
            if (best >= levelThresholds[gameState.stage]) {
                need = 1;
            }
        }
        if (need != 0) {
            int next = gameState.stage + 1;
            // The stage name is text id 319 plus the next stage, for example 321 when moving to
            // stage 2.
            gameState.setStageName(platform.getText(next + 319));
            int money;
            // Funds are levelCurveA[2n] minus difficulty times levelCurveA[2n+1], floored at 0.
            // For example, a base of 500, a step of 100 and difficulty 2 give 300.
            if ((money = levelCurveA[next << 1] - gameState.difficulty * levelCurveA[(next << 1) + 1]) < 0) {
                money = 0;
            }
            gameState.setFunds(money);
            // syncGameState runs here while stage still holds the old value, and again below after
            // it is raised.
            scene.syncGameState();
            gameState.stage = next;
        }
        syncGameState();
        switchScreen(7);
    }
}
