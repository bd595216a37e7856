/*
 * Drives a full-screen MIDP game. A worker thread started by start() first waits for
 * LoadState.ready, and each frame it samples keys, ticks the registered screens in priority order,
 * releases dead screens, depth-sorts and updates the sprite list, compacts both arrays, then
 * repaints and sleeps. All state is static and shared: the screen and object registries, the
 * bitmap, MIDI, text and tile-set tables filled by loadLevel, the key bitmasks written by the
 * input callbacks, and the stateFlags word whose bits request redraws, re-sorting, removal, the
 * loading screen and loop exit. The constructor must run before any static method because it
 * allocates every table. Table-driven degree sine, cosine and angle helpers, an easing curve and a
 * small linear congruential random generator are shared with the rest of the game.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Only one instance is expected, because the constructor overwrites the static tables, and the
 * callbacks and the game thread work on the same static fields.
 */
class GameScreen2 extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Shared small monospace font. The loading screen draws with it, and charWidth is measured
     * with it to size the pointer soft-key zones.
     */
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by start() and used by quit() and by run() once the loop exits, so both need start() to
     * have run.
     */
    public static GameMidlet midlet;
    public static boolean soundOn;
    private static final int MIN_SLEEP_MILLISECONDS = 20;
    /**
     * Frame budget in milliseconds. run() sleeps for whatever is left of it, but never less than
     * MIN_SLEEP_MILLISECONDS.
     */
    private static final int MILLISECONDS_PER_FRAME = 72;
    private static final int SOFT_KEY_COUNT = 2;
    private static final int BUTTON_WIDTH = 34;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Capacities of the screen, object and bitmap tables. addScreen and addObject return null once
     * their table is full.
     */
    private static int MAX_SCREENS = 128;
    private static int MAX_OBJECTS = 720;
    private static int MAX_BITMAPS = 256;
    private static final int LOADING_BAR_HEIGHT = 5;
    private static final int LOADING_BAR_WIDTH = 160;
    private static final int LOADING_BAR_X_OFFSET = 40;
    /**
     * The loading bar and its texts are placed relative to viewOffset, so they stay inside the
     * 240x320 view on any screen size.
     */
    private static final int LOADING_BAR_Y_OFFSET = 149;
    private static final int LOADING_TEXT_X_OFFSET = 40;
    private static final int LOADING_TEXT_Y_OFFSET = 140;
    private static final int LOADING_PERCENT_X_OFFSET = 176;
    private static final int LOADING_PERCENT_Y_OFFSET = 174;
    private static final int TOP_RIGHT_ANCHOR = Graphics.TOP | Graphics.RIGHT;
    private static final int TOP_LEFT_ANCHOR = Graphics.TOP | Graphics.LEFT;
    private static final int BOTTOM_HCENTER_ANCHOR = Graphics.BOTTOM | Graphics.HCENTER;
    private static final int LEFT_BASELINE_ANCHOR = Graphics.LEFT | Graphics.BASELINE;
    private static final String EMPTY_LABEL = "";
    private static final int RGB_WHITE = 16777215;
    private static final int RGB_BLACK = 0;
    /**
     * While true, keyPressed only looks for the resume keys before mapping, and paint covers the
     * whole screen with the pause overlay.
     */
    private static boolean pausedMode = false;
    private static CanvasRepainter repainter;
    private static Thread gameThread;
    /**
     * Random state, kept in 0..32767 by the constructor and nextRandom.
     */
    private static int seed;
    private static Screen[] screens;
    /**
     * Bit set that controls the frame. 0x2 and 0x4 request a soft-key redraw, 0x8 clears the
     * background, 0x10 is sound on, 0x80 releases dead screens, 0x100 re-sorts screens, 0x400
     * removes marked objects, 0x800 re-sorts objects, 0x1000 ends the loop, 0x2000 is paused,
     * 0x4000 shows the loading screen, 0x80000 enables key sampling and 0x100000 guards paint.
     */
    private static int stateFlags;
    /**
     * Frames to skip game logic after loadLevel, which sets it to 4. The loading screen stays up
     * until it reaches 0.
     */
    private static int pendingFrames;
    /**
     * Counts frames. paint clears the background when it is still 0, so the first frame always
     * starts from backColor.
     */
    private static int frameCount;
    /**
     * Returned by reference from getCamera, so setCameraPos changes what earlier callers hold.
     */
    private static Point2 cameraPos;
    /**
     * Top-left of the 240x320 view inside the real screen, so the view is centred.
     */
    private static Point2 viewOffset;
    private static Point viewSize;
    private static Point screenSize;
    private static String[] texts;
    private static FrameSet[] tileSets;
    private static String loadingText;
    private static int loadPercent;
    /**
     * keyState is the raw mask written by the key and pointer callbacks. run copies it into
     * keyHeld once per frame and moves the previous copy into prevKeys. keyTapped is the sample
     * with auto-repeat, and repeatCount counts the frames a key has stayed unchanged.
     */
    private static int keyState;
    private static int keyTapped;
    private static int repeatCount;
    private static int keyHeld;
    private static int prevKeys;
    private static Screen currentScreen;
    /**
     * Draw and update list. After a 0x800 re-sort it runs from highest to lowest depth, and paint
     * walks it in that order.
     */
    private static TweenSprite[] objects;
    private static int objectCount;
    /**
     * Indexed by bitmap slot id, not by image number. Each entry remembers which frame number it
     * was loaded from.
     */
    private static ImageFrame[] bitmaps;
    private static int backColor;
    private static SoundManager soundManager;
    private static int screenCount;
    /**
     * Soft-key labels, 0 for left and 1 for right. paint maps known labels to button images.
     * loadLevel parks them in savedMenuLabels so no buttons are drawn while loading.
     */
    private static String[] menuLabels;
    private static String[] savedMenuLabels;
    /**
     * Both sheets stay null if the constructor's image loading throws, and the second one also
     * stays null if only it fails.
     */
    private static Image uiSheetA = null;
    private static Image uiSheetB = null;
    /**
     * Progress counters for loadLevel and loadTileSets. Percent is loadDone * 100 / loadTotal.
     */
    private static int loadTotal;
    private static int loadDone;
    /**
     * Width of one CJK character in font. Each pointer soft-key zone is twice this plus 5 pixels
     * wide.
     */
    private static final int charWidth = font.stringWidth("\u4E2D");
    /**
     * Sized from TextUtil.midiSlots.length, like getMidi's range check.
     */
    private static MidiTrack[] midiTracks;

    public GameScreen2() {
        // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
        super(false);

        setFullScreenMode(true);
        midlet = null;
        repainter = new CanvasRepainter(this);
        // nextInt() >>> 1 makes the value non-negative before the modulo, so the seed lands in
        // 0..32767.
        seed = (new Random().nextInt() >>> 1) % 32768;
        keyState = 0;
        keyTapped = 0;
        repeatCount = 0;
        keyHeld = 0;
        prevKeys = 0;
        // Starts with 0x80000 set, so the first logic frame of run takes the normal key-sampling
        // branch.
        stateFlags = 0x80000;
        screenSize = new Point(getWidth(), getHeight());
        viewSize = new Point(240, 320);
        // Centres the 240x320 view. A 240x400 screen gives (0, 40), and a smaller screen gives
        // negative offsets.
        viewOffset = new Point2((screenSize.x - viewSize.x) / 2, (screenSize.y - viewSize.y) / 2);
        cameraPos = new Point2(0, 0);
        screens = new Screen[MAX_SCREENS];
        screenCount = 0;
        objects = new TweenSprite[MAX_OBJECTS];
        objectCount = 0;
        backColor = 0;
        bitmaps = new ImageFrame[MAX_BITMAPS];
        // The MIDI and text tables are sized from TextUtil so that loadLevel and the getters share
        // the same index ranges.
        midiTracks = new MidiTrack[TextUtil.midiSlots.length];
        texts = new String[TextUtil.textSlots.length];
        tileSets = new FrameSet[200];
        loadingText = "";
        loadPercent = 0;
        soundManager = new SoundManager();
        SoundManager.init(this);
        // Both labels start null, so no soft-key button is drawn and a pointer tap anywhere counts
        // as fire until setLabel runs.
        menuLabels = new String[SOFT_KEY_COUNT];
        savedMenuLabels = new String[SOFT_KEY_COUNT];
        for (int i = 0; i < SOFT_KEY_COUNT; i++) {
            menuLabels[i] = null;
        }
        // Any failure is swallowed. The sheets keep whatever loaded before the exception.
        try {
            uiSheetA = Image.createImage("/131.png");
            uiSheetB = Image.createImage("/132.png");
        } catch (Exception e) {
        }
    }

    /**
     * Returns how far step step of steps has progressed, as a fraction scaled by 256. easing = 0 is
     * linear, easing = 1 uses triangular numbers step(step+1)/2 over steps(steps+1)/2 and starts
     * slowly, and easing = 2 starts fast. Any other easing returns 0, and steps must not be 0. With
     * steps = 4 and step = 2, easing = 0 gives 128, easing = 1 gives 76 and easing = 2 gives 179.
     */
    public static int easeValue(int steps, int step, int easing) {
        int fraction = 0;

        if (easing == 0) {
            // 65536 / steps is truncated before the multiply, so the end value can fall short of
            // 256. For example, steps = 3 and step = 3 give 21845 * 3 >> 8 = 255.
            fraction = ((1 << 16) / steps) * step >> 8;
        } else if (easing == 1) {
            // The 65536 factor is applied before the division, in a long, so long moves do not
            // overflow.
            fraction = (int) (((long) (1 << 16) * (((step + 1) * step) / 2) / (((steps + 1) * steps) / 2)) >> 8);
        } else if (easing == 2) {
            // At step = steps the numerator equals the denominator and the result is 256.
            fraction = (int) (((long) (1 << 16) * (((((steps << 1) - step + 1) * step)) / 2) / (((steps + 1) * steps) / 2)) >> 8);
        }
        return fraction;
    }

    /**
     * Registers screen with no owner. finishOwnedBy is always called with a registered screen, so
     * it never ends ownerless screens.
     */
    public static Screen addScreen(Screen screen) {
        return addScreen(screen, null);
    }

    /**
     * init(owner) always runs before activate(), and the screen is registered only if activate()
     * returns true. Returns null when screen is null, all 128 slots are used, or activation fails.
     */
    public static Screen addScreen(Screen screen, Screen owner) {
        // The capacity check comes before init, so a full table never initialises the screen it
        // rejects.
        if (screen == null || screenCount >= MAX_SCREENS) {
            screen = null;
        } else {
            screen.init(owner);
            if (!screen.activate()) {
                screen = null;
            } else {
                // New screens go at the end. They only move into priority order the next time flag
                // 0x100 triggers the sort in run.
                screens[screenCount++] = screen;
            }
        }
        return screen;
    }

    /**
     * Appends text to the shared object list, or returns null when text is null or the list is
     * full. Its place in the draw order changes only on the next 0x800 depth sort.
     */
    public static ScrollText addObject(ScrollText text) {
        if (text == null || objectCount >= MAX_OBJECTS) {
            text = null;
        } else {
            objects[objectCount++] = text;
        }
        return text;
    }

    /**
     * Returns null once all 720 slots are used, so fillSprites and fillTexts store null in the
     * remaining entries.
     */
    public static Sprite addObject(Sprite sprite) {
        // The null and capacity check leaves objectCount unchanged on rejection, so the list never
        // has gaps from failed adds.
        if (sprite == null || objectCount >= MAX_OBJECTS) {
            sprite = null;
        } else {
            objects[objectCount++] = sprite;
        }
        return sprite;
    }

    /**
     * Always monospace and plain. Only the size varies, using the Font.SIZE_ constants.
     */
    public static Font loadFont(int size) {
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, size);
    }

    /**
     * midlet is null until start() has run, so this needs start() first.
     */
    public static void quit() {
        midlet.quit();
    }

    /**
     * Writes into the shared cameraPos rather than replacing it, so a Point2 from getCamera sees
     * the new values.
     */
    public static void setCameraPos(int x, int y) {
        cameraPos.x = x;
        cameraPos.y = y;
    }

    /**
     * 设置按钮标签文字，并标记对应按钮需要重绘。
     * index为0表示左软键，1表示右软键；text为null时显示为空白。
     */
    public static void setLabel(int index, String text) {
        // Null is stored as EMPTY_LABEL, so the slot stays non-null. index must be 0 or 1; 0
        // sets redraw bit 0x2 and 1 sets 0x4.
        if (text == null) {
            menuLabels[index] = EMPTY_LABEL;
        } else {
            menuLabels[index] = text;
        }
        if (index == 0) {
            stateFlags |= 0x00000002;
        }
        if (index == 1) {
            stateFlags |= 0x00000004;
        }
    }

    /**
     * 设置游戏暂停/恢复状态。暂停时停止物体更新并处理声音，恢复时重新开始。
     */
    public static void setPaused(boolean paused) {
        int j;
        int i;

        if (paused) {
            pausedMode = true;
            // Objects flagged 0x10000000 are exempt and keep updating while paused. All others get
            // pause bit 0x8, which run's update loop skips.
            stateFlags |= 0x00002000;
            for (i = 0; i < objectCount; i++) {
                if (!objects[i].hasFlag(0x10000000)) {
                    objects[i].setFlag(0x00000008);
                }
            }
            SoundManager.pause();
        } else {
            pausedMode = false;
            stateFlags &= ~0x00002000;
            // Resuming clears bit 0x8 on every object, including those exempted when the pause
            // began.
            for (j = 0; j < objectCount; j++) {
                objects[j].clearFlag(0x00000008);
            }
            // Sound resumes only outside demo mode and when the UI is enabled. Pausing stops it
            // unconditionally.
            if (!TextUtil.demoMode && !TextUtil.noUi) {
                SoundManager.resume();
            }
        }
    }

    /**
     * Applies each layout to the sprite at its slot: image first, then transform, position, depth
     * and visibility. Every referenced slot must already hold a sprite, for example from
     * fillSprites.
     */
    public static void applyLayouts(Sprite[] sprites, Layout[] layouts) {
        for (int i = 0; i < layouts.length; i++) {
            // Each entry picks its target in sprites by using slot as the index. The
            // image region is used only when region is set.
            Sprite sprite = sprites[layouts[i].slot];

            if (layouts[i].region != null) {
                sprite.setImageRegion(layouts[i].imageId, layouts[i].anchor, layouts[i].region);
            } else {
                sprite.setImage(layouts[i].imageId, layouts[i].anchor);
            }
            sprite.setTransform(layouts[i].transform);
            sprite.placeAt(layouts[i].position);
            sprite.setDepth(layouts[i].depth);
            sprite.setVisible(layouts[i].visible);
        }
    }

    /**
     * Walks bitmaps from last to first and releases each slot. A null bitmaps array returns at
     * once.
     */
    public static void releaseLevel(Key[] bitmaps, int[] midis, Tag[] texts, TileData[] tiles) {
        if (bitmaps == null) {
            return;
        }
        for (int i = 0; i < bitmaps.length; i++) {
            releaseBitmap(bitmaps[bitmaps.length - i - 1].bitmapId);
        }
    }

    /**
     * Pauses anything playing, then starts id unless id is -1, so -1 just silences the music. The
     * result is always true.
     */
    public static boolean playMidi(int id, boolean loop) {
        if (SoundManager.isPlaying()) {
            SoundManager.pause();
        }
        if (id != -1) {
            soundManager.play(id, loop);
        }
        return true;
    }

    public static boolean loadLevel(Key[] bitmaps, int[] midis, Tag[] texts, TileData[] tiles, boolean showLoading) {
        // Labels are saved and nulled so paint draws no buttons during the load. paint reads the
        // labels as they stand at each repaint.
        savedMenuLabels[0] = menuLabels[0];
        savedMenuLabels[1] = menuLabels[1];
        menuLabels[0] = null;
        menuLabels[1] = null;
        // With showLoading, bit 0x4000 makes setProgress repaint and paint show the bar. Without
        // it the flag is cleared and progress updates draw nothing.
        if (showLoading) {
            stateFlags |= 0x00004006;
        } else {
            stateFlags &= ~0x00004000;
            stateFlags |= 0x00000006;
        }

        loadingText = "载入中...";
        setProgress(0);
        loadTotal = 0;
        loadDone = 0;
        // loadTotal grows as each group starts, so percentages are relative to the groups seen so
        // far. With 2 bitmaps and then 2 MIDIs the bar reads 50, 100, 75, then 100.
        if (bitmaps != null) {
            loadTotal += bitmaps.length;
            for (int i = 0; i < bitmaps.length; i++) {
                loadBitmap(bitmaps[i].bitmapId, bitmaps[i].frame);
                loadDone++;
                setProgress((loadDone * 100 / loadTotal));
            }
        }
        if (midis != null) {
            loadTotal += midis.length;
            for (int i = 0; i < midis.length; i++) {
                int id = midis[i];
                // The slot is the array position i while the file name uses id, so midis[0] = 7
                // puts "/7.mid" in slot 0.
                releaseMidi(i);
                midiTracks[i] = new MidiTrack("/" + id + ".mid", id);
                loadDone++;
                setProgress((loadDone * 100 / loadTotal));
            }
        }
        // Text entries are copied directly and do not count toward loadTotal.
        if (texts != null) {
            loadTexts(texts);
        }
        if (tiles != null) {
            loadTotal += tiles.length;
            loadTileSets(tiles);
        }
        // Forces 100 even when nothing was loaded and loadTotal stayed 0.
        setProgress(100);
        menuLabels[0] = savedMenuLabels[0];
        menuLabels[1] = savedMenuLabels[1];
        stateFlags |= 0x00000006;
        stateFlags |= 0x00000006;
        // run skips logic for the next four frames. paint keeps the loading screen until this
        // reaches 0 with loadPercent at 100.
        pendingFrames = 4;
        return true;
    }

    private static boolean loadTexts(Tag[] texts) {
        for (int i = 0; i < texts.length; i++) {
            // code indexes the texts table directly, so it must be below
            // TextUtil.textSlots.length.
            GameScreen2.texts[texts[i].code] = texts[i].label;
        }
        return true;
    }

    /**
     * Replaces every entry with a newly registered ScrollText. Entries beyond the object capacity
     * get null. The result is always true.
     */
    public static boolean fillTexts(ScrollText[] texts) {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = addObject(new ScrollText());
        }
        return true;
    }

    /**
     * Same as fillTexts, for Sprite entries.
     */
    public static boolean fillSprites(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = addObject(new Sprite());
        }
        return true;
    }

    /**
     * Each id indexes the 200-entry tileSets table and replaces any earlier set there. Each set
     * advances the shared progress counter.
     */
    private static boolean loadTileSets(TileData[] sets) {
        for (int i = 0; i < sets.length; i++) {
            short id = sets[i].id;
            tileSets[id] = null;
            tileSets[id] = new FrameSet(sets[i].frames, 0);
            loadDone++;
            setProgress((loadDone * 100 / loadTotal));
        }
        return true;
    }

    /**
     * Returns a copy, so callers cannot move the view, unlike getCamera, which hands out the live
     * camera.
     */
    public static Point2 getViewOffset() {
        return new Point2(viewOffset.x, viewOffset.y);
    }

    /**
     * Lets other code raise control bits, for example 0x1000 to end run's loop or 0x100 to re-sort
     * screens.
     */
    public static void addFlags(int flags) {
        stateFlags |= flags;
    }

    /**
     * Called by run with each dead screen, so screens it owns are finished in the same frame.
     */
    public static void finishOwnedBy(Screen owner) {
        for (int i = 0; i < screenCount; i++) {
            // Only screens owned by owner are ended; owner itself is left alone.
            if (screens[i] != null && screens[i].getOwner() == owner) {
            	screens[i].finish(0);
            }
        }
    }

    /**
     * Unlike releaseSprites there is no null check, so every entry must be set.
     */
    public static void releaseTexts(ScrollText[] texts) {
        for (int i = 0; i < texts.length; i++) {
            texts[i].release();
        }
    }

    /**
     * Bit 0x10 and soundOn mirror the setting given to the sound manager.
     */
    public static void setSound(boolean on) {
        if (on) {
            soundManager.setEnabled(true);
            stateFlags |= 0x00000010;
        } else {
            soundManager.setEnabled(false);
            stateFlags &= ~0x00000010;
        }
        soundOn = on;
    }

    /**
     * Skips null entries, so arrays partly filled by fillSprites can be released.
     */
    public static void releaseSprites(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
            }
        }
    }

    /**
     * Does nothing if the slot already holds the same frame. Otherwise it releases the slot and
     * loads "/<frame>.png", so loadBitmap(3, 17) puts "/17.png" in slot 3. On failure the slot is
     * left null and the result is false.
     */
    public static boolean loadBitmap(int bitmapId, int frame) {
        if (bitmaps[bitmapId] == null || bitmaps[bitmapId].frame != frame) {
            if (bitmaps[bitmapId] == null) {
            } else {
                releaseBitmap(bitmapId);
            }
            try {
                String name = "/";
                name += frame;
                name += ".png";
                bitmaps[bitmapId] = new ImageFrame(Image.createImage(name), frame);
            } catch (Exception e) {
                bitmaps[bitmapId] = null;
                return false;
            }
        }
        return true;
    }

    /**
     * 根据向量(x, y)计算角度，结果以度为单位。
     */
    public static int angleOf(int x, int y) {
        int angle = 0;

        // For y < 0 the vector is negated and a half turn (32768) is added, so all four quadrants
        // map into one turn. Dividing by 182 (about 65536/360) gives degrees: angleOf(5, 5) = 45,
        // angleOf(0, 5) = 90, angleOf(0, -5) = 270. A zero vector gives 0.
        if (x == 0 && y == 0) {
            angle = 0;
        } else if (y < 0) {
            angle = (atanHalfPlane(-x, -y) + 32768) / 182;
        } else {
            angle = atanHalfPlane(x, y) / 182;
        }

        return angle;
    }

    /**
     * Returns the live camera point, not a copy.
     */
    public static Point2 getCamera() {
        return cameraPos;
    }

    /**
     * Clears any stateFlags bits, such as 0x80000, which makes run re-seed the key sample on its
     * next logic frame.
     */
    public static void clearFlag(int flag) {
        stateFlags &= ~flag;
    }

    /**
     * Covers y >= 0. A negative x is turned a quarter turn, its negation becoming the second
     * argument, and 16384 is added. angleOf(-5, 5) gives atanOctant(5, 5) + 16384 = 24576, which
     * is 135 degrees after dividing by 182.
     */
    private static int atanHalfPlane(int x, int y) {
        int s = 0;

        if (x < 0) {
            s = atanOctant(y, -x) + 16384;
        } else {
            s = atanOctant(x, y);
        }
        return s;
    }

    public static void pauseSound() {
        SoundManager.pause();
    }

    /**
     * True for bits set in this frame's sample but not the previous one, that is, a fresh press.
     * Holding the key gives true on one frame only.
     */
    public static boolean isKeyPressed(int mask) {
        return ((prevKeys ^ keyHeld) & keyHeld & mask) != 0;
    }

    /**
     * Returns a first-quadrant angle in 65536-per-turn units. Equal arguments give 8192. Otherwise
     * the smaller over the larger argument goes to atanRatio, and the result is taken from 16384
     * when the second argument is larger.
     */
    private static int atanOctant(int y, int x) {
        int s = 0;

        if (x == y) {
            s = 8192;
        } else if (x > y) {
            s = 16384 - atanRatio(x, y);
        } else {
            s = atanRatio(y, x);
        }
        return s;
    }

    public static void stopSound() {
        soundManager.stop();
    }

    /**
     * Clears the raw and sampled masks so nothing counts as held or tapped until new input
     * arrives. repeatCount keeps its value.
     */
    public static void clearKeys() {
        keyState = 0;
        keyHeld = 0;
        prevKeys = 0;
        keyTapped = 0;
    }

    /**
     * keyTapped is set on the first frame of a press and again on every frame from the fifth
     * unchanged frame on. A held key therefore repeats every frame after a three-frame pause.
     */
    public static boolean isKeyTapped(int mask) {
        return (keyTapped & mask) != 0;
    }

    /**
     * Scales y/x by 256 and looks the result up from index 182 of the shared table. atanOctant
     * always passes the larger value first, so t stays in 0..255. x = 0 gives 0.
     */
    private static int atanRatio(int x, int y) {
        int s = 0;

        if (x == 0) {
            s = 0;
        } else {
            int t = (y << 8) / x;

            s = sinTable[t % 256 + 182];
        }
        return s;
    }

    public static void resumeSound() {
        SoundManager.resume();
    }

    /**
     * paint fills the view with this only when flag 0x8 is set or on the very first frame.
     */
    public static void setBackColor(int backColor) {
        GameScreen2.backColor = backColor;
    }

    public static int getSeed() {
        return seed;
    }

    /**
     * Drops both the image reference and the slot. An empty slot is left alone.
     */
    public static void releaseBitmap(int bitmapId) {
    	if (bitmaps[bitmapId] != null) {
    		bitmaps[bitmapId].image = null;
            bitmaps[bitmapId] = null;
        }
    }

    /**
     * Linear congruential step. From seed 0 it gives 1021, then (1021 * 109 + 1021) % 32768 =
     * 14006. A seed in 0..32767 keeps results in that range.
     */
    public static int nextRandom() {
        if (seed < 0) {
            seed = -seed;
        }
        seed = (seed * 109 + 1021) % 32768;
        return seed;
    }

    /**
     * Out-of-range ids and unloaded slots both give null rather than an exception.
     */
    public static ImageFrame getBitmap(int id) {
        ImageFrame bitmap = null;

        if (id >= 0 && id < MAX_BITMAPS) {
            bitmap = bitmaps[id];
        }
        return bitmap;
    }

    /**
     * Same bounds rule as getBitmap, with TextUtil.midiSlots.length as the limit.
     */
    public static MidiTrack getMidi(int id) {
        MidiTrack midi = null;

        if(id >= 0 && id < TextUtil.midiSlots.length) {
            midi = midiTracks[id];
        }
        return midi;
    }

  /**
     * 根据编号获取已加载的文字。
     */
    public static String getText(int id) {
        String text = null;

        if (id >= 0 && id < TextUtil.textSlots.length) {
            text = texts[id];
        }
        return text;
    }

    /**
     * Uses the fixed limit of 200 that sizes tileSets.
     */
    public static FrameSet getTileSet(int id) {
        FrameSet tileSet = null;

        if (id >= 0 && id < 200) {
            tileSet = tileSets[id];
        }
        return tileSet;
    }

    /**
     * Both run and paint call this at their start once either soft-key redraw bit is set.
     */
    private static void clearRedrawFlags() {
        stateFlags &= ~0x00000006;
    }

    public static void setSeed(int s) {
		seed = s;
	}

    /**
     * 游戏主循环开始的入口，刷新显示并启动主线程。
     */
	public void start(GameMidlet app) {
        // Refreshes once before the thread exists. run then keeps polling LoadState.ready every
        // 100 ms before the first frame.
        repainter.refresh();
        midlet = app;
        gameThread = new Thread(this);
        gameThread.start();
    }

    @Override
    protected void hideNotify() {
        // Pauses only when BattleScene.blinkTimer2 is -1. Otherwise hiding leaves the game running and
        // super.hideNotify is not called.
        if (BattleScene.blinkTimer2 == -1) {
            super.hideNotify();
            setPaused(true);
        }
    }

    /**
     * Several keys share a bit. NUM2 and UP set 0x20000, NUM4 and LEFT set 0x10000, NUM6 and RIGHT
     * set 0x40000, NUM8 and DOWN set 0x80000, and NUM5, -5 and FIRE set 0x100000. -6 sets
     * 0x200000, the same bit as the left pointer zone, and -7 sets 0x400000 like the right zone.
     */
    public synchronized void keyPressed(int key) {
        // While paused, the resume keys only unpause and set no bit. Other keys are still
        // recorded.
        if (pausedMode == true && (key == -6 || key == -5 || key == KEY_NUM5)) {
            setPaused(false);
            return;
        }
        if (key == KEY_NUM0) {
            keyState |= 0x00000001;
        } else if (key == KEY_NUM1) {
            keyState |= 0x00000002;
        } else if (key == KEY_NUM2) {
            keyState |= 0x00020000;
        } else if (key == KEY_NUM3) {
            keyState |= 0x00000008;
        } else if (key == KEY_NUM4) {
            keyState |= 0x00010000;
        } else if (key == KEY_NUM5) {
            keyState |= 0x00100000;
        } else if (key == KEY_NUM6) {
            keyState |= 0x00040000;
        } else if (key == KEY_NUM7) {
            keyState |= 0x00000080;
        } else if (key == KEY_NUM8) {
            keyState |= 0x00080000;
        } else if (key == KEY_NUM9) {
            keyState |= 0x00000200;
        } else if (key == KEY_POUND) {
            keyState |= 0x00000800;
        } else if (key == KEY_STAR) {
            keyState |= 0x00000400;
        } else if (key == -6) {
            keyState |= 0x00200000;
        } else if (key == -7) {
            keyState |= 0x00400000;
        } else if (key == -5) {
            keyState |= 0x00100000;
        } else {
            // getGameAction is consulted only for keys not matched above, so numeric keys never
            // double as game actions here.
            int action = getGameAction(key);
            if (action == FIRE) {
                keyState |= 0x00100000;
            } else if (action == UP) {
                keyState |= 0x00020000;
            } else if (action == DOWN) {
                keyState |= 0x00080000;
            } else if (action == LEFT) {
                keyState |= 0x00010000;
            } else if (action == RIGHT) {
                keyState |= 0x00040000;
            }
        }
        	
    }

    /**
     * Clears the same bits that keyPressed sets for each key.
     */
    public synchronized void keyReleased(int key) {

        if (key == KEY_NUM0) {
            keyState &= ~0x00000001;
        } else if (key == KEY_NUM1) {
            keyState &= ~0x00000002;
        } else if (key == KEY_NUM2) {
            keyState &= ~0x00020000;
        } else if (key == KEY_NUM3) {
            keyState &= ~0x00000008;
        } else if (key == KEY_NUM4) {
            keyState &= ~0x00010000;
        } else if (key == KEY_NUM5) {
            keyState &= ~0x00100000;
        } else if (key == KEY_NUM6) {
            keyState &= ~0x00040000;
        } else if (key == KEY_NUM7) {
            keyState &= ~0x00000080;
        } else if (key == KEY_NUM8) {
            keyState &= ~0x00080000;
        } else if (key == KEY_NUM9) {
            keyState &= ~0x00000200;
        } else if (key == KEY_POUND) {
            keyState &= ~0x00000800;
        } else if (key == KEY_STAR) {
            keyState &= ~0x00000400;
        } else if (key == -6) {
            keyState &= ~0x00200000;
        } else if (key == -7) {
            keyState &= ~0x00400000;
        } else if (key == -5) {
            keyState &= ~0x00100000;
        } else {
            int action = getGameAction(key);
            if (action == FIRE) {
                keyState &= ~0x00100000;
            } else if (action == UP) {
                keyState &= ~0x00020000;
            } else if (action == DOWN) {
                keyState &= ~0x00080000;
            } else if (action == LEFT) {
            	keyState &= ~0x00010000;
            } else if (action == RIGHT) {
                keyState &= ~0x00040000;
            }
        }
        
    }

    public void paint(Graphics g) {
        int barHeight = 0;
        boolean isLoading;
        String loadingTextCache;
        int loadPercentCache;

        // Redraw requests are consumed on every paint, whatever is drawn afterwards.
        if ((stateFlags & 0x00000006) != 0) {
            clearRedrawFlags();
        }
        // Bit 0x100000 is set while the scene is drawn and cleared at the end. If it is already
        // set, the scene is skipped and only the pause overlay can be drawn.
        if ((stateFlags & 0x00100000) == 0) {
            stateFlags |= 0x00100000;
            // Without bit 0x8, after the first frame, the old pixels stay under the objects.
            if ((stateFlags & 0x00000008) != 0 || frameCount == 0) {
                g.setColor(backColor);
                g.fillRect(viewOffset.x, viewOffset.y, viewSize.x, viewSize.y);
            }
            isLoading = (stateFlags & 0x00004000) != 0;
            if (!isLoading) {
                for (int i = 0; i < objectCount; i++) {

                    // Objects marked for removal (bit 0x1) are not drawn, and only objects with
                    // bit 0x2 are.
                    if (objects[i].hasFlag(0x00000001) == false && objects[i].hasFlag(0x00000002)) {
                        objects[i].paint(g);
                    }
                }
            }
            // Read again because the loading branch below may clear 0x4000 during this paint.
            isLoading = (stateFlags & 0x00004000) != 0;
            if (isLoading) {
                // Copied once so the bar and the text show the same percent even if setProgress
                // changes it mid-draw.
                loadingTextCache = loadingText;
                loadPercentCache = loadPercent;
                
                g.setFont(font);
                g.setColor(RGB_BLACK);
                g.fillRect(viewOffset.x, viewOffset.y, 240, 320);
                g.setColor(RGB_WHITE);
                g.drawRect(LOADING_BAR_X_OFFSET + viewOffset.x, LOADING_BAR_Y_OFFSET + viewOffset.y, LOADING_BAR_WIDTH, LOADING_BAR_HEIGHT);
                g.setColor(RGB_WHITE);
                // 104857 / 65536 is about 1.6 px per percent: 100% gives 159 px and 50% gives 79
                // px, inside the 160 px frame.
                g.fillRect(LOADING_BAR_X_OFFSET + 1 + viewOffset.x, (LOADING_BAR_Y_OFFSET + 1) + viewOffset.y, 104857 * loadPercentCache >> 16, LOADING_BAR_HEIGHT - 1);
                g.setColor(RGB_WHITE);
                g.drawString(loadingTextCache, LOADING_TEXT_X_OFFSET + viewOffset.x, LOADING_TEXT_Y_OFFSET + viewOffset.y, LEFT_BASELINE_ANCHOR);
                String percentStr = "";
                // Pads the number to three characters, so 5 shows as "  5%" and 42 as " 42%".
                if (loadPercentCache < 10) {
                    percentStr = "  ";
                } else {
                    if (loadPercentCache < 100) {
                        percentStr = " ";
                    }
                }

                percentStr += loadPercentCache;
                percentStr += "%";
                g.drawString(percentStr, LOADING_PERCENT_X_OFFSET + viewOffset.x, LOADING_PERCENT_Y_OFFSET + viewOffset.y, LEFT_BASELINE_ANCHOR);
                // Drops the loading screen only after the last progress step and after run has
                // used up pendingFrames.
                if (loadPercent == 100 && pendingFrames == 0) {
                    stateFlags &= ~0x00004000;
                }
            }

            // Letterbox bars for screens taller than the view. On a 401-pixel screen the top bar
            // is 40 rows and the bottom bar 41, because of the odd height.
            if (viewOffset.y > 0) {
                g.setColor(RGB_BLACK);
                barHeight = (screenSize.y - viewSize.y) / 2;
                g.fillRect(0, 0, screenSize.x, barHeight);
                if ((screenSize.y & 1) != 0) {
                    barHeight++;
                }
                g.fillRect(0, screenSize.y - barHeight, screenSize.x, barHeight);
            }

            // ========== 绘制软键 ==========
            if (!TextUtil.demoMode && !TextUtil.noUi) {
                // Each left label picks a row of the first column of uiSheetA (row n at y = 18n),
                // except "点播", which comes from uiSheetB. Each right label picks a row of the
                // second column. Buttons are 34x18 at y 302, so they end at 320.
                if ((menuLabels[0] != null) && menuLabels[0].equals("中止")) {
                   g.drawRegion(uiSheetA, 0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
                } else if ((menuLabels[0] != null) && menuLabels[0].equals("是")) {
                    g.drawRegion(uiSheetA, 0, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
                } else if ((menuLabels[0] != null) && menuLabels[0].equals("出发")) {
                    g.drawRegion(uiSheetA, 0, BUTTON_HEIGHT * 2, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
                } else if ((menuLabels[0] != null) && menuLabels[0].equals("确定")) {
                    g.drawRegion(uiSheetA, 0, BUTTON_HEIGHT * 3, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
                } else if ((menuLabels[0] != null) && menuLabels[0].equals("继续")) {
                    g.drawRegion(uiSheetA, 0, BUTTON_HEIGHT * 4, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
                } else if ((menuLabels[0] != null) && menuLabels[0].equals("点播")) {
                    g.drawRegion(uiSheetB, 0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
                }
                if ((menuLabels[1] != null) && menuLabels[1].equals("退出")) {
                    // Right-hand buttons are anchored at their top-right corner at x 240, the
                    // view's right edge.
                    g.drawRegion(uiSheetA, BUTTON_WIDTH, 0, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 240, 278 + 24, TOP_RIGHT_ANCHOR);
                } else if ((menuLabels[1] != null) && menuLabels[1].equals("否")) {
                    g.drawRegion(uiSheetA, BUTTON_WIDTH, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 240, 278 + 24, TOP_RIGHT_ANCHOR);
                } else if ((menuLabels[1] != null) && menuLabels[1].equals("迁徙")) {
                    g.drawRegion(uiSheetA, BUTTON_WIDTH, BUTTON_HEIGHT * 2, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 240, 278 + 24, TOP_RIGHT_ANCHOR);
                } else if ((menuLabels[1] != null) && menuLabels[1].equals("取消")) {
                    g.drawRegion(uiSheetA, BUTTON_WIDTH, BUTTON_HEIGHT * 3, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 240, 278 + 24, TOP_RIGHT_ANCHOR);
                } else if ((menuLabels[1] != null) && menuLabels[1].equals("返回")) {
                    g.drawRegion(uiSheetA, BUTTON_WIDTH, BUTTON_HEIGHT * 4, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 240, 278 + 24, TOP_RIGHT_ANCHOR);
                }
            }
            stateFlags &= ~0x00100000;
        }

        // The overlay paints over the whole screen, including any scene drawn above, and draws the
        // button from row 3 of uiSheetA at the left soft-key spot.
        if (pausedMode) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.drawString("按确定键继续", getWidth() >> 1, getHeight() >> 1, BOTTOM_HCENTER_ANCHOR);
            g.drawString("甲方工作室授权给乙方平台发行--D608", getWidth() >> 1, 400, BOTTOM_HCENTER_ANCHOR);

            //暂停时绘制软键
            g.drawRegion(uiSheetA, 0, BUTTON_HEIGHT * 3, BUTTON_WIDTH, BUTTON_HEIGHT, 0, 0, 278 + 24, TOP_LEFT_ANCHOR);
        }
    }

    /**
     * Only DEVICE_AVAILABLE has an effect, and it stops the sound manager.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
        } else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            soundManager.stop();
        }
    }

    @Override
    protected synchronized void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        // Left zone is x in (0, 2*charWidth+5) and right zone is x in (240-2*charWidth-5, 240),
        // both in rows 302..319. With charWidth 12 these are x 1..28 and 212..239. A tap elsewhere
        // counts as fire only while both labels are null.
        if (x > 0 && x < (charWidth << 1) + 5 && y >= 302 && y < 320) {
            keyState |= 0x00200000;
        } else if (x > (240 - (charWidth << 1) - 5) && x < 240 && y >= 302 && y < 320) {
            keyState |= 0x00400000;
        } else if ((menuLabels[0] == null) && (menuLabels[1] == null)) {
            keyState |= 0x00100000;
        }
    }

    @Override
    protected synchronized void pointerReleased(int x, int y) {
        // Clears the bit set by the zone the release falls in, following the same tests as
        // pointerPressed.
        super.pointerReleased(x, y);
        if (x > 0 && x < (charWidth << 1) + 5 && y >= 302 && y < 320) {
            keyState &= ~0x00200000;
        } else if (x > (240 - (charWidth << 1) - 5) && x < 240 && y >= 302 && y < 320) {
            keyState &= ~0x00400000;
        } else if ((menuLabels[0] == null) && (menuLabels[1] == null)) {
            keyState &= ~0x00100000;
        }
    }

    @Override
    public void run() {
        long frameStartTime;
        int sleepTime;

        frameStartTime = System.currentTimeMillis();
        // Blocks the game thread until loading elsewhere sets LoadState.ready.
        do {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        } while (LoadState.ready != true);
        // The first sound setting comes from LoadState before any frame runs.
        soundOn = !LoadState.soundDisabled;
        setSound(soundOn);


        do {
            
            if ((stateFlags & 0x00000006) != 0) {
                clearRedrawFlags();
            }
            frameStartTime = System.currentTimeMillis();
            // While pendingFrames is non-zero after a loadLevel, no keys are sampled and no
            // screens or objects run, but repaints continue.
            if (pendingFrames == 0) {
                if ((stateFlags & 0x00080000) != 0) {
                    prevKeys = keyHeld;
                    keyHeld = keyState;
                    // keyState is compared with the previous sample, so an unchanged non-zero mask
                    // counts frames. Frame 1 taps, frames 2 to 4 give 0, and from frame 5 on it
                    // taps every frame.
                    if (keyState != 0 && keyState == prevKeys) {
                        if (repeatCount > 2) {
                            keyTapped = keyState;
                        } else {
                            keyTapped = 0;
                            repeatCount++;
                        }
                    } else {
                        repeatCount = 0;
                        keyTapped = keyState;
                    }
                } else if (keyState == 0 && pendingFrames != 0) {
                    keyState = 0;
                    prevKeys = 0;
                    keyHeld = 0;
                    keyTapped = 0;
                    repeatCount = 0;
                } else {
                    // When 0x80000 has been cleared, sampling restarts with prevKeys equal to
                    // keyHeld, so keys already down do not count as new presses.
                    stateFlags |= 0x00080000;
                    prevKeys = keyState;
                    keyHeld = keyState;
                }
                // The soft-key bits are cleared right after sampling, so a press of -6 or -7, or a
                // tap in a pointer zone, reaches keyHeld and keyTapped for one frame only. The key
                // handlers hold the canvas's lock, so none of their changes is lost here.
                synchronized (this) {
                    keyState &= ~0x00600000;
                }
                // Bubble sort by ascending priority with a strict comparison, so screens of equal
                // priority keep their order and lower priority ticks first.
                if ((stateFlags & 0x00000100) != 0) {
                    // 根据画面的优先级重排处理顺序
                    stateFlags &= ~0x00000100;

                    boolean sorted = false;

                    while (!sorted) {
                        sorted = true;
                        for (int i = 0; i < screenCount - 1; i++) {
                            if (screens[i].getPriority() > screens[i + 1].getPriority()) {
                                Screen temp = screens[i];
                                screens[i] = screens[i + 1];
                                screens[i + 1] = temp;
                                sorted = false;
                            }
                        }
                    }
                }
                int screensToRemove = 0;
                // n is fixed before the loop, so screens added during a tick are first ticked next
                // frame. Screens that are not alive or carry flag 1 << 2 are skipped.
                for (int i = 0, n = screenCount; i < n; i++) {
                    currentScreen = screens[i];
                    if (currentScreen.isAlive() && !currentScreen.hasFlag(1 << 2)) {
                        currentScreen.tick();
                    }
                }
                // 释放已失效的画面
                while ((stateFlags & 0x00000080) != 0) {
                    stateFlags &= ~0x00000080;
                    for (int i = 0, n = screenCount; i < n; i++) {
                        if (screens[i] != null && !screens[i].isAlive()) {
                            screens[i].release();
                            finishOwnedBy(screens[i]);
                            screens[i] = null;
                            screensToRemove++;
                        }
                    }
                }
                // Moves each remaining screen into the first empty slot before it, keeping their
                // order, so the live screens end up packed in 0..screenCount-1.
                if (screensToRemove > 0) {
                    for (int i = 0; i < screenCount - 1; i++) {
                        if (screens[i] == null) {
                            for (int j = i + 1; j < screenCount; j++) {
                                if (screens[j] != null) {
                                    screens[i] = screens[j];
                                    screens[j] = null;
                                    break;
                                }
                            }
                        }
                    }
                    // Only valid after compaction has moved all survivors below the new count.
                    screenCount -= screensToRemove;
                }
                // Called once per logic frame with the current view offset, before the objects
                // update.
                TweenSprite.followView(viewOffset);
                // Bubble sort on descending depth with a strict comparison, so equal depths keep
                // their order and deeper objects are drawn first.
                if ((stateFlags & 0x00000800) != 0) {
                    stateFlags &= ~0x00000800;
                    boolean sorted = false;

                    while (!sorted) {
                        sorted = true;
                        for (int i = 0; i < objectCount - 1; i++) {
                            if (objects[i].getDepth() < objects[i + 1].getDepth()) {
                                TweenSprite temp = objects[i];
                                objects[i] = objects[i + 1];
                                objects[i + 1] = temp;
                                sorted = false;
                            }
                        }
                    }
                }
                for (int i = 0; i < objectCount; i++) {
                    // Bit 0 marks an object for removal and bit 3 is the pause bit from setPaused;
                    // either one stops update().
                    if (objects[i].hasFlag(1 << 0 | 1 << 3)) {
                        continue;
                    }
                    objects[i].update();
                }
                int objectsToRemove = 0;
                // Objects marked with bit 0 stay in the list, neither updated nor drawn, until
                // flag 0x400 triggers their removal.
                if ((stateFlags & 0x00000400) != 0) {
                    stateFlags &= ~0x00000400;
                    for (int i = 0; i < objectCount; i++) {
                        if (objects[i].hasFlag(1 << 0)) {
                            objects[i] = null;
                            objectsToRemove++;
                        }
                    }
                }
                // Same order-keeping compaction as the screen table.
                if (objectsToRemove > 0) {
                    for (int i = 0; i < objectCount - 1; i++) {
                        if (objects[i] == null) {
                            for (int j = i + 1; j < objectCount; j++) {
                                if (objects[j] != null) {
                                    objects[i] = objects[j];
                                    objects[j] = null;
                                    break;
                                }
                            }
                        }
                    }
                    objectCount -= objectsToRemove;
                }
            } else if (pendingFrames > 0) {
                pendingFrames--;
            }
            // serviceRepaints waits for paint to finish, so the measured frame time includes
            // drawing.
            repainter.refresh();
            serviceRepaints();
            // Each frame aims at 72 ms measured from frameStartTime, but the thread always sleeps
            // at least 20 ms. 60 ms of work gives a 20 ms sleep and an 80 ms frame, while 30 ms of
            // work gives a 42 ms sleep.
            sleepTime = (int) (MILLISECONDS_PER_FRAME - (System.currentTimeMillis() - frameStartTime));
            if (sleepTime < MIN_SLEEP_MILLISECONDS) {
                sleepTime = MIN_SLEEP_MILLISECONDS;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
            // Counted on every frame, including frames skipped for pendingFrames.
            frameCount++;
        } while ((stateFlags & 0x00001000) == 0);
        // Reached only after flag 0x1000 ends the loop. Quitting then needs midlet from start().
        midlet.quit();
    }

    // 0~180：0至180度的正弦值(放大256倍)；182起：反正切表(一周为65536)
    private static int[] sinTable = {
		0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
		44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
		87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
		127, 131, 135, 139, 143, 146, 150, 154, 157, 161,
		164, 167, 171, 174, 177, 181, 184, 187, 190, 193,
		196, 198, 201, 204, 207, 209, 212, 214, 217, 219,
		221, 223, 226, 228, 230, 232, 233, 235, 237, 238,
		240, 242, 243, 244, 246, 247, 248, 249, 250, 251,
		252, 252, 253, 254, 254, 255, 255, 255, 255, 255,
		256, 256, 255, 255, 255, 255, 255, 254, 254, 253,
		252, 252, 251, 250, 249, 248, 247, 246, 244, 243,
		242, 240, 238, 237, 235, 233, 232, 230, 228, 226,
		223, 221, 219, 217, 214, 212, 209, 207, 204, 201,
		198, 196, 193, 190, 187, 184, 181, 177, 174, 171,
		167, 164, 161, 157, 154, 150, 146, 143, 139, 135,
		131, 128, 124, 120, 116, 112, 108, 104, 100, 95,
		91, 87, 83, 79, 74, 70, 66, 61, 57, 53,
		48, 44, 40, 35, 31, 26, 22, 17, 13, 8,
		4, 0, 0, 40, 81, 122, 162, 203, 244, 285,
		325, 366, 407, 447, 488, 529, 569, 610, 651, 691,
		732, 772, 813, 853, 894, 934, 974, 1015, 1055, 1096,
		1136, 1176, 1216, 1256, 1297, 1337, 1377, 1417, 1457, 1497,
		1537, 1576, 1616, 1656, 1696, 1735, 1775, 1814, 1854, 1893,
		1933, 1972, 2011, 2051, 2090, 2129, 2168, 2207, 2246, 2285,
		2323, 2362, 2401, 2439, 2478, 2516, 2555, 2593, 2631, 2669,
		2708, 2746, 2784, 2821, 2859, 2897, 2935, 2972, 3010, 3047,
		3084, 3122, 3159, 3196, 3233, 3270, 3307, 3343, 3380, 3416,
		3453, 3489, 3526, 3562, 3598, 3634, 3670, 3706, 3742, 3777,
		3813, 3848, 3884, 3919, 3954, 3989, 4024, 4059, 4094, 4129,
		4164, 4198, 4233, 4267, 4301, 4335, 4369, 4403, 4437, 4471,
		4505, 4538, 4572, 4605, 4638, 4671, 4704, 4737, 4770, 4803,
		4836, 4868, 4901, 4933, 4965, 4997, 5029, 5061, 5093, 5125,
		5156, 5188, 5219, 5251, 5282, 5313, 5344, 5375, 5406, 5436,
		5467, 5497, 5528, 5558, 5588, 5618, 5648, 5678, 5708, 5738,
		5767, 5797, 5826, 5855, 5884, 5913, 5942, 5971, 6000, 6028,
		6057, 6085, 6114, 6142, 6170, 6198, 6226, 6254, 6282, 6309,
		6337, 6364, 6391, 6419, 6446, 6473, 6500, 6527, 6553, 6580,
		6606, 6633, 6659, 6685, 6711, 6737, 6763, 6789, 6815, 6841,
		6866, 6892, 6917, 6942, 6967, 6992, 7017, 7042, 7067, 7092,
		7116, 7141, 7165, 7190, 7214, 7238, 7262, 7286, 7310, 7333,
		7357, 7381, 7404, 7428, 7451, 7474, 7497, 7520, 7543, 7566,
		7589, 7611, 7634, 7657, 7679, 7701, 7724, 7746, 7768, 7790,
		7812, 7833, 7855, 7877, 7898, 7920, 7941, 7963, 7984, 8005,
		8026, 8047, 8068, 8089, 8109, 8130, 8151, 8171,
    };

    /**
     * Result is scaled by 256. Negative angles are made positive and the sign is applied at the
     * end, so sinDeg(-30) is -sinDeg(30). Angles are reduced mod 360 and folded into the first
     * quadrant by symmetry, so sinDeg(210) is -sinTable[30].
     */
    public static int sinDeg(int deg) {
        int sign = 1;

        if(deg < 0) {
            deg = java.lang.Math.abs(deg);
            sign = -1;
        }
        deg = deg % 360;
        int result = 0;

        if(deg >= 0 && deg < 90) {
            result =  sinTable[deg];
        }
        if (deg >= 90 && deg < 180) {
            result =  sinTable[180 - deg];
        }
        if (deg >= 180 && deg < 270) {
            result =  -sinTable[deg - 180];
        }
        if (deg >= 270 && deg < 360) {
            result =  -sinTable[360 - deg];
        }
        return sign * result;
    }

    /**
     * Cosine is even, so a negative angle is made positive with no sign change and cosDeg(-60)
     * equals cosDeg(60). It reads the table's descending half by index offsets and flips the sign
     * in the second and third quadrants.
     */
    public static int cosDeg(int deg) {
        if(deg < 0) {
            deg = java.lang.Math.abs(deg);
        }
        deg = deg % 360;
        int result = 0;
        if(deg >= 0 && deg < 90) {
            result =  sinTable[deg + 90 + 1];
        }
        if(deg >= 90 && deg < 180) {
            result = -sinTable[271 - deg];
        }
        if(deg >= 180 && deg < 270) {
            result = -sinTable[deg + 90 + 1 - 180];
        }
        if(deg >= 270 && deg < 360) {
            result = sinTable[451 - deg];
        }
        return result;
    }

    /**
     * Stores the percent always, but repaints only while the loading screen flag 0x4000 is set.
     */
    private static void setProgress(int percent) {
        loadPercent = percent;
        if ((stateFlags & 0x00004000) != 0) {
            repainter.refresh();
        }
    }

    /**
     * Drops the sequence and the slot. An empty slot is left alone, so loadLevel can call this on
     * any index.
     */
    private static void releaseMidi(int id) {
        if(midiTracks[id] != null) {
            midiTracks[id].sequence = null;
            midiTracks[id] = null;
        }
    }
}
