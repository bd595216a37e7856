/**
 * Runs the battle screen's shared static state: a capped table of game objects with unique
 * wrapping ids and parent links, a fixed pool of 40 effects, and layered background and scenery
 * sprites chosen by a layout mode. applyLevelLayout copies a level's mode, backdrop and overlay
 * types into shared state, and showScreen builds the sprites and ambient effects from them;
 * hideScreen undoes this, so a new layout only shows after a hide and a show. Other methods check
 * and record unlock conditions as bits in GameState, fill and save GameState stats and save data,
 * keep a 20-character-per-entry status log and the high score table, and queue text for the shared
 * text box.
 */
final class BattleScene extends Screen {
    private static AudioPlayer board;
    private static ActorRoster battleField;
    private static ActorRoster defenderParty;
    /**
     * Object table filled in order from index 0; frameCounter holds how many entries are in use.
     */
    private static GameObject[] actorSprites;
    private static GameObject activeSlot;
    /**
     * Count of used actorSprites slots, capped at 192 by addObject.
     */
    private static int frameCounter;
    private static int frameCount;
    private static boolean screenShown;
    /**
     * Current layout mode, set from modeByIndex; picks the background images, clips and scenery
     * layout in showScreen.
     */
    private static int frameCount2;
    /**
     * Layout mode whose background images were last loaded, so showScreen reloads only when the
     * mode changes.
     */
    private static int cursor;
    /**
     * Backdrop type as of the last showScreen, which chose the ambient effects of types 6 to 8.
     */
    private static int pendingInput;
    /**
     * Overlay type as of the last showScreen; -1 means none has been loaded yet, so there are no
     * overlay images to release.
     */
    private static int delay;
    private static String caption;
    /**
     * Text gathered by appendText and appendTextById until flushText shows it.
     */
    private static String hintB;
    /**
     * Indices 0 to 12 are placed by layoutSprites, 13 to 16 are the four background quadrants, and
     * 17 to 26 are scenery placed by the layout tables.
     */
    private static Sprite[] sprites;
    /**
     * Fixed pool of 40 effect slots reused by spawnEffectRaw.
     */
    private static Effect[] effects;
    private static ClanMenu chooser;
    private static DialogBox dialogBox;
    private static int buildCost;
    private static int buildLimit;
    private static int cursorIndex;
    private static Actor[] alliedUnits;
    private static Actor[] bombSlots;
    private static int[] cellIndices;
    private static int state;
    private static int countdown;
    private static int[] modeByIndex;
    private static int[] scrollXTable;
    private static int[] scrollYTable;
    private static int[] spriteLayout;
    private static TextSlot[] messagePool;
    private static Layout[] layoutMode0;
    private static Layout[] layoutMode2;
    private static Layout[] layoutMode3;
    private static Layout[] layoutMode4;
    private static Layout[] layoutMode6;
    private static Layout[] layoutMode8;
    private static Layout[] layoutMode12;
    private static Layout[] layoutMode14;
    public static int baseX;
    public static int gridTop;
    public static int baseY;
    public static int cameraY;
    public static int expEarned;
    public static int foodCount;
    public static int fadeLevel;
    public static int blinkTimer2;

    /**
     * Returns null and adds nothing when object is null or all 192 slots are full. The new
     * object's parent id comes from activeSlot's id, or is -1 when there is no active slot.
     */
    public final GameObject addObject(GameObject object) {
        int cd;

        if (object == null) return null;
        if (frameCounter >= 192) return null;
        actorSprites[frameCounter++] = object;
        object.attrs[2] = (activeSlot != null) ? activeSlot.attrs[1] : -1;
        // The object takes the previously reserved id; a new one unused by any object is reserved for the next call.
        cd = GameState.nextObjectId;
        // Ids run from 1 to 32767 and wrap, skipping any id still held by an object. Example: with
        // nextObjectId at 32767 the object gets 32767, and the next id tried is 1. The loop only
        // ends when a free id is found.
        do {
            if (++GameState.nextObjectId > 32767)
                GameState.nextObjectId = 1;

            boolean isUnique = true;
            for (int i = 0; i < frameCounter; i++) {
                GameObject t = actorSprites[i];
                if (t.attrs[1] == GameState.nextObjectId) {
                    isUnique = false;
                    break;
                }
            }

            if (!isUnique)
                continue;
            else
                break;
        } while (true);
        // The id is set after the uniqueness search, so that search cannot match this object
        // against its own new id.
        object.attrs[1] = cd;
        object.onAdded();
        setFlag(536870912);
        return object;
    }

    /**
     * Detaches every object whose parent id resolves to the given object. The object itself stays
     * in the table and frameCounter is unchanged.
     */
    public static void removeObject(GameObject object) {
        for (int i = 0; i < frameCounter; i++) {
            if (actorSprites[i] != null && findObjectById(actorSprites[i].attrs[2]) == object)
                actorSprites[i].detach();
        }
    }

    /**
     * Linear scan that returns the first object with this id; -1 is the 'no parent' value and
     * always gives null.
     */
    public static GameObject findObjectById(int id) {
        if (id == -1) return null;
        for (int i = 0; i < frameCounter; i++) {
            GameObject temp = actorSprites[i];
            if (temp.attrs[1] == id) return actorSprites[i];
        }
        return null;
    }

    /**
     * Draws random entries until one is both unused and in category x, then marks it used so it is
     * not handed out again until releaseMessage. Passing -1 picks category 0 or 1 at random. The
     * loop only ends once such an entry is drawn.
     */
    public final String pickMessage(int x) {
        TextSlot temp;
        if (x == -1)
            x = Platform.random() % 2;
        do {
            int rnd = Platform.random() % messagePool.length;
            temp = messagePool[rnd];
            // Used flags are packed 32 per int. Example: entry 37 uses word 1, bit 5.
            if ((GameState.usedMessages[rnd / 32] & 1 << (rnd % 32)) != 0) continue;
            if (temp.category != x) continue;
            GameState.usedMessages[rnd / 32] |= 1 << (rnd % 32);
            return temp.text;
        } while (true);
    }

    /**
     * Clears the used bit of the first used entry whose text equals message. Nothing changes if no
     * used entry matches. message must be non-null because equals is called on it.
     */
    public final void releaseMessage(String message) {
        for (int i = 0; i < messagePool.length; i++) {
            TextSlot temp = messagePool[i];
            if ((GameState.usedMessages[i / 32] & 1 << (i % 32)) != 0 && message.equals(temp.text)) {
                GameState.usedMessages[i / 32] &= ~(1 << (i % 32));
                return;
            }
        }

    }

    /**
     * Does nothing while the screen is already shown, so a change of mode, backdrop or overlay
     * needs hideScreen first. Needs frameCount2, GameState.backdropType and GameState.overlayType
     * set beforehand, as applyLevelLayout does.
     */
    public final void showScreen() {
        if (screenShown) return;
        sprites[13].setVisible(true);
        sprites[14].setVisible(true);
        sprites[15].setVisible(true);
        sprites[16].setVisible(true);
        for (int j2 = 0; j2 < 10; j2++)
            sprites[j2 + 17].setVisible(true);

        // The two background images are loaded from the per-mode tables only when the mode differs
        // from the one loaded last.
        if (cursor != frameCount2) {
            int k = frameCount2;
            Platform.loadImage(0, scrollXTable[k]);
            Platform.loadImage(1, scrollYTable[k]);
            cursor = k;
        }
        // Even modes use only the top-left quadrant and clear the images of the other three. Odd
        // modes clip all four, to 320x240, 160x240, 320x120 and 160x120, so together they cover
        // 480x360.
        if (frameCount2 % 2 == 0) {
            sprites[13].setClip(0, 1, new Rect(0, 0, 320, 240));
            sprites[14].setImage(-1);
            sprites[15].setImage(-1);
            sprites[16].setImage(-1);
        } else {
            sprites[13].setClip(0, 1, new Rect(0, 0, 320, 240));
            sprites[14].setClip(0, 1, new Rect(0, 0, 160, 240));
            sprites[15].setClip(0, 1, new Rect(0, 0, 320, 120));
            sprites[16].setClip(0, 1, new Rect(0, 0, 160, 120));
        }
        sprites[13].setPosition(0, 0);
        sprites[14].setPosition(320, 0);
        sprites[15].setPosition(0, 240);
        sprites[16].setPosition(320, 240);
        sprites[13].setDepth(28672);
        sprites[14].setDepth(28672);
        sprites[15].setDepth(28672);
        sprites[16].setDepth(28672);
        // Scenery sprites are reset to no animation and hidden, so the mode's layout table alone
        // decides what appears. Modes with no case here leave them hidden.
        for (int j = 0; j < 10; j++) {
            sprites[j + 17].setAnimation(-1, 1);
            sprites[j + 17].setVisible(false);
            sprites[j + 17].restart();
        }

        switch (frameCount2) {
            case 0:
                Platform.applyLayout(sprites, layoutMode0);
                break;

            case 2:
                Platform.applyLayout(sprites, layoutMode2);
                break;

            case 3:
                Platform.applyLayout(sprites, layoutMode3);
                break;

            case 4:
                Platform.applyLayout(sprites, layoutMode4);
                break;

            case 6:
                Platform.applyLayout(sprites, layoutMode6);
                break;

            case 8:
                Platform.applyLayout(sprites, layoutMode8);
                break;

            case 12:
                Platform.applyLayout(sprites, layoutMode12);
                break;

            case 14:
                Platform.applyLayout(sprites, layoutMode14);
                break;
        }
        // Scenery the layout left at depth 0 gets a depth from its y. Example: y = 100 gives 24576
        // - 1000 = 23576.
        for (int k1 = 0; k1 < 10; k1++) {
            if (sprites[k1 + 17].getDepth() != 0)
                continue;
            Point point = sprites[k1 + 17].getPosition();
            sprites[k1 + 17].setDepth(24576 - point.y * 10);
        }

        // Old ambient effects are stopped before new ones spawn, so repeated shows do not stack
        // them.
        pendingInput = GameState.backdropType;
        finishEffectsByType(6);
        finishEffectsByType(7);
        finishEffectsByType(8);
        switch (pendingInput) {
            case 3: // '\003'
                // Backdrop 3 spreads 17 effects at x = 40, 65, ... 440 with random subtypes 0 to 2
                // and random last arguments, plus three type 7 effects at x = 50, 110 and 170.
                for (int l1 = 0; l1 < 17; l1++)
                    spawnEffectRaw(6, 0 + Platform.random() % 3, 40 + l1 * 25, 0, 18432, Platform.random() % 10);

                for (int i2 = 0; i2 < 3; i2++)
                    spawnEffectRaw(7, 0, 50 + i2 * 60, 0, 18432, i2 * 20);

                break;

            case 2: // '\002'
                for (int j2 = 0; j2 < 15; j2++)
                    spawnEffectRaw(8, 2, 40 + j2 * 20, 0, 18432, Platform.random() % 10);

                for (int k2 = 0; k2 < 5; k2++)
                    spawnEffectRaw(8, 0, 80 + k2 * 40, 0, 18432, 5 + Platform.random() % 10);

                break;
        }
        // Overlay images 8 to 12 are released only when the overlay type changes, and not on the
        // first show, when the cached type is still -1.
        if (delay != GameState.overlayType && delay != -1) {
            Platform.releaseImage(8);
            Platform.releaseImage(9);
            Platform.releaseImage(10);
            Platform.releaseImage(11);
            Platform.releaseImage(12);
        }
        delay = GameState.overlayType;
        finishEffectsByType(9);
        finishEffectsByType(5);
        finishEffectsByType(13);
        finishEffectsByType(14);
        finishEffectsByType(16);
        switch (delay) {
            case 4: // '\004'
                Platform.loadImage(11, 113);
                spawnEffectAt(14, 0, new Point(41, 19), 0, 0);
                spawnEffectAt(14, 0, new Point(185, 37), 0, 0);
                spawnEffectAt(14, 0, new Point(4, 99), 0, 0);
                spawnEffectAt(14, 0, new Point(213, 115), 0, 0);
                spawnEffectAt(14, 0, new Point(205, 151), 0, 0);
                spawnEffectAt(14, 0, new Point(160, 202), 0, 0);
                spawnEffectAt(14, 0, new Point(42, 58), 0, 0);
                break;

            case 6: // '\006'
            case 7: // '\007'
                Platform.loadImage(12, 114);
                // The overlay 6/7 effects spawn only for even layout modes. Odd modes get the
                // image but no effects.
                switch (frameCount2) {
                    case 0: // '\0'
                    case 2: // '\002'
                    case 4: // '\004'
                    case 6: // '\006'
                    case 8: // '\b'
                    case 10: // '\n'
                    case 12: // '\f'
                    case 14: // '\016'
                        spawnEffectAt(16, 0, new Point(44, 211), 0, 0);
                        spawnEffectAt(16, 1, new Point(84, 210), 0, 0);
                        spawnEffectAt(16, 3, new Point(21, 228), 0, 0);
                        spawnEffectAt(16, 4, new Point(68, 232), 0, 0);
                        spawnEffectAt(16, 1, new Point(201, 222), 0, 0);
                        spawnEffectAt(16, 2, new Point(225, 214), 0, 0);
                        spawnEffectAt(16, 2, new Point(212, 237), 0, 0);
                        spawnEffectAt(16, 3, new Point(181, 232), 0, 0);
                        spawnEffectAt(16, 0, new Point(184, 38), 0, 0);
                        spawnEffectAt(16, 2, new Point(161, 45), 0, 0);
                        spawnEffectAt(16, 4, new Point(220, 48), 0, 0);
                        break;
                }
                break;
            case 3: // '\003'
                Platform.loadImage(10, 117);
                // Four type 13 effects at x = 40, 120, 200 and 280, with subtypes 0, 2, 4 and 6
                // from i3 << 1.
                for (int i3 = 0; i3 < 4; i3++)
                    spawnEffectRaw(13, i3 << 1, i3 * 80 + 40, 250, 18432, 0);

                for (int j3 = 0; j3 < 15; j3++)
                    spawnEffectRaw(9, 2, 40 + j3 * 20, 0, 18432, Platform.random() % 10);

                break;

            case 2: // '\002'
                Platform.loadImage(8, 115);
                Platform.loadImage(9, 116);
                spawnEffectRaw(5, 2, 120, 240, 18432, 0);
                spawnEffectRaw(5, 1, 30, 120, 23376, 0);
                spawnEffectRaw(5, 1, 160, 50, 23376, 0);
                spawnEffectRaw(5, 0, 200, 150, 23076, 0);
                break;
        }
        screenShown = true;
    }

    /**
     * Reverses showScreen: hides the background and scenery sprites and stops every ambient and
     * overlay effect type it spawns. Does nothing if the screen is not shown.
     */
    public final void hideScreen() {
        if (!screenShown) return;
        sprites[13].setVisible(false);
        sprites[14].setVisible(false);
        sprites[15].setVisible(false);
        sprites[16].setVisible(false);
        for (int i = 0; i < 10; i++)
            sprites[i + 17].setVisible(false);

        finishEffectsByType(5);
        finishEffectsByType(6);
        finishEffectsByType(7);
        finishEffectsByType(8);
        finishEffectsByType(9);
        finishEffectsByType(13);
        finishEffectsByType(14);
        finishEffectsByType(16);
        screenShown = false;
    }

    /**
     * modeByIndex holds two modes per level, at levelIndex * 2 + i. Example: level 3 with i = 1
     * reads entry 7. Backdrop and overlay types come from the board's attributes 7 and 10 and only
     * take effect at the next showScreen.
     */
    private void applyLevelLayout(BoardState boardState, int i) {
        int j = boardState.levelIndex();

        frameCount2 = modeByIndex[(j << 1) + i];
        GameState.backdropType = boardState.attrs[7];
        GameState.overlayType = boardState.attrs[10];
    }

    public final int spawnEffect(int i, int j, Point point, int y) {
        return spawnEffectRaw(i, j, point.x, point.y, y, 0);
    }

    /**
     * Ignores its last two arguments and always passes depth 0 and a final argument of 0.
     */
    private int spawnEffectAt(int i, int j, Point point, int l, int i1) {
        return spawnEffectRaw(i, j, point.x, point.y, 0, 0);
    }

    private int spawnEffectSimple(int i, int j, int x, int y, int l) {
        return spawnEffectRaw(i, j, x, y, l, 0);
    }

    /**
     * Takes the first inactive slot of the 40, sets position and depth (the delay parameter is
     * used as the depth), then starts it. Returns the slot index, or -1 when every slot is active
     * and nothing is spawned.
     */
    public static int spawnEffectRaw(int typeId, int subtype, int x, int y, int delay, int visible) {
        for (int i = 0; i < 40; i++) {
            if (!effects[i].isActive()) {
                effects[i].setPosition(x, y);
                effects[i].setDepth(delay);
                effects[i].start(typeId, subtype, visible);
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops every slot whose type matches, whether or not it is active.
     */
    public static void finishEffectsByType(int typeId) {
        for (int i = 0; i < 40; i++) {
            if (effects[i].getType() == typeId)
                effects[i].stop();
        }
    }

    /**
     * spriteLayout has 13 rows of five ints: x, y, the roster flag that must be set, tile, and
     * depth. A depth of 0 means one is derived from y. Example: y = 120 gives 24576 - 1200 =
     * 23376.
     */
    private static void layoutSprites() {
        for (int i = 0; i < 13; i++) {
            if (battleField.hasFlag(spriteLayout[i * 5 + 2])) {
                sprites[i + 0].setTile(spriteLayout[i * 5 + 3]);
                sprites[i + 0].setPosition(spriteLayout[i * 5], spriteLayout[i * 5 + 1]);
                sprites[i + 0].setDepth(spriteLayout[i * 5 + 4] != 0 ? spriteLayout[i * 5 + 4] : 24576 - spriteLayout[i * 5 + 1] * 10);
                sprites[i + 0].setVisible(true);
            } else {
                sprites[i + 0].setVisible(false);
            }
        }
    }

    private static void hideSprites() {
        for (int i = 0; i < 13; i++)
            sprites[i + 0].setVisible(false);
    }

    /**
     * Returns true only on the call that first finds the condition met; once its bit is set, later
     * calls return false without checking. A met condition sets bit condition % 32 of word
     * condition / 32 in GameState.unlockFlags.
     */
    private boolean checkUnlockCondition(int condition) {
        boolean unlockConditionMet = false;
        if (isUnlocked(condition))
            return false;
        int actorCount = battleField.attrs[9];
        BoardState boardState = battleField.currentBoard();
        int faction = boardState.attrs[10];
        int direction = boardState.attrs[7];
        int selectedActor = GameState.selectedIndex;
        switch (condition) {
            case 7: // '\007'
                if (battleField.attrs[40] > 0) unlockConditionMet = true;
                break;

            case 8: // '\b'
                if (!battleField.isActive()) unlockConditionMet = true;
                break;

            case 9: // '\t'
                if (selectedActor == 1) unlockConditionMet = true;
                break;

            case 10: // '\n'
                if (selectedActor == 2) unlockConditionMet = true;
                break;

            case 11: // '\013'
                if (selectedActor == 3) unlockConditionMet = true;
                break;

            case 12: // '\f'
                if (selectedActor == 4) unlockConditionMet = true;
                break;

            case 13: // '\r'
                if (selectedActor == 5)
                    unlockConditionMet = true;
                break;

            case 14: // '\016'
                if (selectedActor == 6)
                    unlockConditionMet = true;
                break;

            case 15: // '\017'
                if (selectedActor == 7)
                    unlockConditionMet = true;
                break;

            case 16: // '\020'
                // Met if any roster member has attribute 18 equal to 0. Members are read from
                // index 0 up to the roster's attribute 9.
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    GameObject actor = battleField.member(actorIndex);
                    if (actor.attrs[18] == 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 17: // '\021'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    GameObject actor = battleField.member(actorIndex);
                    if (actor.attrs[40] > 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 18: // '\022'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    GameObject actor = battleField.member(actorIndex);
                    if (actor.getKind() == 1) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 19: // '\023'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    GameObject actor = battleField.member(actorIndex);
                    if (actor.getKind() == 5) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 20: // '\024'
                if (battleField.pendingCount() > 0) unlockConditionMet = true;
                break;

            case 21: // '\025'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    GameObject actor = battleField.member(actorIndex);
                    if (actor.attrs[41] > 0 || actor.attrs[39] > 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 22: // '\026'
                if (battleField.target() == null) unlockConditionMet = true;
                break;

            case 23: // '\027'
                if (boardState.attrs[18] <= 10) unlockConditionMet = true;
                break;

            case 25: // '\031'
                if (direction == 2) unlockConditionMet = true;
                break;

            case 26: // '\032'
                if (direction == 1) unlockConditionMet = true;
                break;

            case 28: // '\034'
                // Met if any of the four neighbouring cells of the current board cell has a
                // nonzero count(0).
                for (int opponentIndex = 0; opponentIndex < 4; opponentIndex++) {
                    BoardState boardState2 = boardState.neighbor(opponentIndex);
                    if (boardState2.count(0) > 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 29: // '\035'
                if (faction == 2) unlockConditionMet = true;
                break;

            case 30: // '\036'
                if (faction == 4) unlockConditionMet = true;
                break;

            case 31: // '\037'
                if (faction == 7 || faction == 6) unlockConditionMet = true;
                break;

            case 32: // ' '
                if (faction == 3) unlockConditionMet = true;
                break;

            case 34: // '"'
                if (faction == 1) unlockConditionMet = true;
                // Met if the current cell's attribute 10 is 1 or any of the four neighbours has
                // it. All four neighbours are always checked.
                for (int opponentIndex = 0; opponentIndex < 4; opponentIndex++) {
                    BoardState boardState2 = boardState.neighbor(opponentIndex);
                    if (boardState2.attrs[10] == 1) unlockConditionMet = true;
                }

                break;

            case 35: // '#'
                if (board.attrs[4] >= 130) unlockConditionMet = true;
                break;

            case 36: // '$'
                if (direction == 3) unlockConditionMet = true;
                break;

            case 38: // '&'
                if (battleField.sideCount(0) == 0 || battleField.sideCount(1) == 0) unlockConditionMet = true;
                break;

            case 39: // '\''
                if (battleField.hasFlag(13)) unlockConditionMet = true;
                break;

            // Conditions 40 to 59 share one check: each is met once the roster has flag 3, and
            // each gets its own unlock bit.
            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
            case 58: // ':'
            case 59: // ';'
                if (battleField.hasFlag(3)) unlockConditionMet = true;
                break;

            case 60: // '<'
                if (board.hasFlag(1)) unlockConditionMet = true;
                break;

            case 61: // '='
                if (board.hasFlag(2)) unlockConditionMet = true;
                break;

            case 62: // '>'
                if (board.hasFlag(4)) unlockConditionMet = true;
                break;

            case 63: // '?'
                if (board.hasFlag(8)) unlockConditionMet = true;
                break;

            case 64: // '@'
                if (board.hasFlag(16)) unlockConditionMet = true;
                break;

            case 65: // 'A'
                if (board.hasFlag(32)) unlockConditionMet = true;
                break;

            case 66: // 'B'
                if (board.hasFlag(64)) unlockConditionMet = true;
                break;

            case 67: // 'C'
                if (board.hasFlag(128)) unlockConditionMet = true;
                break;

            case 68: // 'D'
                if (board.hasFlag(256)) unlockConditionMet = true;
                break;

            case 69: // 'E'
                if (board.hasFlag(512)) unlockConditionMet = true;
                break;

            default:
                // conditions without a check are met at once
                unlockConditionMet = true;
                break;
        }
        if (unlockConditionMet) {
            int unlockConditionIndex = condition;
            GameState.unlockFlags[unlockConditionIndex / 32] |=
                    1 << (unlockConditionIndex % 32);
        }
        return unlockConditionMet;
    }

    /**
     * Tests bit condition % 32 of word condition / 32. Example: condition 40 is bit 8 of word 1.
     */
    private static boolean isUnlocked(int condition) {
        if ((GameState.unlockFlags[condition / 32] & 1 << (condition % 32)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets the given event in all five record flag sets. recordEventGroupB clears it in the same
     * five.
     */
    private static void recordEventGroupA(int eventId) {
        GameState.records.setMainFlag(eventId);
        GameState.records.setSideFlag(eventId);
        GameState.records.setExtraFlag(eventId);
        GameState.records.setBonusFlag(eventId);
        GameState.records.setFinalFlag(eventId);
    }

    private static void recordEventGroupB(int eventId) {
        GameState.records.clearMainFlag(eventId);
        GameState.records.clearSideFlag(eventId);
        GameState.records.clearExtraFlag(eventId);
        GameState.records.clearBonusFlag(eventId);
        GameState.records.clearFinalFlag(eventId);
    }

    private void resetRecord() {
        int recordIndex = 3;
        GameState.records.reset(3);
    }

    /**
     * Publishes the board, date, roster score and status to GameState every call. The stats block
     * is only refreshed while the level is not done, so the last values before completion stay in
     * place. The stats indices do not follow the itemCount and unitCount argument order, so keep
     * the mapping when editing.
     */
    private void syncGameState() {
        GameState.activeBoard = board;
        GameState.month = board.attrs[5];
        GameState.year = board.attrs[4];
        GameState.rosterScore = battleField.totalScore();
        GameState.rosterStatus = battleField.attrs[41];
        GameState.activeRoster = battleField;
        if (!isLevelDone()) {
            GameState.stats[0] = battleField.resource(0);
            GameState.stats[1] = battleField.resource(1);
            GameState.stats[2] = battleField.resource(2);
            GameState.stats[3] = battleField.itemCount(4);
            GameState.stats[5] = battleField.itemCount(1);
            GameState.stats[6] = battleField.itemCount(2);
            GameState.stats[4] = battleField.itemCount(3);
            GameState.stats[7] = battleField.attrs[70];
            GameState.stats[8] = battleField.attrs[71];
            GameState.stats[9] = battleField.unitCount(4);
            GameState.stats[10] = battleField.unitCount(3);
            GameState.stats[11] = battleField.unitCount(2);
            GameState.stats[12] = battleField.unitCount(1);
            GameState.stats[13] = battleField.unitCount(6);
            GameState.stats[14] = battleField.unitCount(5);
            GameState.stats[15] = battleField.unitCount(7);
            GameState.stats[16] = battleField.unitCount(0);
            GameState.stats[17] = battleField.unitCount(8);
            GameState.stats[18] = battleField.attrs[76];
        }
    }

    /**
     * Writes the board, then all 90 board cells (columns 0 to 8 of rows 0 to 9), the roster, and
     * then each roster member into GameState.saveBuffer. Each serialize call gets the running
     * value in checksum as its offset, and its return value is added to that value. Bit 0 of
     * GameState.flags records whether the field is not empty, and then save slot 1 is written.
     */
    private void computeChecksum() {
        int checksum = 0;
        checksum = board.serialize(GameState.saveBuffer, 0);
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                BoardState boardState = board.cellAt(col, row);
                checksum += boardState.serialize(GameState.saveBuffer, checksum);
            }
        }

        checksum += battleField.serialize(GameState.saveBuffer, checksum);
        int actorCount = battleField.attrs[9];
        for (int i = 0; i < actorCount; i++) {
            GameObject actor = battleField.member(i);
            checksum += actor.serialize(GameState.saveBuffer, checksum);
        }

        if (isFieldEmpty())
            GameState.flags &= ~1;
        else
            GameState.flags |= 1;
        GameState.saveSlot(1);
    }

    /**
     * Picks CharIndex view 2 when the roster has flag 8, otherwise view 3.
     */
    public static void showDialog() {
        if (battleField.hasFlag(8))
            CharIndex.show(2);
        else
            CharIndex.show(3);
    }

    public static void closeDialog() {
        CharIndex.close();
    }

    /**
     * Flag 8 allows only one insertion. The first call puts the score above the first lower entry,
     * shifts the rest down and drops the last. Example: [500,400,300,200,100] with 350 becomes
     * [500,400,350,300,200] and returns 2. A score higher than none returns 5. Later calls only
     * look up the score's rank, searching from the bottom, with 5 meaning not listed.
     */
    private static int insertHighScore(int score) {
        if ((GameState.flags & 8) == 0) {
            GameState.flags |= 8;
            int tempScores[] = new int[5];
            for (int i = 0; i < 5; i++)
                tempScores[i] = GameState.highScores[i];

            for (int rank = 0; rank < 5; rank++) {
                if (GameState.highScores[rank] < score) {
                    GameState.highScores[rank] = score;
                    for (int j1 = rank + 1; j1 < 5; j1++)
                        GameState.highScores[j1] = tempScores[j1 - 1];

                    return rank;
                }
            }

            return 5;
        }
        for (int rank = 4; rank >= 0; rank--) {
            if (GameState.highScores[rank] == score)
                return rank;
        }

        return 5;
    }

    /**
     * The log holds up to 90 entries in 20-character slots of GameState.logText, starting at
     * logCount * 20. Entry 89 always gets a fixed closing caption instead of text. Calls after the
     * level is done or after 90 entries are ignored.
     */
    public final void appendStatusLine(String text) {
        if (isLevelDone()) return;

        if (GameState.logCount >= 90) {
            return;
        }

        if (GameState.logCount == 89)
            caption = "截止为止...";
        else
            caption = (new StringBuffer(String.valueOf(CharIndex.formatNumber(GameState.year, 3, true, true)))).append("年").append(CharIndex.monthName(GameState.month)).append(" ").append(text).toString();

        int captionLength = caption.length();
        for (int i = 0; i < captionLength; i++) {
            int index = GameState.logCount * 20 + i;
            GameState.logText[index] = caption.charAt(i);
        }
        GameState.logCount++;
    }

    /**
     * Text accumulates in hintB until flushText shows it. clearText empties the buffer, so call it
     * before building a new message.
     */
    public static void appendTextById(int messageId) {
        hintB = (new StringBuffer(String.valueOf(hintB))).append(Platform.getText(messageId)).toString();
    }

    public static void appendText(String text) {
        hintB = (new StringBuffer(String.valueOf(hintB))).append(text).toString();
    }

    /**
     * Counts U+25BD characters as line breaks, except one in the last position. Example: "a▽b▽"
     * counts only the first, so lines is 2 and the box gets 3 as its size argument.
     */
    public static void flushText() {
        int textLength = hintB.length();
        int lines = 1;
        for (int i = 0; i < textLength; i++) {
            if (hintB.charAt(i) == 0x25BD && i + 1 < textLength)
                lines++;
        }

        // The size argument is always lines + 1.
        GameState.textBox.show(2, (lines + 2) - 1, hintB);
    }

    /**
     * Hides the text box and empties the buffer, so the next message starts fresh.
     */
    public static void clearText() {
        GameState.textBox.hide(2);
        hintB = "";
    }

    public static boolean isTextDone() {
        return GameState.textBox.isDone();
    }

    public static boolean isTextPending() {
        return GameState.textBox.isPending();
    }

    /**
     * Ignored once the level is done. The result is clamped to 0..999999. Example: 999990 + 50
     * gives 999999, and a negative result gives 0.
     */
    public final void addScore(int delta) {
        if (isLevelDone()) return;

        GameState.score += delta;
        if (GameState.score < 0) GameState.score = 0;
        if (GameState.score > 999999) GameState.score = 999999;
    }

}
