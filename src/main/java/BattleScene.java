/**
 * A final subclass of Screen that holds the main game scene's state, nearly all of it in static
 * fields. Every instance therefore shares one set of rosters, sprites, cursors, counters, camera
 * points and lookup tables, and those values survive from one instance to the next unless
 * something assigns them again. Only the sprite and label lists, a few flags, the billing
 * reference, the message strings and the retry counters belong to each instance. The spawn table,
 * cost tables, angles and frame rectangles are filled when the class loads, while the other arrays
 * stay null until assigned. Being final, the class cannot be subclassed.
 */
final class BattleScene extends Screen {

    /**
     * Created in state 0 for both new and loaded games; getCell turns GameState.tribePosition into the
     * tile that tribe is placed on, and in a load it also supplies the 9 columns by 10 rows
     * of tiles read from dataTable. Like the other object references here it is null until then.
     */
    private static PuzzleBoard board;
    /**
     * The player's party, rebuilt in state 0 and used by almost every state; if it is empty, state
     * 3 sends the game to the game-over state 27. Its data[9] is read as the roster size throughout,
     * and purchase adds actors only while that size is below 16. Members are taken
     * out while an event plays, then either added back or disposed when it ends.
     */
    private static Squad tribe;
    private static Squad rivalTribe;
    private static Squad attackerParty;
    private static Squad defenderParty;
    /**
     * Object table filled in order from index 0 and kept ordered by data[3]. Only the first
     * objectCount entries are live; advanceStage updates entries 0 to objectCount minus one, so
     * objectCount must not exceed the array length.
     */
    private static Entity[] objects;
    /**
     * Holds the object being updated during the update loop, and is null outside it. Neither activate
     * nor release assigns it.
     */
    private static Entity updatingObject;
    /**
     * Count of the used slots at the front of objects, capped at 192 by addObject. activate resets it to
     * 0, release disposes only the indices below it, and it is lowered when deleted objects are
     * compacted out. Like every static field here it is not reset when a new instance is built.
     */
    private static int objectCount;
    /**
     * Holds the constructor's argument and chooses what state 0 does: 0 builds a new game and then
     * goes to state 3, and 1 restores dataTable and then goes to state 1. activate never resets it, so
     * it survives loading until another BattleScene is constructed.
     */
    private static int startMode;
    private static boolean screenShown;
    /**
     * Layout mode whose background images were last loaded, so showScreen reloads only when the
     * mode changes. activate sets this to -2, a separate starting value from the -1 given to layoutMode.
     */
    private static int loadedLayoutMode;
    private static int direction;
    /**
     * Set from nextTick() at the start of every tick, and read by every handler as the frame
     * position inside the current state or sub-state. A value of 0 triggers one-off setup, such as
     * placing actors or queuing text, and fixed values (2, 8, 10, 13, 15, 40) end timed steps;
     * setTick(0), called on every change of state, runs that setup again. Only tick writes it.
     */
    private static int stateTick;
    private static String caption;
    /**
     * Created by activate with exactly 27 entries and released and nulled by release, so it is null
     * outside a activate/release pair. Indices 0 to 12 are placed by layoutSprites, 13 to 16 are the
     * four background quadrants, and 17 to 26 are scenery placed by the layout tables.
     */
    private static Sprite[] sprites;
    private static GameScreen3 turnReport;
    /**
     * Fixed pool of 40 effect slots reused by spawnEffectRaw, filled by activate with 40 EffectPlayers,
     * each registered with this scene. release drops the array but does not release the individual
     * effects here.
     */
    private static EffectPlayer[] effects;
    private static DialogModel dialog;
    private static MenuScreen2 rankScreen;
    private static int frameIndex;
    private static int chiefBonus;
    private static Gauge beast;
    private static int struckCount;
    private static int combo;
    private static int bonus2;
    private static ItemSelector memberPicker;
    private static DialogBox detailPanel;
    private static int panelGroup;
    private static int shownPanelIndex;
    private static Creature[] alliedUnits;
    private static Creature[] enemyUnits;
    private static Creature leftFighter;
    private static Creature rightFighter;
    private static Creature birthParent;
    private static Creature newborn;
    private static Sprite[] eventSprites;
    private static ScrollText[] clearLabels;
    private static Point[] decorTypes;
    private static Spawn[] effects2;
    private static int[] cellIndices;
    /**
     * Sub-state of state 4 and step within the running event; all the event methods share it, so
     * only one event can be in progress at a time. Each handler uses its own numbering and reads it
     * only while initialized is true. In state 4, 0 moves the party into place, 1 shows a unit's
     * script, 2 is the unit list, 3 is the unit's detail panel and 4 closes everything.
     */
    private static int state;
    private static int unitCount;
    private static int activeCount;
    private static int countdown;
    private static int happiness;
    private static int terrainVariant;
    private static Point[] slotPositions;
    private static ChoiceSprite[] buttons;
    private static Point[] roadTiles;
    /**
     * Shared by states 4 and 28 and all the event methods, and set to false by activate. It is true while
     * a state's widgets are open or an event is in progress: a handler's first call with it false
     * does the setup and sets it, and its last step clears it, so that the same call releases its
     * sprites and lists and leaves the state (for most events to state 7).
     */
    private static boolean initialized;
    private static Unit huntCell;
    private static int hunterCount;
    private static int fallenCount;
    private static int targetCount;
    private static int groupCount;
    private static int upgradeKind;
    private static int progressStep;
    private static int roundLimit;
    private static int averageStat;
    private static Entity defender;
    private static Point confirmButton;
    private static Point cancelButton;
    private static Point camTarget;
    private static Point cursorTarget;
    private static int camSteps;
    private static int camStep;
    private static int camEase;
    private static boolean camDone;

    /** Pairs of numbers, in a fixed order. */
    private static Key[] sceneImages = {
        new Key(2,0),new Key(3,108),new Key(4,92),new Key(5,106),new Key(6,109),new Key(13,119),
        new Key(14,118),new Key(19,59),new Key(20,102),new Key(21,91),new Key(22,29),new Key(99,93),
        new Key(7,94),new Key(16,101),new Key(17,124),new Key(18,105),new Key(98,56),new Key(145,110),
        new Key(148,95),new Key(149,123),new Key(206,4),new Key(205,1),new Key(204,2),new Key(203,3),new Key(202,5)
    };

    /**
     * Score weight for each job (data[24]) 0 to 4, summed in updateDeparture; index 4 is
     * STATE_ERROR, and the values never fall as the index rises. The final modifier fixes only the
     * reference, so code can still overwrite individual elements.
     */
    private static final int[] scoreByJob    = {1, 1, 2, 3, 3};
    /**
     * Score weight for each age stage 0 to 5 (getStage), summed in updateReturn.
     */
    private static final int[] scoreByAge = {2, 1, 1, 1, 1, 10};
    /**
     * Diagonal angle in degrees for each data[24] value 0 to 3, giving the diagonal that each actor
     * moves along outside escape mode.
     */
    private static final int[] directionAngles = {225, 315, 45, 135};

    /**
     * Projectile frames indexed by action: action 0 uses the 20 by 20 frame at x 120 on the top row,
     * and action 1 the one at x 20.
     */
    private static final Rect[] projectileFrames  = {new Rect(120, 0, 20, 20), new Rect(20, 0, 20, 20)};

    /**
     * The lookup tables from here down have no initializer and stay null until assigned, unlike
     * the tables just above.
     */
    private static int[] cellTable;
    private static int[] offsetTable;
    private static Rect[] areas;
    private static Point[] anchors;
    private static int[] frameTable;
    private static int[] widthTable;
    private static int[] heightTable;
    private static int[] colorTable;
    private static int[] speedTable;
    private static int[] delayTable;
    private static int[] indexTable;
    private static int[] valueTable;
    private static int[] costTable;
    private static int[] limitTable;
    private static int[] rangeTable;
    private static int[] orderTable;
    private static int[] stepTable;
    private static int[] levelTable;
    private static int[] countTable;
    private static int[] flagTable;
    /**
     * These two arrays are separate from sceneImages and are null until assigned. Filling one
     * does not change the fixed table.
     */
    private static Key[] entries;
    private static Key[] extraEntries;

    /**
     * This list and the one below belong to each instance, unlike the shared static arrays, and
     * they start as null.
     */
    private Sprite[] attackerList;
    private ScrollText[] defenderList;

	//////////////////////////////////////////////////////属性/////////////////////////////////////////////////
    /**
     * This flag starts false for each new instance until it is set.
     */
    /**
     * False until the first purchase call, which only sets it and resets buyCount. The cancel paths
     * of phases 0 and 2 and the completion path clear it, so the next purchase starts fresh.
     */
    private boolean purcharse_req;
    /**
     * This reference is null until assigned, so any call through it must come after that
     * assignment.
     */
    private SmsSender billing;
	private String displayText;
    private String messageBody;
    /**
     * Each instance builds its own array of seven strings, so valid indices run 0 to 6. The field
     * is not final, so it can be replaced.
     */
    private String[] messageTexts = new String[]{
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5373\u5c06\u5f15\u9886\u65cf\u7fa4\u5728\u539f\u59cb\u5192\u9669\u4e2d\u4e0d\u65ad\u6210\u957f\u58ee\u5927\uff0c\u53d1\u660e\u7280\u5229\u7684\u5de5\u5177\u5e2e\u52a9\u4f60\u7a81\u7834\u6076\u52a3\u73af\u5883\u7684\u675f\u7f1a\u4f53\u9a8c\u66f4\u591a\u60ca\u9669\u6709\u8da3\u7684\u539f\u59cb\u5192\u9669\u751f\u6d3b\u3002",
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5373\u5c06\u5e26\u9886\u65cf\u7fa4\u52a0\u5feb\u8fdb\u5316\u811a\u6b65\u8fc5\u901f\u63d0\u9ad8\u5404\u9879\u6280\u80fd\uff0c\u4ee5\u9762\u5bf9\u5404\u79cd\u5929\u707e\u3001\u5f02\u65cf\u6311\u6218\uff0c\u751a\u81f3\u8fd8\u6709\u6050\u6016\u7684\u51b0\u6cb3\u65f6\u671f\u3002",
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5373\u5c06\u5e26\u9886\u65cf\u7fa4\u8d70\u51fa\u51b0\u6cb3\u65f6\u671f\uff0c\u8fdb\u5165\u53d1\u5c55\u7684\u9ec4\u91d1\u671f\uff0c\u5f15\u9886\u4eba\u7c7b\u5f81\u670d\u4e16\u754c\uff0c\u638c\u63e1\u5728\u4f60\u624b\u4e2d\u3002",
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u5feb\u901f\u8d2d\u4e70\u7537\u6027\u733f\u4eba\u4e00\u4e2a\uff0c\u589e\u52a0\u7cbe\u58ee\u4eba\u53e3\u53ef\u5e2e\u60a8\u8f7b\u677e\u5ea6\u8fc7\u5404\u79cd\u96be\u5173\u3002\uff08\u4eba\u6570\u4e0a\u965016\u4eba\uff09",
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u5feb\u901f\u8d2d\u4e70\u5973\u6027\u733f\u4eba\u4e00\u4e2a\uff0c\u589e\u52a0\u7cbe\u58ee\u4eba\u53e3\u53ef\u5e2e\u60a8\u8f7b\u677e\u5ea6\u8fc7\u5404\u79cd\u96be\u5173\u3002\uff08\u4eba\u6570\u4e0a\u965016\u4eba\uff09",
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u5feb\u901f\u8d2d\u4e70\u7269\u8d44\u4e00\u4efd\uff0c\u5305\u542b50\u4e2a\u98df\u7269+50\u4e2a\u77f3\u5668\uff0c\u8f7b\u677e\u5e94\u5bf9\u5371\u60c5\u9669\u5883\u3002",
            "\u77ed\u4fe1\u70b9\u64ad\uff0c\u6240\u6709\u65cf\u5458\u7acb\u5373\u6062\u590d\u5065\u5eb7\u72b6\u6001\uff0c\u6446\u8131\u9965\u997f\u56f0\u6270\uff0c\u75c5\u53f7\u4f24\u5458\u4e0d\u518d\u6210\u4e3a\u4f60\u7684\u8d1f\u62c5\u3002"
    };
    /**
     * The explicit false here matches the default the language would give the field anyway.
     */
    /**
     * In state 32 it is true while the second page is shown; key 2097152 confirms only in that
     * case, and on the first page the same key just turns the page.
     */
    private boolean debugMode = false;
    /**
     * Both retry fields start at zero for every instance, so they carry no limit until maxRetries
     * is assigned.
     */
    /**
     * Purchase dialog phase: 0 prompts, 4 waits for a send result, 1 follows a successful send, 2
     * follows a failed one and 3 follows the last send.
     */
    private int buyCount;

/**
 * A battle screen whose static fields hold all of its state, so constructing or loading a second
 * instance overwrites the first one's data. The constructor only records its argument, and the
 * real setup happens in activate. activate zeroes the shared counters, makes this scene
 * GameState.mainScene, clears the dialog, grid and camera references, and loads images. It then
 * creates 27 sprites, a 192-slot actor-sprite array, a registered GameScreen and 40 registered
 * effects. release undoes this in reverse: it disposes actor sprites below objectCount, releases
 * sprites and images, and clears mainScene. The constant tables below are fixed data that activate
 * and release never read.
 */

	/* state */

	private static int tickCount;
	private static int rowIndex;
	private static int columnIndex;

	/* core objects */


	/**
	 * Like most fields in this block, neither activate nor release assigns these, so they carry over
	 * between scenes.
	 */
	private static int[] slotValues;

	/* lookup tables */

	// five values per entry
	/**
	 * Rows of 5 ints that state 1 checks for 39 rows: entry 0 is an unlock condition, and entries 1
	 * to 3 are passed to openWithIcon.
	 */
	private static int[] mapGuides = {
		  6,  1,  0,  2, -1,
		  9, 21, 20,  9,  2,
		 10, 23, 22,  9,  2,
		 11, 25, 24,  9,  2,
		 12, 27, 26,  9,  2,
		 13, 29, 28,  9,  2,
		 14, 31, 30,  9,  2,
		 15, 33, 32,  9,  2,
		 60, 73, 72, 18, -1,
		 61, 75, 74, 18, -1,
		 62, 75, 74, 18, -1,
		 63, 75, 74, 18, -1,
		 64, 75, 74, 18, -1,
		 65, 77, 76, 18, -1,
		 66, 77, 76, 18, -1,
		 67, 77, 76, 18, -1,
		 68, 77, 76, 18, -1,
		 69, 79, 78, 20, -1,
		 26, 53, 52, 20, -1,
		 25, 51, 50, 19, -1,
		 29, 63, 62, 17, -1,
		 36, 85, 84, 18, -1,
		 31, 67, 66, 16, 23,
		 30, 65, 64, 17, -1,
		 32, 69, 68, 17, -1,
		 34, 61, 60, 17, -1,
		 17, 35, 34, 10, 11,
		 21, 43, 42, 11, -1,
		 20, 41, 40,  5, 20,
		 16, 19, 18,  5, 20,
		 18, 37, 36, 12, 20,
		 19, 39, 38, 14, 20,
		  7, 15, 14, 15, -1,
		  8, 17, 16, 21, -1,
		 28, 57, 56,  8, 19,
		 38, 81, 80,  7, -1,
		 39, 83, 82, 23, 20,
		 23, 47, 46, 10, 11,
		 35, 59, 58,  8, 19,
	};
	/**
	 * List of state numbers that state 7 runs through in order, one for each pass, indexed by
	 * turnStep.
	 */
	private static int[] turnSequence = { 8, 30, 22, 25, 24, 18, 24, 15, 9, 24, 10, 11, 12, 13, 23, 14, 16, 24, 17, };
	/**
	 * 18 entries. Every value from 0 to 15 appears at least once, and 12 and 13 each appear twice.
	 */
	private static int[] modeByIndex = {
		 0,  1,  2,  3, 8, 9,  6,  7,
		 4,  5, 12, 13, 12, 13, 10, 11,
		14, 15
	};
	/**
	 * Parallel to sceneryImages: both have 16 entries, so they must stay the same length when
	 * either one is edited.
	 */
	private static int[] backgroundImages = { 16, 16, 15, 15, 19, 19, 17, 17, 20, 20, 18, 18, 14, 18, 17, 17 };
	private static int[] sceneryImages = { 22, 22, 21, 21, 25, 25, 23, 23, 26, 26, 24, 24, 24, 24, 23, 23 };
	// five values per entry
	private static int[] spriteLayout = {
		284, 110,  5, 170,     0,
		286, 146,  1, 166, 28671,
		 60, 130,  4, 162,     0,
		 20, 150,  9, 163,     0,
		 30, 122,  2, 168,     0,
		259, 109, 12, 169,     0,
		 35, 187,  6, 167,     0,
		278, 175,  7, 164,     0,
		 60,  86,  0, 174,     0,
		 72, 182, 16, 171, 28671,
		249, 153, 20, 172, 28671,
		245, 192, 24, 173, 28671,
		206,  75,  3, 165, 20735,
	};
	/**
	 * Indexed by GameState.unlockCount (1 to 6) in advanceStage. Each entry is the highest member level
	 * needed to move on.
	 */
	private static int[] levelThresholds = { 0, 600, 800, 1000, 1200, 1300, 1450, 0 };
	/**
	 * Two entries per next stage n: [2n] is the base score and [2n+1] is the amount subtracted for
	 * each difficulty step.
	 */
	private static int[] stageScores = { 0, 0, 1500, 1, 3000, 2, 5000, 3, 10000, 5, 20000, 10, 30000, 15, 50000, 30 };
	/**
	 * Each slot pairs a two-character string with a flag of 0 or 1. All the 0 entries come before
	 * all the 1 entries, so the position where the flag changes splits the table into two groups.
	 */
	private static TextSlot[] memberNames =
	{
		new TextSlot("\u88d8\u957f", 0),
		new TextSlot("\u5361\u5361", 0),
		new TextSlot("\u56fe\u9f99", 0),
		new TextSlot("\u8499\u96f7", 0),
		new TextSlot("\u96f7\u51ef", 0),
		new TextSlot("\u745e\u6c14", 0),
		new TextSlot("\u6cf0\u9633", 0),
		new TextSlot("\u9633\u76ae", 0),
		new TextSlot("\u6b27\u9633", 0),
		new TextSlot("\u76ae\u4e39", 0),
		new TextSlot("\u5c1a\u606f", 0),
		new TextSlot("\u5fb3\u9f99", 0),
		new TextSlot("\u67ab\u706b", 0),
		new TextSlot("\u53e4\u9f99", 0),
		new TextSlot("\u91d1\u77f3", 0),
		new TextSlot("\u51ef\u51ef", 0),
		new TextSlot("\u6851\u96f7", 0),
		new TextSlot("\u6d2a\u5f3a", 0),
		new TextSlot("\u8a79\u6691", 0),
		new TextSlot("\u660c\u730e", 0),
		new TextSlot("\u6ce2\u6ce2", 0),
		new TextSlot("\u5df4\u6851", 0),
		new TextSlot("\u7f57\u5176", 0),
		new TextSlot("\u6587\u51e1", 0),
		new TextSlot("\u6d2a\u5b8f", 0),
		new TextSlot("\u5b54\u96f7", 0),
		new TextSlot("\u96f7\u6587", 0),
		new TextSlot("\u96f7\u9633", 0),
		new TextSlot("\u96f7\u5df4", 0),
		new TextSlot("\u96f7\u4e39", 0),
		new TextSlot("\u96f7\u6cf0", 0),
		new TextSlot("\u6587\u6b63", 0),
		new TextSlot("\u6587\u7f57", 0),
		new TextSlot("\u6587\u51ef", 0),
		new TextSlot("\u9633\u67ab", 0),
		new TextSlot("\u76ae\u6ce2", 0),
		new TextSlot("\u7f57\u4e39", 0),
		new TextSlot("\u7f57\u6076", 0),
		new TextSlot("\u7c73\u7f57", 0),
		new TextSlot("\u88d8\u5361", 0),
		new TextSlot("\u56fe\u5361", 0),
		new TextSlot("\u5b54\u5361", 0),
		new TextSlot("\u6b63\u82ac", 0),
		new TextSlot("\u6ce2\u53e4", 0),
		new TextSlot("\u6b27\u6b63", 0),
		new TextSlot("\u96f7\u4e39", 0),
		new TextSlot("\u96f7\u6ce2", 0),
		new TextSlot("\u67ab\u5df4", 0),
		new TextSlot("\u51ef\u4f0a", 0),
		new TextSlot("\u56fe\u6587", 0),
		new TextSlot("\u91d1\u53e4", 0),
		new TextSlot("\u6cf0\u7c73", 0),
		new TextSlot("\u7f57\u6851", 0),
		new TextSlot("\u76ae\u6b27", 0),
		new TextSlot("\u67ab\u5361", 0),
		new TextSlot("\u76ae\u96f7", 0),
		new TextSlot("\u5df4\u51e1", 0),
		new TextSlot("\u51ef\u8499", 0),
		new TextSlot("\u51ef\u745e", 0),
		new TextSlot("\u6851\u5361", 0),
		new TextSlot("\u5df4\u7c73", 0),
		new TextSlot("\u51ef\u6851", 0),
		new TextSlot("\u4f0a\u745e", 0),
		new TextSlot("\u67ab\u51e1", 0),
		new TextSlot("\u4e3d\u4e3d", 1),
		new TextSlot("\u83c1\u83c1", 1),
		new TextSlot("\u6587\u83c1", 1),
		new TextSlot("\u82ac\u82ac", 1),
		new TextSlot("\u60e0\u82ac", 1),
		new TextSlot("\u5a1c\u5a1c", 1),
		new TextSlot("\u7c73\u8389", 1),
		new TextSlot("\u4f11\u4e39", 1),
		new TextSlot("\u4e39\u5a74", 1),
		new TextSlot("\u4f0a\u7433", 1),
		new TextSlot("\u590f\u96e8", 1),
		new TextSlot("\u96ea\u4e3d", 1),
		new TextSlot("\u9732\u9732", 1),
		new TextSlot("\u6587\u579b", 1),
		new TextSlot("\u6b27\u8389", 1),
		new TextSlot("\u91d1\u5948", 1),
		new TextSlot("\u9633\u51b0", 1),
		new TextSlot("\u7eb1\u7eb1", 1),
		new TextSlot("\u8428\u5a1c", 1),
		new TextSlot("\u4f3d\u8389", 1),
		new TextSlot("\u6d2a\u5a56", 1),
		new TextSlot("\u739b\u7433", 1),
		new TextSlot("\u5e03\u96e8", 1),
		new TextSlot("\u91d1\u7986", 1),
		new TextSlot("\u745f\u98ce", 1),
		new TextSlot("\u9f99\u828b", 1),
		new TextSlot("\u865e\u60e0", 1),
		new TextSlot("\u7c73\u96ea", 1),
		new TextSlot("\u5e03\u739b", 1),
		new TextSlot("\u8389\u8389", 1),
		new TextSlot("\u739b\u6674", 1),
		new TextSlot("\u9732\u7f8e", 1),
		new TextSlot("\u4f0a\u5948", 1),
		new TextSlot("\u4f0a\u4f11", 1),
		new TextSlot("\u4f0a\u5a1c", 1),
		new TextSlot("\u56fe\u4e3d", 1),
		new TextSlot("\u8a79\u5a1c", 1),
		new TextSlot("\u60e0\u5a1c", 1),
		new TextSlot("\u7c73\u5a1c", 1),
		new TextSlot("\u7c73\u4f11", 1),
		new TextSlot("\u5361\u6ce2", 1),
		new TextSlot("\u7433\u7433", 1),
		new TextSlot("\u9732\u5a1c", 1),
		new TextSlot("\u590f\u739b", 1),
		new TextSlot("\u4e39\u745f", 1),
		new TextSlot("\u8428\u7c73", 1),
		new TextSlot("\u739b\u6587", 1),
		new TextSlot("\u4f3d\u5e03", 1),
		new TextSlot("\u4f3d\u7f8e", 1),
		new TextSlot("\u9732\u4e3d", 1),
		new TextSlot("\u739b\u4f11", 1),
		new TextSlot("\u8428\u579b", 1),
		new TextSlot("\u590f\u579b", 1),
		new TextSlot("\u5361\u7433", 1),
		new TextSlot("\u4f3d\u739b", 1),
		new TextSlot("\u96ea\u4e3d", 1),
		new TextSlot("\u5948\u4e3d", 1),
		new TextSlot("\u7c73\u5948", 1),
		new TextSlot("\u7eb1\u8389", 1),
		new TextSlot("\u579b\u579b", 1),
		new TextSlot("\u5948\u96ea", 1),
		new TextSlot("\u7c73\u739b", 1),
		new TextSlot("\u7eb1\u7f8e", 1),
		new TextSlot("\u7f8e\u7f8e", 1)
	};
	/**
	 * Within each Layout table, the first constructor argument counts upward from 17. Only the
	 * last entry here has a nonzero value in the seventh argument.
	 */
	private static Layout[] layoutMode0 =
	{
		new Layout( 17, 1, 8,	 0, new Point(198, 35), new Rect(62,27, 33,22), 0, true),
		new Layout( 18, 1, 8,	 0, new Point(236, 82), new Rect(62,27, 33,22), 0, true),
		new Layout( 19, 1, 8,	 0, new Point( 79,200), new Rect(62,27, 33,22), 0, true),
		new Layout( 20, 1, 8,	 0, new Point(246,212), new Rect(62,27, 33,22), 0, true),
		new Layout( 21, 1, 8,	 0, new Point(121, 61), new Rect(62, 0, 43,27), 0, true),
		new Layout( 22, 1, 8,	 0, new Point(140, 62), new Rect(62, 0, 43,27), 0, true),
		new Layout( 23, 1, 8,	 0, new Point( 58,100), new Rect(62, 0, 43,27), 0, true),
		new Layout( 24, 1, 8,	 0, new Point(240,137), new Rect(62, 0, 43,27), 0, true),
		new Layout( 25, 1, 0,	 0, new Point(-1, 200), new Rect( 0, 0, 62,49), 0x6FFE, true)
	};
	/**
	 * The first four entries sit at the corners of a 320 by 240 area: (0,0), (320,0), (0,240) and
	 * (320,240). The last four entries share no pattern and list ids out of numeric order.
	 */
	private static Layout[] layoutMode2 =
	{
		new Layout( 17, 1, 1,	  0 , new Point(	0,  0) , new Rect(0,  0, 105, 72), 0x5100, true),
		new Layout( 18, 1, 3,	  2 , new Point(320,  0) , new Rect(0,  0, 105, 72), 0x5100, true),
		new Layout( 19, 1, 2,	  1 , new Point(	0,240) , new Rect(0,  0, 105, 72), 0x5100, true),
		new Layout( 20, 1, 4,	  3 , new Point(320,240) , new Rect(0,  0, 105, 72), 0x5100, true),
		new Layout( 21, 1, 8,	  0 , new Point(151, 76) , new Rect(49, 72,  31, 31), 0, true),
		new Layout( 22, 1, 8,	  0 , new Point(237,134) , new Rect(49, 72,  31, 31), 0, true),
		new Layout( 25, 1, 1,	  0 , new Point(	0, 74) , new Rect( 0, 72,  49, 51), 0, true),
		new Layout( 23, 1, 1,	  0 , new Point(175,  0) , new Rect(114, 87, 135, 52), 0x5101, true),
		new Layout( 26, 1, 1,	  0 , new Point(  7,  0) , new Rect(107,  0,  63, 87), 0x5101, true),
		new Layout( 24, 1, 1,	  0 , new Point(184,  0) , new Rect(172, 28,  45, 59), 0x5101, true)
	};
	/**
	 * Same corner pattern as layoutMode2 but at 360 by 360, and every rect is zero-sized.
	 */
	private static Layout[] layoutMode3 =
	{
		new Layout( 17, 1, 1,	  0, new Point(	0,  0), new Rect(0, 0, 0, 0), 0x5100, true),
		new Layout( 18, 1, 3,	  2, new Point(360,  0), new Rect(0, 0, 0, 0), 0x5100, true),
		new Layout( 19, 1, 2,	  1, new Point(	0,360), new Rect(0, 0, 0, 0), 0x5100, true),
		new Layout( 20, 1, 4,	  3, new Point(360,360), new Rect(0, 0, 0, 0), 0x5100, true)
	};
	private static Layout[] layoutMode4 =
	{
		new Layout( 17, 1, 8,	  0, new Point(215,	217), new Rect( 19,  0, 10,17), 0, true),
		new Layout( 18, 1, 8,	  0, new Point( 66,  72), new Rect( 19,  0, 10,17), 0, true),
		new Layout( 19, 1, 8,	  0, new Point(133,  28), new Rect( 19, 17, 15,22), 0, true),
		new Layout( 20, 1, 8,	  0, new Point( 55, 127), new Rect( 19, 17, 15,22), 0, true),
		new Layout( 21, 1, 8,	  0, new Point( 79, 195), new Rect( 19, 17, 15,22), 0, true),
		new Layout( 22, 1, 8,	  0, new Point(226, 214), new Rect( 19, 17, 15,22), 0, true),
		new Layout( 23, 1, 8,	  0, new Point( 44, 180), new Rect(  0,  5, 19,34), 0, true),
		new Layout( 24, 1, 8,	  0, new Point(245, 134), new Rect(  0,  5, 19,34), 0, true),
		new Layout( 25, 1, 8,	  0, new Point(186,  57), new Rect(  0,  5, 19,34), 0, true)
	};
	private static Layout[] layoutMode6 =
	{
		new Layout( 17, 1, 8,	 0, new Point( 77, 51), new Rect(96, 0, 31,24), 0, true),
		new Layout( 18, 1, 8,	 0, new Point(221, 69), new Rect(96, 0, 31,24), 0, true),
		new Layout( 19, 1, 8,	 0, new Point(180,112), new Rect(96, 0, 31,24), 0, true),
		new Layout( 20, 1, 8,	 0, new Point(249,147), new Rect(96, 0, 31,24), 0, true),
		new Layout( 21, 1, 8,	 0, new Point( 48,163), new Rect( 0, 0, 32,57), 0, true),
		new Layout( 22, 1, 8,	 0, new Point(164, 60), new Rect( 0, 0, 32,57), 0, true),
		new Layout( 23, 1, 8,	 0, new Point(249,215), new Rect( 0, 0, 32,57), 0, true),
	};
	private static Layout[] layoutMode8 =
	{
		new Layout( 17, 1, 8,	 0, new Point( 54,174), new Rect( 0, 0, 36,38), 0, true),
		new Layout( 18, 1, 8,	 0, new Point(229,246), new Rect( 0, 0, 36,38), 0, true),
		new Layout( 19, 1, 8,	 0, new Point(244,129), new Rect( 0, 0, 36,38), 0, true),
		new Layout( 20, 1, 8,	 0, new Point(198, 56), new Rect(36, 0, 51,33), 0, true),
		new Layout( 21, 1, 8,	 0, new Point( 76, 82), new Rect(36, 0, 51,33), 0, true),
		new Layout( 22, 1, 8,	 0, new Point(245,197), new Rect(87,11, 13, 9), 0, true),
		new Layout( 23, 1, 8,	 0, new Point( 74,194), new Rect(87, 0, 18,11), 0, true),
		new Layout( 24, 1, 8,	 0, new Point(121, 53), new Rect(87,20,  8, 6), 0, true),
		new Layout( 25, 1, 8,	 0, new Point( 96,222), new Rect(87,26, 18,12), 0, true),
		new Layout( 26, 1, 8,	 0, new Point(234, 32), new Rect(87,26, 18,12), 0, true)
	};
	private static Layout[] layoutMode12 =
	{
		new Layout( 17, 1, 8,	 0, new Point( 50,163), new Rect(80,22, 16,19), 28669, true),
		new Layout( 18, 1, 8,	 0, new Point(254, 64), new Rect(80,22, 16,19), 28669, true),
		new Layout( 19, 1, 8,	 0, new Point( 55,123), new Rect(96,26, 12,15), 28669, true),
		new Layout( 20, 1, 8,	 0, new Point(251,141), new Rect(96,26, 12,15), 28669, true),
		new Layout( 21, 1, 8,	 0, new Point(187, 59), new Rect(80, 5, 16,16), 28669, true),
		new Layout( 22, 1, 8,	 0, new Point(166,218), new Rect(80, 5, 16,16), 28669, true)
	};
	private static Layout[] layoutMode14 =
	{
		new Layout( 17, 1, 8,	  0, new Point(112, 85), new Rect(32, 0, 64,60), 0	   , true),
		new Layout( 18, 1, 8,	  0, new Point(150,125), new Rect( 0,60,161,80), 28671, true),
		new Layout( 19, 1, 8,	  0, new Point( 95,106), new Rect(96, 0, 31,24), 0, true),
		new Layout( 20, 1, 8,	  0, new Point(179,106), new Rect(96, 0, 31,24), 0, true),
		new Layout( 21, 1, 8,	  0, new Point(193, 98), new Rect(96, 0, 31,24), 0, true),
		new Layout( 22, 1, 8,	  0, new Point(166, 50), new Rect(96, 0, 31,24), 0, true),
	};
	/**
	 * Indexed by terrain for board tiles (74 by 50; terrains 3 and 8 share one), by stance + 9 for
	 * stance icons and by marker + 13 for marker icons (20 by 20); stance and marker 0 give the
	 * zero-sized rects at 9 and 13.
	 */
	private static Rect[] tileRegions =
	{
		new Rect(   0, 0, 74, 50 ),
		new Rect(  74, 0, 74, 50 ),
		new Rect( 148, 0, 74, 50 ),
		new Rect(  74,50, 74, 50 ),
		new Rect( 148,50, 74, 50 ),
		new Rect(   0,50, 74, 50 ),
		new Rect( 222, 0, 74, 50 ),
		new Rect( 222,50, 74, 50 ),
		new Rect(  74,50, 74, 50 ),

		new Rect( 0, 0,  0,  0 ),
		new Rect( 0, 0, 20, 20 ),
		new Rect( 40,0, 20, 20 ),
		new Rect( 20,40,20, 20 ),

		new Rect( 0,  0, 0,  0 ),
		new Rect( 40, 40,20, 20 ),
		new Rect( 0,  40,20, 20 ),
		new Rect( 60, 40,20, 20 ),
		new Rect( 100,40,20, 20 ),
		new Rect( 80, 40,20, 20 ),

		new Rect( 140,0,20, 20 ),
		new Rect( 140,0,20, 20 )
	};
	/**
	 * Indexed by boardCursor; it gives the dx and dy from gridPos to the chosen cell of the 3 by 3
	 * neighbourhood in row-major order, so index = (dy+1)*3 + (dx+1), and entry 4 is the zero
	 * offset that points at gridPos itself.
	 */
	private static Point[] directions =
	{
		new Point( -1, -1 ),
		new Point(  0, -1 ),
		new Point(  1, -1 ),
		new Point( -1,  0 ),
		new Point(  0,  0 ),
		new Point(  1,  0 ),
		new Point( -1,  1 ),
		new Point(  0,  1 ),
		new Point(  1,  1 ),
	};
	/**
	 * Two entries per stock slot 0 to 7: [2s] is the minimum amount and [2s+1] is the extra random
	 * span. A slot is drawn only when its minimum is positive.
	 */
	private static int[] rewardRanges = { 0, 0, 2, 2, 3, 3, 4, 4, 6, 6, 6, 6, 6, 6, 2, 2 };
	/**
	 * Three rows of ten, read by the pairing event at index `jobMatch * 10 + ageBand`; each is a
	 * percentage threshold compared with `random() % 100`.
	 */
	private static int[] pairingChances = {
		5, 20, 60, 50, 30, 20, 5, 3, 2, 1,
		0,  0,  8,  6,  3,  1, 0, 0, 0, 0,
		0,  0,  5,  3,  1,  0, 0, 0, 0, 0
	};
	/**
	 * Read as entries of four ints: an unlock condition, then three arguments passed to openWithIcon;
	 * updateChiefChoice reads entries 0 and 1.
	 */
	private static int[] chiefGuides = { 5, 3, 2, 1, 22, 45, 44, 1 };
	/**
	 * Laid out as four rows of five but read in entries of 4 ints indexed by the selected actor's
	 * data[24]: entry 0 is the unlock condition, and entries 1 to 3 are the script arguments shown
	 * in state 4, sub-state 1.
	 */
	private static int[] jobGuides = {
			1,  5,  4,  3,  0,
			7,  6,  2,  3,  9,
			8,  4,  2, 11, 10,
		   22,  4, 13, 12,  6,
	};
	/**
	 * Unlock condition per detail panel index (0 and 1 swapped, 2 and 3 swapped); one that is not
	 * unlocked blocks the panel's actions and also blocks leaving with key 2097152.
	 */
	private static int[] panelConditions = { 1, 0, 3, 2, 4 };
	/**
	 * Indexed by i % 3, so shown members cycle through three horizontal offsets.
	 */
	private static int[] columnOffsets = { 0, -50, 50 };
	/**
	 * Twelve triples of item id (27 down to 16), bonus damage and bonus hit chance; the first item
	 * the roster holds decides both bonuses.
	 */
	private static int[] itemBonuses = { 27, 18, 18, 26, 17, 17, 25, 16, 16, 24, 15, 15, 23, 11, 13, 22, 10, 12, 21, 9, 11,
		20, 8, 10, 19, 4, 8, 18, 3, 7, 17, 2, 6, 16, 1, 5 };
	private static int[] dodgeThreshold = { 180, 120, 160, 100, 80, 120, 60, 0 };
	/**
	 * Pairs per target type of minimum counter damage and random spread.
	 */
	private static int[] counterDamage = { 2, 3, 1, 3, 2, 2, 0, 3, 0, 2, 1, 3, 0, 2, 0, 3 };
	private static int[] scorePerKill = { 300, 30, 30, 1, 1, 1, 1, 50 };
	/**
	 * Seven target types from which random spawning draws; the tables below are indexed by type
	 * and have eight entries.
	 */
	private static int[] spawnTypes = { 4, 3, 2, 1, 5, 6, 7 };
	private static int[] spawnChance = { 0, 20, 30, 50, 80, 40, 80, 10 };
	private static int[] spawnMax = { 1, 4, 8, 6, 7, 6, 6, 4 };
	private static int[] spawnStack = { 1, 2, 2, 4, 6, 4, 6, 1 };
	/**
	 * Percent chance, indexed by target type, that a group next to the active one is wiped out
	 * at round end.
	 */
	private static int[] wipeOutChance = { 0, 20, 5, 30, 40, 40, 60, 90 };
	/**
	 * Units per ring around each row marker on terrains 5 to 7.
	 */
	private static int[] rowSize = { 5, 5, 6 };
	/**
	 * Layout set for ordinary terrain; huntRowImages is loaded instead for terrains 5 to 7, and
	 * teardown must unload the same set that was loaded.
	 */
	private static Key[] huntImages =
	{
		new Key( 158, 7 ),
		new Key( 157, 10 ),
		new Key( 156, 12 ),
		new Key( 155, 9 ),
		new Key( 154, 11 ),
	};
	private static Key[] huntRowImages =
	{
		new Key( 153, 13 ),
		new Key( 152, 6 ),
		new Key( 151, 8 ),
		new Key( 144, 104 )
	};
	/**
	 * These public static fields can be read or written by any class with no guard around them,
	 * and each starts at zero, except blinkTimer2, which starts at -1.
	 */
	/**
	 * These public statics start at 0, except blinkTimer2, which starts at -1. load and unload
	 * never assign them.
	 */
	/**
	 * 0 by default, 1 after grid event 18 has been seen, and 2 stays as it is. It is reset to 0
	 * only on a new game and only when it is not already 2. While it is 1, pressing key 4194304 or
	 * passing through state 7 opens the prompt.
	 */
	public static int baseX = 0;
	public static int gridTop = 0;
	public static int baseY = 0;
	public static int cameraY = 0;
	public static int expEarned = 0;
	public static int foodCount = 0;
	public static int fadeLevel = 0;
	/**
	 * Index into messageTexts for the state 32 prompt: 0 to 2 come from baseX, gridTop and baseY,
	 * and 3 to 6 come from cameraY, expEarned, foodCount and fadeLevel. It is -1 when no prompt is
	 * chosen.
	 */
	public static int blinkTimer2 = -1;

	/* constructor */

	public BattleScene( int lev )
	{
		startMode = lev;
	}

	public final boolean activate()
	{
		// Priority 2048: ticked after the screens of lower priority.
		setPriority( 2048 );

		// Zeroes only the first 36 counters, so GameState.inputBuffer must hold at least 36 entries
		// or this throws an ArrayIndexOutOfBoundsException.
		for ( int i = 0; i < 36; i++ )
			GameState.inputBuffer[ i ] = 0;

		// Set before anything else is built, and cleared as the very last step of release.
		GameState.mainScene = this;
		dialog = null;
		turnReport = null;
		rankScreen = null;
		screenShown = false;
		layoutMode = -1;
		// Evaluates to -2.
		loadedLayoutMode = -1 - 1;
		caption = "";
		pendingText = "";
		initialized = false;
		// release releases the images with the same null arguments.
		GameScreen2.loadLevel( sceneImages, null, null, null, false );
		// The array is assigned inside the call, so sprites already refers to it when
		// fillSprites fills it.
		GameScreen2.fillSprites( sprites = new Sprite[ 27 ] );

		// setFlag is called on every slot, so fillSprites must have filled all 27 entries or
		// this throws a NullPointerException.
		for ( int i = 0; i < 27; i++ )
		{
			sprites[ i ].setFlag( 0x40000000 );
		}

		// A fresh 192-slot array whose slots stay null until something fills them. objectCount is
		// reset next so that release only looks at slots that were actually used.
		objects = new Entity[ 192 ];
		objectCount = 0;
		// Registering the GameScreen under this scene ties it to the scene, and the cast assumes
		// register returns the same type it was given.
		GameState.hud = ( GameScreen )GameScreen2.addScreen( new GameScreen(), this );
		effects = new EffectPlayer[ 40 ];

		// Every effect is registered with this scene before activate returns.
		for ( int i = 0; i < 40; i++ )
		{
			effects[ i ] = ( EffectPlayer )GameScreen2.addScreen( new EffectPlayer(), this );
		}

		GameScreen2.setBackColor( 0 );
		// The player's state is set to 0 before its mode is set to 1, in that order.
		GameState.transition.setColor( 0 );
		GameState.transition.begin( 1 );

		return true;
	}

	public final void release()
	{
		// Cleared first, before any sprite or image used by this scene is released.
		stopMusic();
		clearFlag( 1 << 28 );

		// Slots at or beyond objectCount are never visited, and null slots below it are skipped.
		for ( int i = 0; i < objectCount; i++ )
			if ( objects[ i ] != null )
				objects[ i ].remove();

		// Runs after the disposals but while objects still points to the array. The array
		// reference is dropped on the next line.
		updateObjects();
		objects = null;
		effects = null;
		// Releases the same array that fillSprites filled in activate, then drops the reference to
		// it.
		GameScreen2.releaseSprites( sprites );
		sprites = null;
		GameScreen2.releaseLevel( sceneImages, null, null, null );
		caption = null;
		pendingText = null;
		GameState.mainScene = null;
		// The main scene ends only at game over or after 确定 in the * dialog: the game ends with it.
		GameScreen2.quit();
	}
// Main game screen. Each frame, tick() runs a state machine over the game's phases:
// setting up a new or loaded game, travelling the map, choosing units, events,
// battles, game over and the paid-content prompt.
   /**
    * Index into turnSequence that state 7 reads and then increments; states 3 and 4 set it to 0 before
    * they enter state 7, so each run starts from the first entry.
    */
   private static int turnStep;
   private static Point anchor;
   /**
    * Where state 4 goes once it closes: -1 while the player has not chosen, 7 to go back to the
    * map idle state 3, and 8 to start the state 7 sequence.
    */
   private static int nextState;
   /**
    * True while the state 32 prompt's overlay and labels exist, so that they are built only once
    * for each visit.
    */
   private boolean active;
   /**
    * Copied into each new Billing as its retryLimit.
    */
   private int maxRetries;

   public final void tick() {
      // State code below tests this value to tell the first frame of a state from later frames.
      stateTick = nextTick();

      do {
         switch(getState()) {
         case 0:
            if(stateTick == 0) {
               // 0 starts a new game, 1 restores one from the save data
               switch(startMode) {
               case 0:
                  GameScreen2.setSeed((int)System.currentTimeMillis());
                  // Clears the low four bits of flags (-16 is ...11110000), which include bit 4;
                  // state 3 tests that bit before it goes to state 28.
                  GameState.flagBits &= -16;
                  GameState.playTicks = 1;
                  GameState.foodCount = 0;
                  GameState.score = 0;
                  GameState.battleCount = 0;
                  GameState.eventCount = 0;
                  GameState.dirty = false;
                  GameState.loadMode = 1;
                  // The start column is 3 to 5 and the start row is 3 to 4, so a new game always
                  // starts inside the 9 by 10 map.
                  GameState.tribePosition.x = 3 + GameScreen2.nextRandom() % 3;
                  GameState.tribePosition.y = 3 + GameScreen2.nextRandom() % 2;
                  GameState.seed = GameScreen2.getSeed();

                  int i;
                  for(i = 0; i < 4; ++i) {
                     GameState.upgradeLevels[i] = 0;
                  }

                  for(i = 0; i < 8; ++i) {
                     GameState.abilityLevels[i] = 0;
                  }

                  for(i = 0; i < 5000; ++i) {
                     GameState.dataTable[i] = 0;
                  }

                  for(i = 0; i < 20; ++i) {
                     GameState.statsTable[i] = 0;
                  }

                  for(i = 0; i < 1800; ++i) {
                     GameState.textBuffer[i] = 0;
                  }

                  // The chronicle restarts empty, so its line count does too.
                  GameState.logCount = 0;

                  board = (PuzzleBoard)addObject(new PuzzleBoard());
                  tribe = (Squad)addObject(new Squad());
                  tribe.setCell(board.getCell(GameState.tribePosition));

                  for(i = 0; i < 4; ++i) {
                     Creature actor;
                     if((actor = (Creature)addObject(new Creature())) != null) {
                        // Each starting actor gets a random first value from 0 to 3 and a second
                        // value from 6 to 12, and its third value alternates 0, 1, 0, 1.
                        // tribe also counts actors by stats[17].
                        actor.initialize(GameScreen2.nextRandom() % 4 + 0, 6 + GameScreen2.nextRandom() % 7, i % 2);
                        actor.setPhase(3);
                        tribe.addUnit(actor);
                        tribe.setLimit(actor.data[17], tribe.getStat(actor.data[17]) + 1);
                     }
                  }

                  // Runs five step and advance(4) rounds on the new party before play begins.
                  for(i = 0; i < 5; ++i) {
                     tribe.ageFood();
                     tribe.addCoins(4);
                  }

                  // Keeps the value 2 across new games; any other value returns to 0, so grid
                  // event 18 can set it again.
                  if(baseX != 2) {
                     baseX = 0;
                  }

                  syncGameState();
                  break;
               case 1: {
                  // Sets loadMode to 1 while the records are read, then puts the earlier value
                  // back at the end.
                  int savedMode = GameState.loadMode;
                  GameState.loadMode = 1;
                  board = (PuzzleBoard)addObject(new PuzzleBoard());
                  // Records are stored one after another in dataTable. Each copyIn returns the number
                  // of entries it read, and offset adds these up so that the next record starts
                  // where the last one ended.
                  int offset = 0 + board.copyIn(GameState.dataTable, 0);

                  // The tiles are read row by row, 9 columns for each of 10 rows, so this order
                  // must match the order used when the data was saved.
                  for(int row = 0; row < 10; ++row) {
                     for(int column = 0; column < 9; ++column) {
                        offset += board.getCell(column, row).copyIn(GameState.dataTable, offset);
                        // A tile whose stats[9] is outside -99 to 99 is reset instead of being
                        // kept.
                        if(board.getCell(column, row).data[9] > 99 || board.getCell(column, row).data[9] < -99) {
                           board.getCell(column, row).reset();
                        }
                     }
                  }

                  tribe = (Squad)addObject(new Squad());
                  offset += tribe.copyIn(GameState.dataTable, offset);
                  // stats[9] of the loaded roster gives the number of actor records that follow
                  // it.
                  int memberCount = tribe.data[9];

                  for(int index = 0; index < memberCount; ++index) {
                     offset += ((Creature)addObject(new Creature())).copyIn(GameState.dataTable, offset);
                  }

                  GameState.loadMode = savedMode;
                  syncGameState();
                  break;
               }
               }

               // The new and loaded paths share this setup. The party is always placed at (120,
               // 186), the same point state 4 returns it to.
               tribe.setCell(board.getCell(GameState.tribePosition));
               tribe.setFlag(1, 1);
               tribe.setFormation(tribe.findLeader() != null?1:0, 0);
               tribe.setPosition(120, 186);
               tribe.refreshUnits();
               applyLevelLayout(tribe.getCell(), 0);
               showScreen();
               layoutSprites();
               break;
            }

            // Runs on the frames after setup. Here continue jumps to the loop's while test, so it
            // ends this case just as break would.
            GameState.transition.begin(0);
            switch(startMode) {
            case 0:
               changeState(3);
               continue;
            case 1:
               changeState(1);
               continue;
            default:
               continue;
            }
         case 1:
            if(stateTick == 0) {
               // Goes through the table in order and shows only the first row whose condition is
               // unlocked. If no row matches, the message box stays closed and the check just
               // below moves on to state 3.
               if(!isTribeEmpty()) {
                  int i = 0;

                  while(true) {
                     if(i >= 39) {
                        break;
                     }

                     if(checkUnlockCondition(mapGuides[i * 5])) {
                        hideHudPanels(3);
                        GameState.messageBox.openWithIcon(1, 0, mapGuides[i * 5 + 1], mapGuides[i * 5 + 2], mapGuides[i * 5 + 3]);
                        break;
                     }

                     ++i;
                  }
               }

               if(GameState.messageBox.isClosed()) {
                  changeState(3);
               }
            }

            // The script closes only when it can advance, its text has been shown, and key 1048576
            // is pressed.
            if(GameState.messageBox.isIdle() && GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
               GameState.messageBox.hide(1);
            }

            // Once the box closes, the state starts again from its first step, which runs the scan
            // again.
            if(GameState.messageBox.isClosed()) {
               setTick(0);
            }
            break;
         case 2:
            if(stateTick == 0) {
               // Builds a message: if stats[40] is above 0, it is text 371, then that count padded
               // to 5 digits, then the counter word, then text 370. Text 384 plus the current
               // tile's stats[10] is added only when stats[10] is not 0.
               if(tribe.data[40] > 0) {
                  appendTextById(371);
                  appendText(TextUtil.formatNumber(tribe.data[40], 5, false, true));
                  appendText("个");
                  appendTextById(370);
               }

               int condition;
               if((condition = tribe.getCell().data[10]) != 0) {
                  appendText(GameScreen2.getText(384 + condition));
                  appendText("▽");
               }

               // The text is shown only if something was appended; otherwise the box stays closed
               // and the next check goes straight back to state 1.
               if(pendingText.length() != 0) {
                  flushText();
               }
            }

            if(GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
               clearText();
            }

            if(GameState.messageBox.isClosed()) {
               changeState(1);
            }
            break;
         case 3:
            // The map idle state. Its setup saves the position and moves the party to that tile,
            // and GameState.dirty is cleared so that states 12 and 22 wait for a new move.
            if(stateTick == 0) {
               syncGameState();
               GameScreen2.setLabel(1, "迁徙");
               GameScreen2.setLabel(0, "出发");
               board.setCursor(GameState.tribePosition);
               tribe.setCell(board.getCell(GameState.tribePosition));
               GameState.dirty = false;
               playMapMusic();
               blinkTimer2 = -1;
               // Grid event 18 is handled once: it sets baseX to 1, marks lastEvent as used with
               // -1, picks prompt 0, and saves.
               if(GameScreen3.selectedTech == 18 && baseX != 2) {
                  baseX = 1;
                  GameScreen3.selectedTech = -1;
                  blinkTimer2 = 0;
                  saveGame();
                  GameState.saveToStore();
               }

               // Only the first of these flags that is 1 opens the prompt, taking priority in this
               // order. State 32 clears all four flags when it is cancelled.
               if(cameraY == 1) {
                  blinkTimer2 = 3;
                  changeState(32);
               } else if(expEarned == 1) {
                  blinkTimer2 = 4;
                  changeState(32);
               } else if(foodCount == 1) {
                  blinkTimer2 = 5;
                  changeState(32);
               } else if(fadeLevel == 1) {
                  blinkTimer2 = 6;
                  changeState(32);
               }
            }

            if(stateTick == 5) {
               showHudPanels(5);
            }

            // Checked every frame in this order: game over, level cleared (only once, because
            // state 28 sets flag bit 4), no leader, then the keys. A key is acted on only when
            // none of the earlier cases applies.
            if(isTribeEmpty()) {
               changeState(27);
            } else if(isLevelDone() && (GameState.flagBits & 4) == 0) {
               changeState(28);
            } else if(tribe.findLeader() == null) {
               changeState(5);
            } else if(GameScreen2.isKeyPressed(2097152)) {
               turnStep = 0;
               changeState(7);
            } else if(GameScreen2.isKeyPressed(4194304)) {
               if(baseX == 1) {
                  blinkTimer2 = 0;
                  changeState(32);
               } else if(gridTop == 1) {
                  blinkTimer2 = 1;
                  changeState(32);
               } else if(baseY == 1) {
                  blinkTimer2 = 2;
                  changeState(32);
               } else {
                  changeState(6);
               }
            } else if(GameScreen2.isKeyPressed(1048576)) {
               changeState(4);
            } else if(GameScreen2.isKeyPressed(1024)) {
               changeState(26);
            }
            break;
         case 4:
            // The first tick opens the unit list and the detail panel, then starts sub-state 0
            // again with initialized set, so that later ticks skip this block.
            if(!initialized) {
               hideHudPanels(3);
               memberPicker = (ItemSelector)GameScreen2.addScreen(new ItemSelector(), this);
               detailPanel = (DialogBox)GameScreen2.addScreen(new DialogBox(), this);
               nextState = -1;
               state = 0;
               initialized = true;
               setTick(0);
               break;
            }

            switch(state) {
            case 0:
               if(stateTick == 0) {
                  tribe.slideTo(120, 210, 4, 2);
                  GameState.currentUnit = tribe.getUnit(0);
               } else if(stateTick == 4) {
                  state = 2;
                  setTick(0);
               }
               break;
            case 1:
               int job = GameState.currentUnit.data[24];
               if(stateTick == 0) {
                  // The script for the selected actor's type is shown only if its condition is
                  // unlocked; otherwise this step goes straight to the list.
                  if(checkUnlockCondition(jobGuides[job << 2])) {
                     GameState.hud.clearMemberCard();
                  } else {
                     state = 2;
                     setTick(0);
                  }
                  break;
               }

               if(stateTick < 4) {
                  break;
               }

               if(stateTick == 4) {
                  GameState.messageBox.openWithIcon(1, 0, jobGuides[(job << 2) + 1], jobGuides[(job << 2) + 2], jobGuides[(job << 2) + 3]);
                  GameScreen2.setLabel(0, null);
                  GameScreen2.setLabel(1, null);
               }

               if(GameState.messageBox.isIdle() && GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                  GameState.messageBox.hide(1);
               }

               if(GameState.messageBox.isClosed()) {
                  // A script reached from the list returns to the list. If the player already
                  // chose to leave (nextState is 7 or 8), the script instead goes to the closing
                  // step.
                  if(nextState == -1) {
                     state = 2;
                  } else {
                     state = 4;
                  }

                  setTick(0);
               }
               break;
            case 2:
               if(stateTick == 0) {
                  memberPicker.attachSquad(tribe);
                  GameState.messageBox.openWithText(2, 2, GameScreen2.getText(291));
                  GameScreen2.setLabel(1, "返回");
                  GameScreen2.setLabel(0, "出发");
               }

               // A change of selection moves the marker. Key 1048576 opens the detail panel, key
               // 4194304 goes back to the map, and key 2097152 leaves to start the journey.
               if(memberPicker.hasChanged()) {
                  GameState.currentUnit = memberPicker.getSelected();
                  GameState.hud.redraw();
               } else if(GameScreen2.isKeyPressed(1048576)) {
                  memberPicker.stop(false);
                  GameState.messageBox.hide(2);
                  state = 3;
                  setTick(0);
               } else if(GameScreen2.isKeyPressed(4194304)) {
                  nextState = 7;
                  state = 4;
                  setTick(0);
               } else if(GameScreen2.isKeyPressed(2097152)) {
                  nextState = 8;
                  state = 4;
                  setTick(0);
               }
               break;
            case 3:
               if(stateTick == 0) {
                  panelGroup = 0;
                  // The current tile's kinds 5 to 7 open the panel with cost value 1; every other
                  // kind, including kinds not listed, uses 0.
                  switch(tribe.getCell().getTerrain()) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 8:
                     panelGroup = 0;
                     break;
                  case 5:
                  case 6:
                  case 7:
                     panelGroup = 1;
                  }

                  detailPanel.open(GameState.currentUnit, panelGroup);
                  shownPanelIndex = -1;
               }

               // shownPanelIndex holds the index last shown, so the hint is rebuilt only when the panel
               // index changes. For example, group 1 with index 2 shows text 292 followed by text
               // 213 (206 + 1 × 5 + 2).
               if(detailPanel.getIndex() != shownPanelIndex) {
                  StringBuffer text = new StringBuffer();
                  GameState.messages[2] = text.append(GameScreen2.getText(292)).append(GameScreen2.getText(206 + (tribe.getCell().isSpecial() * 5 + detailPanel.getIndex()))).toString();
                  GameState.messageBox.openWithText(0, 2, GameState.messages[2]);
                  shownPanelIndex = detailPanel.getIndex();
               }

               int action = detailPanel.pollAction();
               // Key 1048576 with no action, or any action whose panelConditions entry is locked,
               // becomes action 0: the panel closes and the unit's script shows before the list
               // comes back.
               if(GameScreen2.isKeyPressed(1048576) || action != 0) {
                  if(action != 0 && !isUnlocked(panelConditions[detailPanel.getIndex()])) {
                     action = 0;
                  }

                  switch(action) {
                  case 0:
                     detailPanel.close();
                     GameState.messageBox.hide(2);
                     state = 1;
                     setTick(0);
                     break;
                  case 1:
                     memberPicker.selectNext();
                     GameState.currentUnit = memberPicker.getSelected();
                     GameState.hud.redraw();
                     detailPanel.open(GameState.currentUnit, panelGroup);
                     break;
                  case 2:
                     memberPicker.selectPrevious();
                     GameState.currentUnit = memberPicker.getSelected();
                     GameState.hud.redraw();
                     detailPanel.open(GameState.currentUnit, panelGroup);
                     break;
                  }
               } else if(GameScreen2.isKeyPressed(4194304)) {
                  nextState = 7;
                  state = 4;
                  setTick(0);
               } else if(GameScreen2.isKeyPressed(2097152)) {
                  nextState = 8;
                  if(!isUnlocked(panelConditions[detailPanel.getIndex()])) {
                     detailPanel.close();
                     state = 1;
                     setTick(0);
                  } else {
                     state = 4;
                     setTick(0);
                  }
               }
               break;
            case 4:
               if(stateTick == 0) {
                  memberPicker.resetSelection();
                  GameState.hud.clearMemberCard();
                  GameState.messageBox.hide(2);
                  tribe.slideTo(120, 186, 3, 1);
               } else if(stateTick == 3) {
                  initialized = false;
               }
            }

            if(!initialized) {
               detailPanel.finish(0);
               memberPicker.finish(0);
               memberPicker = null;
               // nextState 7 returns to the map idle state, and 8 starts the state 7 sequence from
               // its first entry.
               switch(nextState) {
               case 7:
                  changeState(3);
                  break;
               case 8:
                  turnStep = 0;
                  changeState(7);
               }
            }
            break;
         case 5:
            updateChiefChoice();
            break;
         case 6:
            updateMigration();
            break;
         case 7:
            playMapMusic();
            // The same prompt checks as in state 3 run before every step, so the sequence can be
            // interrupted. Otherwise the next state number is read from turnSequence and turnStep moves
            // forward.
            if(baseX == 1) {
               blinkTimer2 = 0;
               changeState(32);
            } else if(gridTop == 1) {
               blinkTimer2 = 1;
               changeState(32);
            } else if(baseY == 1) {
               blinkTimer2 = 2;
               changeState(32);
            } else {
               changeState(turnSequence[turnStep++]);
            }
            break;
         case 8:
            updateDeparture();
            break;
         case 9:
            updateHunt();
            break;
         case 10:
            runGatherEvent();
            break;
         case 11:
            runTrainingEvent();
            break;
         case 12:
            // A move that was already made skips the report screen. Otherwise the turnReport is
            // opened once, and the map screen stays hidden until it stops running.
            if(GameState.dirty) {
               changeState(7);
            } else if(turnReport == null) {
               if((turnReport = (GameScreen3)GameScreen2.addScreen(new GameScreen3(tribe), this)) != null) {
                  applyLevelLayout(tribe.getCell(), 0);
                  showScreen();
                  hideSprites();
               } else {
                  changeState(7);
               }
            } else if(!turnReport.isAlive()) {
               hideScreen();
               changeState(7);
               turnReport = null;
            }
            break;
         case 13:
            runPairingEvent();
            break;
         case 14:
            updateBirths();
            break;
         case 15:
            updateBlessing();
            break;
         case 16:
            advanceStage();
            break;
         case 17:
            updateReturn();
            break;
         case 18:
            startEncounter();
            break;
         case 19:
            cleanupEncounter();
            break;
         case 20:
            updateBattle();
            break;
         case 21:
            updateMeeting();
            break;
         case 22:
            // Direction 0 decreases the row, 1 increases it, 2 decreases the column, and 3
            // increases it. The party is moved to the new tile only when a move is pending.
            if(GameState.dirty) {
               switch(direction) {
               case M_MOVE_U:
                  GameState.tribePosition.y += -1;
                  break;
               case M_MOVE_D:
                  GameState.tribePosition.y += 1;
                  break;
               case M_MOVE_L:
                  GameState.tribePosition.x += -1;
                  break;
               case M_MOVE_R:
                  GameState.tribePosition.x += 1;
               }

               // the 9 x 10 map wraps around at its edges
               if(GameState.tribePosition.x < 0) {
                  // For example, column -1 becomes 8 and row 10 becomes 0.
                  GameState.tribePosition.x = 9 + GameState.tribePosition.x;
               }

               if(GameState.tribePosition.y < 0) {
                  GameState.tribePosition.y = 10 + GameState.tribePosition.y;
               }

               if(GameState.tribePosition.x >= 9) {
                  GameState.tribePosition.x -= 9;
               }

               if(GameState.tribePosition.y >= 10) {
                  GameState.tribePosition.y -= 10;
               }

               board.setCursor(GameState.tribePosition);
               tribe.setCell(board.getCell(GameState.tribePosition));
            }

            changeState(7);
            break;
         case 23:
            updateDisaster();
            break;
         case 24:
            updateDeaths();
            break;
         case 25:
            updateLeaving();
            break;
         case 26:
            if(dialog == null) {
               // On the first frame this records an event. The DialogModel opens once the counter
               // reaches 3.
               if(stateTick == 0) {
                  hideHudPanels(3);
               } else if(stateTick >= 3) {
                  dialog = (DialogModel)GameScreen2.addScreen(new DialogModel(), this);
               }
            } else if(!dialog.isAlive()) {
               // Result 6 ends the scene (result 4) and keeps dialog set; any other result clears it and goes
               // back to the map.
               if(dialog.getResult() == 6) {
                  finish(4);
               } else {
                  dialog = null;
                  changeState(3);
               }
            }
            break;
         case 27:
            if(stateTick == 0) {
               // Game over: the rank comes from inserting the score into the high-score table, and
               // a checksum is computed before the message is shown.
               GameState.rank = insertHighScore(GameState.score);
               GameState.showMessage("全灭");
               saveGame();
               GameState.messageBox.openWithText(2, 2, GameScreen2.getText(381));
               GameScreen2.setLabel(0, null);
               GameScreen2.setLabel(1, null);
            }

            if(GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
               GameState.messageBox.hide(2);
            }

            // When the message closes, the scene ends with result 3.
            if(GameState.messageBox.isClosed()) {
               finish(3);
            }
            break;
         case 28:
            if(!initialized) {
               hideHudPanels(0);
               tribe.hideUnits();
               hideScreen();
               hideSprites();
               // Sets flag bit 4, the bit state 3 tests, so that this level-clear screen is
               // entered only once per game.
               if(isLevelDone()) {
                  GameState.rank = insertHighScore(GameState.score);
                  GameState.flagBits |= 4;
                  saveGame();
               }

               GameState.resultMode = 1;
               GameState.resultPage = 0;
               initialized = true;
               setTick(0);
               break;
            }

            if(stateTick == 0) {
               GameScreen2.stopSound();
               GameScreen2.setLabel(1, null);
               GameScreen2.setLabel(0, "继续");
               GameState.transition.setColor(0);
               GameState.transition.begin(1);
               clearLabels = new ScrollText[1];
               clearLabels[0] = GameScreen2.addObject(new ScrollText());
               clearLabels[0].setSpacing(12, 18);
               clearLabels[0].setColor(0xffffff);
               clearLabels[0].setTextFromResource(108);
               clearLabels[0].setPosition(52, 87);
               clearLabels[0].setDepth(0);
               clearLabels[0].setVisible(true);
            } else if(GameScreen2.isKeyPressed(2097152)) {
               initialized = false;
            }

            if(!initialized) {
               clearLabels[0].release();
               clearLabels = null;
               changeState(31);
            }
            break;
         case 30:
            tribe.getCell().getParty().runEnemyTurn();
            changeState(7);
            break;
         case 31:
            // Opens the MenuScreen with the rank saved in state 27 or 28. When it finishes, the
            // map view is restored and play goes back to state 3.
            if(rankScreen == null) {
               tribe.hideUnits();
               hideScreen();
               hideSprites();
               GameState.transition.begin(0);
               rankScreen = (MenuScreen2)GameScreen2.addScreen(new MenuScreen2(0, GameState.rank), this);
            } else if(!rankScreen.isAlive()) {
               applyLevelLayout(tribe.getCell(), 0);
               showScreen();
               layoutSprites();
               tribe.refreshUnits();
               changeState(3);
               rankScreen = null;
            }
            break;
         case 32:
            // paid-content prompt: price page and service page, confirmed from the second page
            if(!active) {
               GameScreen2.pauseSound();
               billing = new SmsSender();
               billing.retryCount = maxRetries;
               // Page one describes the price, built from the plan's price, the message count, and
               // their product. Page two holds the plan description, plus an extra line when the
               // first message is free.
               displayText = wrapText(messageTexts[blinkTimer2] + "信息费" + billing.payInfo.getChannelType() + "元/条，共" + billing.getTotalCount() + "条，合计" + billing.payInfo.getChannelType() * billing.payInfo.getQuantity() + "元。不含通信费。点击“点播”开始享受服务，返回则不扣费。");
               displayText = displayText + wrapText("客服电话：010-00000000");
               messageBody = wrapText(billing.payInfo.getDescription());
               if(billing.hasFreeCode) {
                  messageBody = messageBody + wrapText("第一条免费短信是用来接收免费游戏信息。");
               }

               // Only page one has its newlines replaced by the same marker that state 2 appends;
               // messageBody keeps its newlines.
               displayText = displayText.replace('\n', '▽');
               attackerList = new Sprite[2];
               GameScreen2.fillSprites(attackerList);
               // Fills the whole 320 by 240 screen in black behind the labels: the backdrop is on
               // layer 6143 and the four labels on 6142.
               attackerList[0].setSize(320, 240);
               attackerList[0].setRgb(0, 0, 0);
               attackerList[0].setDepth(6143);
               attackerList[0].setVisible(true);
               defenderList = new ScrollText[4];
               GameScreen2.fillTexts(defenderList);
               // Labels 0 and 2 make up page one, and labels 1 and 3 make up page two; they are
               // shown and hidden in pairs.
               defenderList[0].setPosition(23, 2);
               defenderList[0].setSpacing(11, 18);
               defenderList[0].setDepth(6142);
               defenderList[0].setText(displayText, 0);
               defenderList[0].setRgb(255, 255, 255);
               defenderList[0].setVisible(true);
               defenderList[1].setPosition(23, 2);
               defenderList[1].setSpacing(11, 18);
               defenderList[1].setDepth(6142);
               defenderList[1].setText(messageBody, 0);
               defenderList[1].setRgb(255, 255, 255);
               defenderList[1].setVisible(false);
               defenderList[2].setPosition(140, 200);
               defenderList[2].setSpacing(11, 18);
               defenderList[2].setDepth(6142);
               defenderList[2].setText("<1/2>", 0);
               defenderList[2].setRgb(255, 255, 255);
               defenderList[2].setVisible(true);
               defenderList[3].setPosition(140, 200);
               defenderList[3].setSpacing(11, 18);
               defenderList[3].setDepth(6142);
               defenderList[3].setText("<2/2>", 0);
               defenderList[3].setRgb(255, 255, 255);
               defenderList[3].setVisible(false);
               GameScreen2.setLabel(1, "返回");
               GameScreen2.setLabel(0, "点播");
               debugMode = false;
               active = true;
            }

            // Key 2097152 confirms only while page two is shown; in every other case this branch
            // handles cancel and page turning.
            if(!debugMode || !GameScreen2.isKeyPressed(2097152)) {
               // Cancelling clears the four flags that select prompts 3 to 6, ends the overlay,
               // and returns to the map. baseX, gridTop and baseY are left unchanged.
               if(GameScreen2.isKeyPressed(4194304)) {
                  cameraY = 0;
                  expEarned = 0;
                  foodCount = 0;
                  fadeLevel = 0;
                  attackerList[0].setVisible(false);
                  GameScreen2.releaseSprites(attackerList);
                  attackerList = null;
                  GameScreen2.releaseTexts(defenderList);
                  defenderList = null;
                  active = false;
                  debugMode = false;
                  GameScreen2.resumeSound();
                  changeState(3);
               } else if(GameScreen2.isKeyPressed(524288) || GameScreen2.isKeyPressed(262144) || !debugMode && GameScreen2.isKeyPressed(2097152)) {
                  defenderList[0].setVisible(false);
                  defenderList[1].setVisible(true);
                  defenderList[2].setVisible(false);
                  defenderList[3].setVisible(true);
                  debugMode = true;
               } else if(GameScreen2.isKeyPressed(131072) || GameScreen2.isKeyPressed(65536)) {
                  defenderList[0].setVisible(true);
                  defenderList[1].setVisible(false);
                  defenderList[2].setVisible(true);
                  defenderList[3].setVisible(false);
                  debugMode = false;
               }
            } else {
               // On confirmation the labels are hidden and the state flags reset, then
               // updatePurchase continues in state 33.
               for(int i = 0; i < 4; ++i) {
                  defenderList[i].setVisible(false);
               }

               active = false;
               debugMode = false;
               changeState(33);
            }
            break;
         case 33:
            purchase();
            break;
         default:
            break;
         }
      } while(getState() == 7);

      updateObjects();
      // playTicks goes up once per tick until the level is done or it reaches the cap of 13486500.
      if(!isLevelDone() && GameState.playTicks < 13486500) {
         ++GameState.playTicks;
      }

   }

/**
 * Runs a battle screen's per-frame object list, its timed move-out and move-in phases, and a
 * purchase dialog. Shared static state holds the actor roster, the ranked object array with its
 * live count, and scene values that the purchase flow resets or changes. updateObjects sorts,
 * updates and compacts objects. updateDeparture and updateReturn act only on certain values of
 * stateTick, where they score the roster, start movement and switch screens. purchase is polled
 * repeatedly: billing.state chooses the message text and buyCount chooses the dialog phase.
 */

	private static int turnCount;
	private static int menuIndex;
	private static int scrollOffset;

	private static final int STATE_ERROR = 4;
	private static final int STATE_COUNT = 5;

	public static final int M_MOVE_U = 0;
	public static final int M_MOVE_D = 1;
	public static final int M_MOVE_L = 2;
	public static final int M_MOVE_R = 3;

	private static String titleText;
	private static int waveIndex;
	private static int waveTimer;
	private static DialogBox[] dialogs;

	// Sorts the scene objects by rank, updates them and removes deleted ones.
	private void updateObjects() {
		// The bubble sort by attrs[3] runs only when bit 29 was set, so ordering costs time only
		// after a request. It repeats passes until one pass makes no swap.
		if (hasFlag(536870912)) {
			clearFlag(536870912);
			boolean swapped = true;
			while (swapped) {
				swapped = false;
				for (int i = 0; i < objectCount - 1; i++) {
					if (objects[i].data[3] > objects[i + 1].data[3]) {
						final Entity actor = objects[i];
						objects[i] = objects[i + 1];
						objects[i + 1] = actor;
						swapped = true;
					}
				}
			}
		}
		// The count is captured before updating, so objects added during an update are not updated
		// until the next call.
		final int liveCount = objectCount;
		if (!hasFlag(268435456)) {
			for (int i = 0; i < liveCount; i++) {
				updatingObject = objects[i];
				// Objects marked with the top bit are skipped but stay in the array until the
				// sweep below.
				if (!updatingObject.isRemoved(Integer.MIN_VALUE)) {
					updatingObject.onTick();
				}
			}
			updatingObject = null;
		}
		int removedCount = 0;
		// This loops while the bit 30 request is set, so a destroy that sets the bit again
		// triggers another sweep. Entries already nulled are skipped, and removedCount counts removals
		// across all sweeps.
		while (hasFlag(1073741824)) {
			clearFlag(1073741824);
			int j = objectCount;
			for (int i = 0; i < j; i++) {
				if (objects[i] != null && objects[i]
						.isRemoved(Integer.MIN_VALUE)) {
					objects[i].onRelease();
					objects[i] = null;
					removedCount++;
				}
			}
		}

		// Each null slot is filled by the next later non-null entry, which keeps the order, and
		// then the count shrinks by the number removed. Example: [A,null,B,null] with count 4
		// becomes [A,B,null,null] with count 2.
		if (removedCount > 0) {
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
			objectCount -= removedCount;
		}
	}

	private void purchase() {
		// The first call only arms the dialog. Nothing is drawn until the following call.
		if (!purcharse_req) {
			buyCount = 0;
			purcharse_req = true;
			return;
		}
		// The state picks the message text. When state 0 finds every send done, it switches to
		// state 2, whose text is built on the next call.
		switch (billing.state) {
		case 0:
			if (billing.sendMode < billing.getTotalCount()) {
				billing.statusText = new StringBuffer(
						"\u5171\u9700\u53d1\u9001").append(
						billing.getTotalCount()).append(
						"\u6761\u77ed\u4fe1\u3002\n\u5df2\u6210\u529f\u53d1\u9001").append(
						billing.sendMode).append(
						"\u6761\uff0c\n\u5c06\u8981\u53d1\u9001\u7b2c").append(
						billing.sendMode + 1).append(
						"\u6761,\n\u70b9\u51fb'\u70b9\u64ad'\u7ee7\u7eed\u3002")
						.toString();
				if (billing.hasFreeCode) {
					String s1 = billing.statusText;
					billing.statusText
							= new StringBuffer(String.valueOf(s1))
									.append(
											"\n\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\n\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002")
									.toString();
				}
				// The item description is appended after wrapText has broken it into 15-character
				// lines.
				billing.statusText = new StringBuffer(
						String.valueOf(billing.statusText)).append(
						"\n").append(
						wrapText(billing.payInfo.getDescription())).toString();
			} else {
				billing.state = 2;
			}
			break;
		case 1:
			billing.statusText
					= new StringBuffer(
							"\u53d1\u9001\u7b2c").append(
							billing.sendMode + 1).append(
							"\u6761\u4fe1\u606f\u5931\u8d25,\n\u9700\u8981\u91cd\u65b0\u53d1\u9001\u4e48?")
							.toString();
			break;
		case 2:
			billing.statusText = "\u4fe1\u606f\u53d1\u9001\u6210\u529f,\n\u8d2d\u4e70\u9879\u76ee\u751f\u6548,\n\u70b9\u51fb'\u786e\u5b9a'\u8fd4\u56de\u6e38\u620f!";
			break;
		case 4:
			billing.statusText = "\u53d1\u9001\u4e2d...";
			break;
		}
		defenderList[0].setVisible(true);
		// Each drawing phase replaces newlines with the marker that wrapText uses before handing
		// the text to defenderList[0].
		switch (buyCount) {
		case 0:
			attackerList[1].setSize(320, 240);
			attackerList[1].setRgb(0, 0, 0);
			attackerList[1].setDepth(6143);
			attackerList[1].setVisible(true);
			displayText = billing.statusText;
			String s2 = displayText;
			displayText = s2.replace('\n', '\u25BD');
			defenderList[0].setText(displayText, 0);
			GameScreen2.setLabel(1, "\u8FD4\u56DE");
			GameScreen2.setLabel(0, "\u70B9\u64AD");
			// Starting a send moves to phase 4, which polls billing.result until it holds
			// something other than -1.
			if (GameScreen2.isKeyPressed(2097152)) {
				SmsSender current = billing;
				(new SmsSendThread(current)).start();
				buyCount = 4;
				return;
			}
			// Cancelling resets the four scene counters, releases both UI lists and returns to
			// screen 3. The lists are null afterwards, so purchase must not be polled again before
			// new ones exist.
			if (GameScreen2.isKeyPressed(4194304)) {
				cameraY = 0;
				expEarned = 0;
				foodCount = 0;
				fadeLevel = 0;
				attackerList[0].setVisible(false);
				GameScreen2.releaseSprites(attackerList);
				attackerList = null;
				GameScreen2.releaseTexts(defenderList);
				defenderList = null;
				purcharse_req = false;
				GameScreen2.clearKeys();
				changeState(3);
				return;
			}
			break;
		case 1:
			// After a successful send, the dialog returns to the prompt for the next message, or
			// moves to the completion phase once sentCount reaches the total.
			if (billing.sendMode < billing.getTotalCount()) {
				billing.state = 0;
				buyCount = 0;
			} else {
				buyCount = 3;
			}
			break;
		case 2:
			billing.state = 1;
			attackerList[1].setSize(320, 240);
			attackerList[1].setRgb(0, 0, 0);
			attackerList[1].setDepth(6143);
			attackerList[1].setVisible(true);
			displayText = billing.statusText;
			String s3 = displayText;
			displayText = s3.replace('\n', '\u25BD');
			defenderList[0].setText(displayText, 0);
			GameScreen2.setLabel(1, "\u8FD4\u56DE");
			GameScreen2.setLabel(0, "\u786E\u5b9a");
			// Confirming a failure retries from the prompt phase.
			if (GameScreen2.isKeyPressed(2097152)) {
				billing.state = 0;
				buyCount = 0;
				return;
			}
			if (GameScreen2.isKeyPressed(4194304)) {
				cameraY = 0;
				expEarned = 0;
				foodCount = 0;
				fadeLevel = 0;
				attackerList[0].setVisible(false);
				GameScreen2.releaseSprites(attackerList);
				attackerList = null;
				GameScreen2.releaseTexts(defenderList);
				defenderList = null;
				purcharse_req = false;
				GameScreen2.clearKeys();
				changeState(3);
				return;
			}
			break;
		case 3:
			billing.state = 2;
			attackerList[1].setSize(320, 240);
			attackerList[1].setRgb(0, 0, 0);
			attackerList[1].setDepth(6143);
			attackerList[1].setVisible(true);
			displayText = billing.statusText;
			String s4 = displayText;
			displayText = s4.replace('\n', '\u25BD');
			defenderList[0].setText(displayText, 0);
			GameScreen2.setLabel(1, null);
			GameScreen2.setLabel(0, "\u786E\u5b9a");
			// Confirming completion applies the effect chosen by blinkTimer2, sets blinkTimer2 to
			// -1, clears the purchase state, then saves and leaves to screen 3.
			if (GameScreen2.isKeyPressed(2097152)) {
				attackerList[0].setVisible(false);
				attackerList[1].setVisible(false);
				GameScreen2.releaseSprites(attackerList);
				attackerList = null;
				GameScreen2.releaseTexts(defenderList);
				defenderList = null;
				active = false;
				if (blinkTimer2 == 0) {
					baseX = 2;
				} else
				if (blinkTimer2 == 1) {
					gridTop = 2;
				} else
				if (blinkTimer2 == 2) {
					baseY = 2;
				} else
				if (blinkTimer2 == 3) {
					// New actors are added only while the roster holds fewer than 16. If addObject
					// returns null, nothing is added but refreshRoster still runs. Example: if
					// random() returns 9 for both calls, setup receives (1, 8, 0).
					if (tribe.data[9] < 16) {
						Creature actor;
						actor = (Creature) addObject(new Creature());
						if (actor != null) {
							actor.initialize(
								GameScreen2.nextRandom() % 4,
								6 + GameScreen2.nextRandom() % 7, 0);
							actor.setPhase(3);
							tribe.addUnit(actor);
							// The per-kind count keyed by the actor's attrs[17] is raised along
							// with the add.
							tribe.setLimit(actor.data[17],
								tribe
											.getStat(actor.data[17]) + 1);
						}
						syncGameState();
					}
					cameraY = 0;
				} else
				if (blinkTimer2 == 4) {
					if (tribe.data[9] < 16) {
						Creature actor;
						actor = (Creature) addObject(new Creature());
						if (actor != null) {
							actor.initialize(
								GameScreen2.nextRandom() % 4,
								6 + GameScreen2.nextRandom() % 7, 1);
							actor.setPhase(3);
							tribe.addUnit(actor);
							tribe.setLimit(actor.data[17],
								tribe
											.getStat(actor.data[17]) + 1);
						}
						syncGameState();
					}
					expEarned = 0;
				} else
				if (blinkTimer2 == 5) {
					tribe.refreshUnits();
					tribe.addCoins(50);
					tribe.addScore(50);
					foodCount = 0;
				} else
				if (blinkTimer2 == 6) {
					// Clears effect time, level and type on every actor that isAffected reports.
					int j = tribe.data[9];
					for (int i = 0; i < j; i++) {
						Creature actor = tribe
								.getUnit(i);
						if (!actor.isIdle()) {
							actor.setAttack(0);
							actor
									.setDodge(0);
							actor.setGuard(0);
						}
					}
					fadeLevel = 0;
				}
				blinkTimer2 = -1;
				maxRetries = 0;
				buyCount = 0;
				purcharse_req = false;
				saveGame();
				GameState.saveToStore();
				GameScreen2.clearKeys();
				changeState(3);
				return;
			}
			break;
		case 4:
			GameScreen2.setLabel(1, null);
			GameScreen2.setLabel(0, null);
			displayText
					= "\u25BD\u25BD\u25BD\u25BD \u25BD       \u53D1\u9001\u4E2D...";
			defenderList[0].setText(displayText, 0);
			// A result of -1 means no answer yet. A success raises sentCount and copies it to
			// maxRetries, while a failure leads to phase 2. In both cases result is reset to -1 for
			// the next send.
			if (billing.sendResult != -1) {
				if (billing.sendMode < billing.getTotalCount()
					&& billing.sendResult == 0) {
					billing.sendMode++;
					maxRetries = billing.sendMode;
					billing.sendResult = -1;
					buyCount = 1;
				} else
				if (billing.sendMode < billing.getTotalCount()) {
					billing.sendResult = -1;
					buyCount = 2;
				}
			}
			break;
		}
	}

	// Inserts a line marker after every 15 characters and at the end.
	public static String wrapText(String s) {
		String marker = "\u25BD";
		String wrapped = "";
		// Each time i reaches a multiple of 15, the chunk numbered j is appended with a marker.
		// Example: a 20-character string gets characters 0 to 14 plus a marker here, then the tail
		// 15 to 19 plus a marker below. s must be non-null.
		for (int i = 0, j = 0; i <= s.length(); i++) {
			if (i != 0 && (i % 15) == 0) {
				wrapped
						= (new StringBuffer(String.valueOf(wrapped)))
								.append(s.substring(j * 15,
								i))
								.append(marker)
								.toString();
				j++;
			}
		}
		// lines*15 is where the last full chunk ended, so this step appends the leftover tail and
		// a closing marker.
		int lines = s.length() / 15;
		wrapped
				= (new StringBuffer(String.valueOf(wrapped)))
						.append(s.substring(lines * 15,
				s.length()))
						.append(marker)
						.toString();
		return wrapped;
	}

	private static boolean isLevelDone() {
		return GameState.unlockCount == 7;
	}

	private static boolean isTribeEmpty() {
		// attrs[9] is the roster size, so this is true only when no actors remain.
		return tribe.data[9] == 0;
	}

	private void updateDeparture() {
		// Work happens only when stateTick is 0, 4 or 13. Any other value does nothing.
		if (stateTick == 0) {
			int memberCount = tribe.data[9];
			if (!GameState.dirty) {
				// The score sums scoreByJob for each actor whose attrs[24] lies in 0 to 4.
				// Example: actors with 0, 3 and 3 give 1+3+3 = 7. In escape mode every actor
				// counts 3 instead.
				int score = 0;
				for (int i = 0; i < STATE_COUNT; i++) {
					int jobScore = 0;
					for (int a = 0; a < memberCount; a++) {
						final Creature actor = tribe.getUnit(a);
						if (actor.data[24] == i) {
							jobScore += scoreByJob[i];
						}
					}
					score += jobScore;
				}
				GameState.setCanvasMode(score);
			} else {
				GameState.setCanvasMode(memberCount * 3);
			}
			GameScreen2.setSeed(GameState.startTime);
			if (GameState.dirty) {
				// In escape mode every actor walks 200 units in the chosen direction. An unmatched
				// direction leaves the target unchanged.
				for (int i = 0; i < memberCount; i++) {
					final Creature actor = tribe.getUnit(i);
					final Point2 target = actor.getPosition();
					switch (direction) {
					default:
						break;
					case M_MOVE_U:
						target.y -= 200;
						break;
					case M_MOVE_D:
						target.y += 200;
						break;
					case M_MOVE_L:
						target.x -= 200;
						break;
					case M_MOVE_R:
						target.x += 200;
						break;
					}
					actor.resetPath();
					actor.moveTo(target.x, target.y,
							10 + GameScreen2.nextRandom() % 4, 1, false);
				}
			} else {
				for (int i = 0; i < memberCount; i++) {
					final Creature actor = tribe.getUnit(i);
					final int type = actor.data[24];
					// STATE_ERROR actors stay put. Every other actor's target is offset by cos
					// times 320 and sin times 240 of its directionAngles, each shifted right by 8, so
					// attrs[24] must be 0 to 3 here.
					if (type != STATE_ERROR) {
						final Point2 target = actor.getPosition();
						actor.moveTo(target.x + (GameScreen2.cosDeg(directionAngles[type]) * 80 * 4 >> 8),
								target.y + (GameScreen2.sinDeg(directionAngles[type]) * 60 * 4 >> 8),
								10 + GameScreen2.nextRandom() % 4, 1, false);
					}
				}
			}
			hideHudPanels(3);
		} else
		if (stateTick == 4) {
			GameScreen2.setLabel(1, null);
			GameScreen2.setLabel(0, null);
		} else
		if (stateTick == 13) {
			GameState.transition.setColor(0);
			GameState.transition.begin(1);
			hideScreen();
			hideSprites();
			tribe.hideUnits();
			changeState(7);
		}
	}

	private void updateReturn() {
		// At stateTick 0 the roster is activated and placed, and its value is the sum of scoreByAge
		// over actor resource types. Example: three actors of type 0 and one of type 5 give 2*3 +
		// 10 = 16.
		if (stateTick == 0) {
			GameState.startTime = GameScreen2.getSeed();
			tribe.setFlag(1, 1);
			tribe.setPosition(120, 186);
			tribe.setFormation(tribe.findLeader() != null ? 1 : 0, 0);
			int score = 0;
			int memberCount = tribe.data[9];
			for (int i = 0; i < 6; i++) {
				int ageScore = 0;
				for (int j = 0; j < memberCount; j++) {
					Creature actor = tribe.getUnit(j);
					if (actor.getStage() == i) {
						ageScore += scoreByAge[i];
					}
				}
				score += ageScore;
			}
			GameState.setCanvasMode(score);
			saveGame();
			System.gc();
			setCamera(tribe.currentPosition().x, 0);
			showScreen();
		} else
		if (stateTick == 2) {
			tribe.refreshUnits();
			int memberCount = tribe.data[9];
			// This mirrors updateDeparture. Each escaping actor is placed 200 units against the
			// direction and then sent to home, which was read before the shift.
			if (GameState.dirty) {
				for (int j = 0; j < memberCount; j++) {
					Creature actor = tribe.getUnit(j);
					Point2 home = actor.getPosition();
					Point2 start
							= actor.getPosition();
					switch (direction) {
					default:
						break;
					case M_MOVE_U:
						start.y += 200;
						break;
					case M_MOVE_D:
						start.y -= 200;
						break;
					case M_MOVE_L:
						start.x += 200;
						break;
					case M_MOVE_R:
						start.x -= 200;
						break;
					}
					actor.setPositionFrom(start);
					actor.moveTo(home.x, home.y,
							10 + GameScreen2
									.nextRandom() % 4, 2, false);
				}
			} else {
				for (int i = 0; i < memberCount; i++) {
					Creature actor = tribe.getUnit(i);
					Point2 home = actor.getPosition();
					int job = actor.data[24];
					// Non-error actors are placed at the same diagonal offset that updateDeparture
					// uses and walk back to home. Here moveTo gets 2, where leaving passes 1.
					if (job != STATE_ERROR) {
						actor.setPosition(home.x + (GameScreen2.cosDeg(directionAngles[job]) * 80 * 4 >> 8),
								home.y + (GameScreen2.sinDeg(directionAngles[job]) * 60 * 4 >> 8));
						actor.moveTo(home.x, home.y,
								10 + GameScreen2.nextRandom() % 4, 2, false);
					}
				}
			}
			GameState.transition.begin(0);
		} else
		if (stateTick == 13) {
			GameState.dirty = false;
			layoutSprites();
			if (tribe.data[9] == 0) {
				changeState(3);
			} else {
				changeState(2);
			}
		}
	}

/**
 * Runs a raid in which the player's available units attack groups of targets on the current
 * board. updateHunt is called once per frame. While huntRunning is false, a call builds the
 * battle: it filters the roster, spawns target groups and loads layouts and sprites. Later calls
 * step the state machine in state, where stateTick is each state's timeline and
 * setTick(0) marks every change of state. The states run an intro pan, target choice, engagement,
 * alternating attacks and counterattacks, round end, results and settlement. Every call ends by
 * easing the camera and moving the gauge; state 11 finally triggers teardown and scene 7.
 */
    private static boolean enabled;
    private static int stepValue;
    private static int stepTarget;
    private static int frameLimit;
    private static int frameOffset;
    private static String subtitleText;
    private static Point[] markers;
    private static int[] markerValues;
    /**
     * Chooses which half of updateHunt runs: false means the next call sets the battle up, true
     * means the state machine is running. State 11 clears it, which makes the same call tear
     * everything down.
     */
    private static boolean huntRunning;
    /**
     * Units taking part, hunterCount of them; sorted by speed, highest first, in state 0, so
     * turnIndex walks them fastest first.
     */
    private static Creature[] hunters;
    /**
     * Units out of action, fallenCount of them, drawn at the getSlotPosition slots in the order
     * they fell; the battle ends when it holds every outpost unit.
     */
    private static Creature[] fallenUnits;
    /**
     * Every target spawned, including those later destroyed, so state 11 can settle board counts
     * for all of them.
     */
    private static Gauge[] targets;
    /**
     * Target groups still in play; removeEmptyGroups compacts this array and lowers
     * groupCount, so indices shift between rounds.
     */
    private static CircularMenu[] groups;
    /**
     * Target type whose destruction earned an upgrade this battle, -1 until the first lucky
     * kill; upgradeKind picks skill (0) or art (1).
     */
    private static int upgradeType;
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
     * Index into hunters of the unit whose turn it is; it wraps to 0 after the last unit.
     */
    private static int turnIndex;
    /**
     * Index of the target in the active group that is being attacked; it only advances when that
     * target is destroyed.
     */
    private static int targetIndex;
    /**
     * Sum of getReward() over destroyed targets, reported in state 10 and added to the roster
     * score in state 11.
     */
    private static int lootValue;
    /**
     * Frame count that drives the pulsing of the two target brackets in state 2; reset on every
     * new target.
     */
    private static int blinkTimer;
    /**
     * Battle progress in 16.16 fixed point; each attack adds progressStep, a round ends at
     * roundLimit, and the battle ends once progress >> 16 reaches 1000.
     */
    private static int progress;
    /**
     * Number of times the roster used a supply during attacks; shown in the results.
     */
    private static int suppliesUsed;
    /**
     * Set when the current attacker has provoked a counterattack, so that the next pass of state 5
     * lets the target strike instead of advancing the turn.
     */
    private static boolean counterPending;
    /**
     * Set when the player leaves from the target menu; it selects the retreat message in the
     * results.
     */
    private static boolean retreated;
    /**
     * ceil(attrs[36] / 8) of a unit with attrs[23] == 1, added to damage, dodge and upgrade rolls.
     */
    private static int huntChiefBonus;
    /**
     * Raw attrs[36] of that same unit; it selects the factor that sets how many attacks fit in one
     * round.
     */
    private static int huntChiefExperience;
    /**
     * Count of destroyed targets per type (eight entries); paid out as score in state 10.
     */
    private static int[] killsByType;
    /**
     * The two parties of the exchange being animated: an Actor attacking a Menu in state 6, or the
     * reverse in state 7.
     */
    private static Entity attacker;
    /**
     * Point to which the struck party is knocked back during an exchange.
     */
    private static Point knockbackPos;
    /**
     * Home of the attacker, where it returns at frame 10 of an exchange.
     */
    private static Point2 attackerHome;
    /**
     * Point where the struck party settles: its home, or in state 7 the knockback point when
     * damage was dealt.
     */
    private static Point2 settlePos;
    private static Point restPos;
    /**
     * Camera ease endpoints; startCameraPan sets them, and the tail of updateHunt interpolates
     * between them over camSteps frames.
     */
    private static Point camStart;
    /**
     * Damage of the exchange in progress: dealt to the target in state 6, or to the unit in
     * state 7, where 0 means the hit missed.
     */
    private static int exchangeDamage;
    /**
     * Seven sprites: 0 and 1 are the target brackets, 2 and 3 are the gauge base and its marker,
     * and 4 to 6 are the row markers used on terrains 5 to 7.
     */
    private static Sprite[] huntSprites;

    private void updateHunt() {
        // With the skip flag set, the scene hands over at once without allocating anything.
        if (GameState.dirty) {
            changeState(7);

            return;
        }

        // Setup pass: every buffer and counter is rebuilt here, because the static fields keep
        // their values from the previous battle.
        if (!huntRunning) {
            huntCell = tribe.getCell();
            knockbackPos = new Point(0, 0);
            attackerHome = new Point(0, 0);
            settlePos = new Point(0, 0);
            restPos = new Point(0, 0);
            camStart = new Point(0, 0);
            camTarget = new Point(0, 0);
            cursorTarget = new Point(0, 0);

            // Sixteen unit slots set the cap on participants; at most 24 targets are placed by
            // the random loop, well under the 64 slots.
            hunters = new Creature[16];
            fallenUnits = new Creature[16];
            targets = new Gauge[64];
            groups = new CircularMenu[6];
            killsByType = new int[8];

            groupCount = 0;
            targetCount = 0;
            huntSprites = null;

            restPos.x = 180;
            restPos.y = 180;
            camSteps = 0;
            camStep = 0;
            camEase = 0;
            camDone = true;

            lootValue = 0;
            counterPending = false;
            progress = 0;
            progressStep = 0;
            fallenCount = 0;
            suppliesUsed = 0;
            huntChiefBonus = 0;
            huntChiefExperience = 0;
            // A value of -1 marks no upgrade won and no group attacked yet.
            upgradeType = -1;
            upgradeKind = -1;
            selectedId = -1;
            retreated = false;

            int candidates;
            // A battle starts only when the roster has members on job 0 (hunting) and the board's
            // count for type 8 is positive; otherwise the code falls through to the exit at the
            // end of setup.
            if ((candidates = tribe.countByPhase(0)) > 0 && huntCell.getStat(8) > 0) {
                hunterCount = 0;
                for (int i = 0; i < candidates; i++) {
                    Creature unit = tribe.findByPhase(0, i);
                    // Only available units join; a later qualifying unit with attrs[23] == 1
                    // overwrites the bonus set by an earlier one.
                    if (unit.isAlive()) {
                        hunters[hunterCount++] = unit;

                        if (unit.data[23] == 1) {
                            // ((x << 8) / 8 + 255) >> 8 is x / 8 rounded up; for attrs[36] = 20,
                            // 5120 / 8 = 640, plus 255 gives 895, and 895 >> 8 = 3.
                            huntChiefBonus = ((unit.data[36] << 8) / 8 + 255) >> 8;
                            huntChiefExperience = unit.data[36];
                        }
                    }
                }

                if (hunterCount > 0) {
                    // The roster is rebuilt to hold only the available units, and those already
                    // marked by attrs[41] start in the fallen list.
                    tribe.clearMembers();

                    for (int k = 0; k < hunterCount; k++) {
                        Creature unit = hunters[k];
                        tribe.addUnit(unit);

                        if (unit.data[41] != 0) {
                            fallenUnits[fallenCount++] = unit;
                        }
                    }

                    // Per target type, the first array counts the groups spawned and the second
                    // counts the targets placed.
                    int[] groupCountByType = new int[8];
                    int[] placedCountByType = new int[8];

                    // A positive type 0 count gives a fixed battle: one group holding a single
                    // type 0 target.
                    if (huntCell.getStat(0) > 0) {
                        groups[groupCount++] = (CircularMenu) addObject(new CircularMenu());

                        targets[targetCount++] = (Gauge) addObject(new Gauge(0));

                        groups[0].addItem(targets[0]);
                    } else if (huntCell.getStat(8) > 0) {

                        // Otherwise 1 to 6 groups are tried, each with up to ten random draws; a
                        // draw that places a group ends that group's tries.
                        int numGroups = 1 + GameScreen2.nextRandom() % 6;
                        for (int j = 0; j < numGroups; j++) {
                            for (int m = 0; m < 10; m++) {
                                int targetType = spawnTypes[GameScreen2.nextRandom() % 7];
                                // A draw passes the spawnChance roll and needs fewer than spawnMax
                                // groups of its type so far.
                                if (GameScreen2.nextRandom() % 100 < spawnChance[targetType] && groupCountByType[targetType] < spawnMax[targetType]) {
                                    int available = huntCell.getStat(targetType);
                                    int placed = placedCountByType[targetType];
                                    // Only targets the board still has unplaced can be used; for
                                    // example, 5 available with 2 placed leaves 3.
                                    int maxToPlace = available - placed;
                                    if (maxToPlace > 0) {
                                        // The stack size is 1 to maxToPlace, then capped at
                                        // spawnStack; with maxToPlace 3 and a cap of 2, a roll of
                                        // 3 becomes 2.
                                        int countToPlace = 1 + GameScreen2.nextRandom() % maxToPlace;
                                        if (countToPlace > spawnStack[targetType]) {
                                            countToPlace = spawnStack[targetType];
                                        }

                                        CircularMenu grp = (CircularMenu) addObject(new CircularMenu());
                                        groups[groupCount++] = grp;
                                        for (int e = 0; e < countToPlace; e++) {
                                            Gauge target = (Gauge) addObject(new Gauge(targetType));

                                            targets[targetCount++] = target;
                                            grp.addItem(target);

                                            placedCountByType[targetType]++;
                                            // Stops filling this group once 24 targets exist;
                                            // later groups may still add more.
                                            if (targetCount >= 24) {
                                                break;
                                            }
                                        }

                                        groupCountByType[targetType]++;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Terrains 5, 6 and 7 use the huntRowImages layouts and the row formation; every
                    // other terrain uses huntImages and ring formations.
                    switch (huntCell.getTerrain()) {
                        case 5:
                        case 6:
                        case 7:
                            GameScreen2.loadLevel(huntRowImages, null, null, null, false);
                            break;
                        default:
                            GameScreen2.loadLevel(huntImages, null, null, null, false);
                            break;
                    }

                    // The brackets and row markers share one flag value; depths 17151 and 17152
                    // keep the gauge marker just beneath its base.
                    GameScreen2.fillSprites(huntSprites = new Sprite[7]);
                    huntSprites[0].setImageRegion(163, 0, new Rect(13, 0, 12, 15));
                    huntSprites[1].setImageRegion(163, 0, new Rect(25, 0, 12, 15));
                    huntSprites[0].setFlag(1073741824);
                    huntSprites[1].setFlag(1073741824);
                    huntSprites[2].setImage(145, 5);
                    huntSprites[3].setImageRegion(2, 0, new Rect(0, 0, 20, 20));
                    huntSprites[4].setImage(144, 0);
                    huntSprites[5].setImage(144, 0);
                    huntSprites[6].setImage(144, 0);
                    huntSprites[4].setFlag(1073741824);
                    huntSprites[5].setFlag(1073741824);
                    huntSprites[6].setFlag(1073741824);
                    huntSprites[0].setDepth(0);
                    huntSprites[1].setDepth(0);
                    huntSprites[2].setDepth(17152);
                    huntSprites[3].setDepth(17151);
                    huntSprites[4].setDepth(28671);
                    huntSprites[5].setDepth(28671);
                    huntSprites[6].setDepth(28671);
                    huntSprites[2].clearFlag(1073741824);
                    huntSprites[3].clearFlag(1073741824);
                    // Row markers stand at x 282; state 3 shows one to three of them and state 4
                    // arranges the units around them.
                    huntSprites[4].setPosition(282, 260);

                    huntSprites[5].setPosition(282, 140);
                    huntSprites[6].setPosition(282, 240);
                    huntSprites[4].setVisible(false);
                    huntSprites[5].setVisible(false);
                    huntSprites[6].setVisible(false);
                    hideBrackets();
                    hideGauge();

                    // Zero steps and zero seed reset the camera to 160,120 before the scene is
                    // first shown.
                    startCameraPan(160, 120, 0, 0);
                    applyLevelLayout(tribe.getCell(), 1);
                    showScreen();
                    hideSprites();

                    // State 0 starts on the next call, because this call goes on through the
                    // camera and gauge code at the tail.
                    state = 0;
                    huntRunning = true;
                    setTick(0);
                }
            }

            // Setup never completed (no available units or no valid board), so the buffers are
            // dropped and the scene exits.
            if (!huntRunning) {
                knockbackPos = null;
                attackerHome = null;
                settlePos = null;
                restPos = null;
                camStart = null;
                camTarget = null;
                cursorTarget = null;
                killsByType = null;
                groups = null;
                targets = null;
                fallenUnits = null;
                hunters = null;
                changeState(7);

                return;
            }
        } else {
            switch (state) {
                case 0: {
                    if (stateTick == 0) {
                        System.gc();
                        // order units by speed, highest first
                        boolean modified;
                        do {
                            modified = false;
                            // Bubble sort: passes repeat until one makes no swap; equal speeds are
                            // never swapped, so they keep their roster order.
                            for (int i = 0; i < hunterCount - 1; i++) {
                                if (hunters[i].getSpeed() < hunters[i + 1].getSpeed()) {
                                    Creature temp = hunters[i];
                                    hunters[i] = hunters[i + 1];
                                    hunters[i + 1] = temp;
                                    modified = true;
                                }
                            }
                        } while (modified);

                        // Waits for the overlay to finish before moving on; with no group spawned
                        // the battle goes straight to the results.
                        layoutGroups();
                        activeIndex = -1;
                        selectedId = -1;
                        GameState.transition.begin(0);
                        GameScreen2.playMidi(1, true);
                    } else if (!GameState.transition.isActive()) {
                        if (groupCount > 0) {
                            state = 1;
                        } else {
                            state = 10;
                        }

                        setTick(0);
                    }

                    break;
                }
                case 1: {
                    if (stateTick == 0) {
                        // Intro pan: every eight frames a new camera ease starts around the field,
                        // ending above group 0 (24 pixels up) at frame 44.
                        GameScreen2.setLabel(1, " \u2192 ");
                    } else if (stateTick == 4) {
                        startCameraPan(320, 120, 8, 0);
                    } else if (stateTick == 12) {
                        startCameraPan(320, 240, 8, 0);
                    } else if (stateTick == 20) {
                        startCameraPan(160, 240, 8, 0);
                    } else if (stateTick == 28) {
                        startCameraPan(160, 120, 10, 0);
                    } else if (stateTick == 36) {
                        Point2 grpPos = groups[0].getCenter();
                        grpPos.y = grpPos.y - 24;
                        startCameraPan(grpPos.x, grpPos.y, 8, 2);
                    } else if (stateTick == 44) {
                        state = 2;

                        setTick(0);
                    }

                    // skip the intro pan
                    if (GameScreen2.isKeyPressed(4194304)) {
                        // The skip key puts the camera straight on group 0 instead of easing
                        // there.
                        Point2 grpPos = groups[0].getCenter();
                        grpPos.y = grpPos.y - 24;
                        setCamera(grpPos.x, grpPos.y);
                        state = 2;

                        setTick(0);
                    }

                    break;
                }
                case 2: {
                    boolean selectionChanged = false;

                    // On entry, the row markers are hidden, the target prompt is shown and the
                    // group attacked last is reselected by its attrs[1] id.
                    if (stateTick == 0) {
                        huntSprites[4].setVisible(false);
                        huntSprites[5].setVisible(false);
                        huntSprites[6].setVisible(false);
                        GameState.transition.setColor(0);
                        GameState.transition.begin(0);
                        huntSprites[0].setVisible(true);
                        huntSprites[1].setVisible(true);
                        appendTextById(344);

                        flushText();
                        GameScreen2.setLabel(0, "\u4e2d\u6b62");
                        GameScreen2.setLabel(1, null);
                        activeIndex = -1;

                        for (int i = 0; i < groupCount; i++) {
                            if (selectedId == groups[i].data[1]) {
                                groups[i].setMode(0);
                                activeIndex = i;
                                selectionChanged = true;
                            }
                        }
                    }

                    int oldActiveIndex = activeIndex;

                    // With no previous target, group 0 is selected and selectionChanged forces the
                    // cursor and camera to update.
                    if (activeIndex == -1) {
                        activeIndex = 0;
                        selectionChanged = true;
                    }

                    // Confirm attacks the selected group; the other key retreats to the results
                    // with retreated set.
                    if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                        clearText();
                        hideBrackets();
                        state = 3;
                        setTick(0);
                    } else if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(2097152)) {
                        retreated = true;
                        clearText();
                        hideBrackets();
                        state = 10;
                        setTick(0);
                    } else {
                        // Left and right repeat to cycle targets; the checks below wrap, so going
                        // below 0 from index 0 selects groupCount - 1.
                        if (GameScreen2.isKeyTapped(65536)) {
                            activeIndex--;
                            selectionChanged = true;
                        } else if (GameScreen2.isKeyTapped(262144)) {
                            activeIndex++;
                            selectionChanged = true;
                        }

                        if (selectionChanged) {
                            if (activeIndex < 0) {
                                activeIndex = groupCount - 1;
                            }

                            if (activeIndex >= groupCount) {
                                activeIndex = 0;
                            }

                            // The camera aims 24 pixels above the group centre while the brackets
                            // follow getHome.
                            Point2 grpPos = groups[activeIndex].getCenter();
                            grpPos.y = grpPos.y - 24;
                            cursorTarget.copyFrom(groups[activeIndex].getOrigin());
                            blinkTimer = 0;

                            // The first selection jumps the camera in 0 steps; later changes ease
                            // over 4.
                            if (oldActiveIndex != -1) {
                                startCameraPan(grpPos.x, grpPos.y, 4, 2);
                            } else {
                                startCameraPan(grpPos.x, grpPos.y, 0, 2);
                            }
                        }

                        // The brackets swing outward by sin(18 * (blinkTimer % 6)) * 8 / 256
                        // pixels, a six-frame cycle; a sine value of 256 gives 8 pixels.
                        int offset = blinkTimer % 6;
                        offset = GameScreen2.sinDeg(18 * offset) << 3;
                        offset = offset >> 8;
                        huntSprites[0].setPosition(cursorTarget.x - 32 - offset, cursorTarget.y - 32);
                        huntSprites[0].setVisible(true);
                        huntSprites[1].setPosition(cursorTarget.x + 32 + offset, cursorTarget.y - 32);
                        huntSprites[1].setVisible(true);
                        blinkTimer++;
                    }

                    break;
                }
                case 3: {
                    if (stateTick == 0) {
                        GameScreen2.setLabel(0, null);
                        GameScreen2.setLabel(1, null);
                        // Records the chosen group's id so that state 2 can reselect it after this
                        // round.
                        selectedId = groups[activeIndex].data[1];
                        groups[activeIndex].removeEmpty();
                        startCameraPan(180, 180, 0, 0);
                        hideScreen();

                        GameScreen2.addFlags(8);

                        GameScreen2.setBackColor(0);
                        groups[activeIndex].setMode(1);
                        // The target slides to 128,150 while every other group is thrown 360
                        // pixels out along its direction from the target.
                        groups[activeIndex].startMove(128, 150, 8, 2);
                        Point2 grpPos = groups[activeIndex].getCenter();

                        // push the other groups off screen
                        for (int i = 0; i < groupCount; i++) {
                            if (i != activeIndex) {
                                Point2 pos = groups[i].getCenter();
                                int angle = GameScreen2.angleOf(pos.x - grpPos.x, pos.y - grpPos.y);
                                groups[i].startMove(grpPos.x + (GameScreen2.cosDeg(angle) * 360 >> 8), grpPos.y + (GameScreen2.sinDeg(angle) * 360 >> 8), 8, 1);
                            }
                        }
                    } else if (stateTick == 8) {
                        // At frame 8 the target is placed exactly at 128,150 and the other groups
                        // are hidden until state 9 lays them out for the next round.
                        groups[activeIndex].snapToEnd();
                        groups[activeIndex].setMode(1);
                        groups[activeIndex].setOrigin(128, 150);

                        for (int i = 0; i < groupCount; i++) {
                            if (i != activeIndex) {
                                groups[i].disableAll();
                            }
                        }

                        int terrain;
                        if ((terrain = huntCell.getTerrain()) == 5 || terrain == 6 || terrain == 7) {
                            // One row per five units, at most three: 7 units gives 1 + 6 / 5 = 2
                            // visible row markers.
                            int rowCount = 1 + (hunterCount - 1) / 5;
                            if (rowCount > 3) {
                                rowCount = 3;
                            }

                            int i = 0;

                            while (i < rowCount) {
                                huntSprites[i + 4].setVisible(true);
                                i++;
                            }
                        }

                        state = 4;

                        setTick(0);
                    }

                    break;
                }
                case 4: {
                    if (stateTick == 0) {
                        GameScreen2.setLabel(1, null);

                        // Start of a round: the turn returns to the first unit and the first
                        // target, and any pending counterattack is cleared.
                        turnIndex = 0;
                        targetIndex = 0;
                        counterPending = false;
                        averageStat = 0;
                        int count = 0;

                        int i = 0;
                        while (i < hunterCount) {
                            Creature unit = hunters[i];
                            if (unit.data[41] == 0) {
                                averageStat += unit.getDefense() + unit.getSpeed() + chiefBonus;
                                count++;
                            }
                            ++i;
                        }

                        if (count > 0) {
                            // averageStat is the rounded-down mean of agility + speed + bonus1
                            // over units still in action.
                            averageStat = (averageStat << 8) / count >> 8;
                            // The factor is 256 for huntChiefExperience of 10 or less, and above 99; it rises
                            // with huntChiefExperience to 512 for 71 to 99.
                            int factor = 256;
                            if (huntChiefExperience >= 11 && huntChiefExperience <= 20) {
                                factor = 307;
                            }
                            if (huntChiefExperience >= 21 && huntChiefExperience <= 30) {
                                factor = 332;
                            }
                            if (huntChiefExperience >= 31 && huntChiefExperience <= 40) {
                                factor = 358;
                            }
                            if (huntChiefExperience >= 41 && huntChiefExperience <= 50) {
                                factor = 384;
                            }
                            if (huntChiefExperience >= 51 && huntChiefExperience <= 70) {
                                factor = 460;
                            }
                            if (huntChiefExperience >= 71 && huntChiefExperience <= 99) {
                                factor = 512;
                            }
                            // One round is 16384000 of progress, so each attack takes 16384000 /
                            // ((count * factor) >> 8); 4 units at factor 256 give 4096000, four
                            // attacks, while factor 512 gives eight.
                            progressStep = 16384000 / ((count * factor) >> 8);
                        } else {
                            // With every unit out, the whole roster size sets the step.
                            progressStep = 16384000 / hunterCount;
                        }

                        // Each round may add at most 16384000 (250 after >> 16); the cap of
                        // 65536000 is exactly 1000 << 16, the end of the battle.
                        roundLimit = progress + 16384000;

                        if (roundLimit > 65536000) {
                            roundLimit = 65536000;
                        }

                        int posX = 0;
                        int q = 0;
                        // m counts units still in action; n is the ring number and q the position
                        // within it.
                        int m = hunterCount - fallenCount;
                        int n = 0;
                        int posY = 0;
                        int slot = 0;
                        i = 0;
                        int angle = 0;

                        Point2 centerPos;
                        Point2 startPos;
                        switch (huntCell.getTerrain()) {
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
                                for (i = 0; i < hunterCount; i++) {
                                    Creature unit = hunters[i];
                                    if (unit.data[41] == 0) {
                                        // The first ring holds up to ten units and the second is
                                        // offset by m - 11; the spread is centred on 45.
                                        angle = n == 0 ? (m >= 10 ? 9 : m - 1) : (m - 11);
                                        // Neighbouring units are 12 apart: with m = 4 the first
                                        // ring has angle 3, giving 27, 39, 51 and 63.
                                        int seg = 45 - angle * 6 + q * 12;
                                        int rad = 130 + n * 30;
                                        posX = centerPos.x + (rad * GameScreen2.cosDeg(seg) >> 8);
                                        int r2 = 110 + n * 30;
                                        posY = centerPos.y + (r2 * GameScreen2.sinDeg(seg) >> 8);

                                        unit.setPosition(posX, posY);

                                        // After ten units a new, wider ring begins.
                                        if (++q >= 10) {
                                            q = 0;
                                            ++n;
                                        }
                                    } else {
                                        startPos = getSlotPosition(slot);

                                        unit.setPositionFrom(startPos);

                                        slot++;
                                    }

                                    unit.saveHome();
                                }

                                // Each unit then starts 360 pixels out along the line from the
                                // centre through its home and glides in over 8 frames.
                                for (i = 0; i < hunterCount; i++) {
                                    Creature unit = hunters[i];
                                    startPos = unit.getHome();
                                    if (unit.data[41] == 0) {
                                        angle = GameScreen2.angleOf(startPos.x - centerPos.x, startPos.y - centerPos.y);
                                        posX = centerPos.x + (GameScreen2.cosDeg(angle) * 360 >> 8);
                                        posY = centerPos.y + (GameScreen2.sinDeg(angle) * 360 >> 8);
                                    }

                                    // A fallen unit gets whatever posX and posY the previous unit
                                    // left, then moves back to its slot.
                                    unit.setPosition(posX, posY);
                                    unit.moveTo(startPos.x, startPos.y, 8, 2, false);
                                }

                                break;
                            }
                            case 5:
                            case 6:
                            case 7: {
                                n = 0;

                                for (i = 0; i < hunterCount; i++) {
                                    // Row formation: units fill rowSize[n] evenly spaced points on
                                    // a 30 by 15 ellipse around marker n, starting at -90.
                                    Point markerPos = huntSprites[n + 4].getPosition();
                                    Creature unit = hunters[i];
                                    if (unit.data[41] == 0) {
                                        angle = rowSize[n];
                                        posX = markerPos.x + (GameScreen2.cosDeg(-90 + 360 / angle * q) * 30 >> 8) - 8;
                                        posY = markerPos.y + (GameScreen2.sinDeg(-90 + 360 / angle * q) * 15 >> 8);

                                        unit.setPosition(posX, posY);

                                        if (++q >= rowSize[n]) {
                                            q = 0;
                                            ++n;
                                        }
                                    } else {
                                        Point slotPos = getSlotPosition(slot);
                                        unit.setPositionFrom(slotPos);
                                        slot++;
                                    }

                                    unit.saveHome();
                                }
                            }
                        }

                        // Units already fallen rise from 40 pixels below their slots.
                        for (i = 0; i < fallenCount; i++) {
                            Creature unit = fallenUnits[i];
                            startPos = getSlotPosition(i);
                            unit.setPosition(startPos.x, startPos.y + 40);

                            unit.moveTo(startPos.x, startPos.y, 10, 2, false);
                        }
                    } else if (stateTick == 8) {
                        // At frame 8 the gauge appears and the transition closes; at frame 10 the
                        // attacks begin.
                        huntSprites[2].setVisible(true);
                        huntSprites[3].setVisible(true);
                        GameScreen2.clearFlag(8);
                        showScreen();
                    } else if (stateTick == 10) {
                        state = 5;
                        setTick(0);
                    }

                    break;
                }
                case 5: {
                    CircularMenu grp = groups[activeIndex];

                    // The round ends when every target in the group has fallen, the round's
                    // progress is used up, or every unit is out, but never while a counterattack
                    // is pending.
                    if ((targetIndex >= grp.data[10] || progress >= roundLimit || fallenCount >= hunterCount) && !counterPending) {
                        state = 9;

                        setTick(0);

                        break;
                    }

                    // turnIndex picks the unit in turn and targetIndex the target it faces.
                    Creature unit = hunters[turnIndex];
                    Gauge target = grp.getItem(targetIndex);
                    int targetType = target.getType();
                    if (!counterPending) {
                        // Fallen units get no attack, but the turn still advances below.
                        if (unit.data[41] == 0) {
                            int hitChance = 0;
                            int bonusDamage = 0;
                            int bonusHit = 0;

                            // Hit chance: (skill + agility + 30 + 2 * bonus1) / 3 rounded up, plus
                            // speed; skill 20, agility 10 and bonus1 0 give 20, plus speed.
                            hitChance = ((unit.getEnergy() + unit.getDefense() + 30 + (chiefBonus << 1) << 8) / 3 + 255) >> 8;
                            hitChance += unit.getSpeed();

                            // With roster attrs[41] at 0 the chance is quartered; otherwise the
                            // unit may use a supply and raise suppliesUsed.
                            if (tribe.data[41] == 0) {
                                hitChance /= 4;
                            } else {
                                // Operators bind as ((skill + speed) << 8) / 2 + 255 >> 8, so half
                                // the sum rounded up; skill 20 and speed 10 give 15, which leaves
                                // an 85 percent chance.
                                int chance = 100 - ((unit.getEnergy() + unit.getSpeed() << 8) / 2 + 255 >> 8);
                                if (GameScreen2.nextRandom() % 100 < chance) {
                                    tribe.subtractScore(1);

                                    suppliesUsed++;
                                }
                            }

                            // Only the first held item in itemBonuses counts, even if more are held.
                            for (int j = 0; j < 12; j++) {
                                if (tribe.hasFlag(itemBonuses[j * 3])) {
                                    bonusDamage = itemBonuses[j * 3 + 1];
                                    bonusHit = itemBonuses[j * 3 + 2];
                                    break;
                                }
                            }

                            // Item 15 adds 30 damage against type 0 targets on top of the
                            // itemBonuses bonus.
                            if (targetType == 0 && tribe.hasFlag(15)) {
                                bonusDamage += 30;
                            }

                            // The board's attrs[7] adds 10 to the hit chance (1), halves it (2) or
                            // quarters it (3); other values leave it unchanged.
                            switch (huntCell.data[7]) {
                                case 1:
                                    hitChance += 10;
                                    break;
                                case 2:
                                    hitChance /= 2;
                                    break;
                                case 3:
                                    hitChance /= 4;
                                    break;
                            }

                            int damage = 0;

                            // A miss leaves damage at 0, and the animation still plays.
                            if (GameScreen2.nextRandom() % 100 < hitChance + bonusHit) {
                                int sexBonus = 0;
                                if (unit.data[17] == 1) {
                                    sexBonus = 10;
                                }

                                // Damage is (power + speed + huntChiefBonus + sexBonus) / 8 rounded up; 30
                                // + 10 + 3 + 0 = 43 gives 6, plus the item bonus.
                                damage = ((unit.getPower() + unit.getSpeed() + huntChiefBonus + sexBonus << 8) / 8 + 255) >> 8;
                                damage += bonusDamage;
                            }

                            attacker = unit;
                            attackerHome = unit.getHome();
                            exchangeDamage = damage;
                            defender = target;
                            settlePos = target.getPosition();
                            state = 6;

                            setTick(0);

                            // the target strikes back on the next turn
                            if (unit.getDefense() + unit.getSpeed() + huntChiefBonus < dodgeThreshold[targetType] - GameScreen2.nextRandom() % 21 && GameScreen2.nextRandom() % 100 > unit.getDefense() / 2 && targetType != 7) {
                                counterPending = true;
                            }
                        }
                    } else {
                        // Counter damage is the type's base plus 0 to spread - 1; attrs[18] of 23
                        // or more adds one.
                        int damageBack = counterDamage[targetType << 1] + GameScreen2.nextRandom() % counterDamage[(targetType << 1) + 1];
                        if (unit.data[18] >= 23) {
                            damageBack++;
                        }

                        attacker = target;
                        attackerHome = target.getPosition();
                        exchangeDamage = damageBack;
                        defender = unit;
                        settlePos = unit.getHome();
                        state = 7;

                        setTick(0);

                        // Clearing the flag lets the turn advance below, so the unit's turn ends
                        // after the counterattack.
                        counterPending = false;
                    }

                    // With a counterattack pending, the turn stays on this unit so that the next
                    // pass targets it.
                    if (!counterPending && ++turnIndex >= hunterCount) {
                        turnIndex = 0;
                    }

                    break;
                }
                case 6: {
                    Creature unit = (Creature) attacker;
                    Gauge target = (Gauge) defender;
                    int targetType = target.getType();

                    // Frame 0: the unit runs to the target's rim, and the knockback point is set
                    // on the far side of the target.
                    if (stateTick == 0) {
                        Point2 targetSize = target.getCenterOffset();
                        Point2 targetPos = target.getPosition();
                        Point2 unitPos = unit.getAbsolutePos();
                        int radius = target.getRadius();
                        int angle = GameScreen2.angleOf(unitPos.x - targetPos.x, unitPos.y - targetPos.y);

                        unit.moveTo(targetPos.x + (GameScreen2.cosDeg(angle) * radius >> 8), targetPos.y + (GameScreen2.sinDeg(angle) * radius >> 8), 5, 1, false);

                        knockbackPos.x = targetPos.x - targetSize.x + (GameScreen2.cosDeg(angle + 180) * radius >> 8);

                        knockbackPos.y = targetPos.y - targetSize.y + (GameScreen2.sinDeg(angle + 180) * radius >> 8);
                    } else if (stateTick == 5) {
                        Point2 targetPos = target.getPosition();
                        int radius = target.getRadius();

                        // Frame 5: a damage figure appears above the target, which recoils and
                        // loses exchangeDamage health, with an extra effect if that empties it.
                        spawnEffectSimple(2, exchangeDamage, targetPos.x, targetPos.y - radius, 0);

                        target.setDisplayMode(0);
                        target.selectFrame(1);
                        target.glideTo(knockbackPos.x, knockbackPos.y, 5, 2);
                        target.addValue(-exchangeDamage);
                        if (target.data[14] <= 0) {
                            spawnEffectSimple(3, target.getEffectVariant(), targetPos.x, targetPos.y, target.getDepth() - 10);
                        }
                    } else if (stateTick == 10) {
                        // Frame 10: the target slides home and the unit returns to its own home.
                        target.selectFrame(0);
                        target.glideTo(settlePos.x, settlePos.y, 5, 1);
                        unit.moveTo(attackerHome.x, attackerHome.y, 3, 2, false);
                    } else if (stateTick == 15) {
                        target.setDisplayMode(1);

                        // Frame 15: a destroyed target is removed and counted in roster attrs[42
                        // + type].
                        if (target.data[14] <= 0) {
                            target.hide();

                            int tally = tribe.data[targetType + 42] + 1;
                            // The tally is clamped to 0 to 4000; a wrap to a negative value also
                            // becomes 4000, and 4001 becomes 4000.
                            if (tally < 0) {
                                tally = 4000;
                            }

                            if (tally > 4000) {
                                tally = 4000;
                            }

                            tribe.data[targetType + 42] = tally;
                            killsByType[targetType]++;

                            Point2 targetPos = target.getPosition();

                            spawnEffect(1, target.getEffectVariant(), targetPos, target.getDepth());

                            // The target's value floats up 16 pixels above it and is added to
                            // lootValue.
                            spawnEffectRaw(15, target.getReward(), targetPos.x, targetPos.y - 16, 17153, 4);

                            lootValue += target.getReward();

                            // Only the first success counts: the chance in percent is agility +
                            // huntChiefBonus.
                            if (upgradeType == -1 && GameScreen2.nextRandom() % 100 < unit.getDefense() + huntChiefBonus) {
                                upgradeType = targetType;

                                switch (targetType) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        // Types 0 to 4 give a skill upgrade 80 percent of the time
                                        // and an art upgrade otherwise; types 5 to 7 always give
                                        // skill.
                                        upgradeKind = GameScreen2.nextRandom() % 100 < 80 ? 0 : 1;
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                        upgradeKind = 0;
                                }
                            }

                            // A kill cancels a pending counterattack; state 5 skipped the turn
                            // advance for this case, so it happens here.
                            if (counterPending && ++turnIndex >= hunterCount) {
                                turnIndex = 0;
                            }

                            counterPending = false;
                            targetIndex++;
                        }

                        // Progress grows on every attack, hit or miss, so rounds end even against
                        // a tough target.
                        progress += progressStep;
                        state = 5;

                        setTick(0);
                    }

                    break;
                }
                case 7: {
                    Gauge target = (Gauge) attacker;
                    Creature unit = (Creature) defender;

                    // Frame 0: the target lunges to the unit's rim.
                    if (stateTick == 0) {
                        Point2 unitPos = unit.getAbsolutePos();
                        Point2 targetPos = target.getPosition();
                        Point2 targetSize = target.getCenterOffset();
                        int radius = target.getRadius();
                        int angle = GameScreen2.angleOf(targetPos.x - unitPos.x, targetPos.y - unitPos.y);
                        target.selectFrame(2);
                        target.glideTo(unitPos.x + (GameScreen2.cosDeg(angle) * radius >> 8) - targetSize.x, unitPos.y + (GameScreen2.sinDeg(angle) * radius >> 8) - targetSize.y, 5, 1);
                        target.setDisplayMode(0);

                        // On a miss the unit is nudged by the target's radius and returns home;
                        // on a hit it is hurled 130 pixels and stays there.
                        if (exchangeDamage == 0) {
                            knockbackPos.x = unitPos.x + (GameScreen2.cosDeg(angle + 180) * radius >> 8);
                            knockbackPos.y = unitPos.y + (GameScreen2.sinDeg(angle + 180) * radius >> 8);
                        } else {
                            knockbackPos.x = unitPos.x + (GameScreen2.cosDeg(angle + 180) * 130 >> 8);
                            knockbackPos.y = unitPos.y + (GameScreen2.sinDeg(angle + 180) * 130 >> 8);
                            settlePos.x = knockbackPos.x;
                            settlePos.y = knockbackPos.y;
                        }
                    } else if (stateTick == 5) {
                        // Frame 5: the overlay is set to a colour in mode 2 as the unit is knocked
                        // back.
                        GameState.transition.setTransform(0);
                        GameState.transition.setColor(16711680);
                        GameState.transition.begin(2);
                        unit.moveTo(knockbackPos.x, knockbackPos.y, 5, 2, false);
                    } else if (stateTick == 10) {
                        unit.setPhase(1);
                        unit.moveTo(settlePos.x, settlePos.y, 5, 1, false);
                        target.glideTo(attackerHome.x, attackerHome.y, 3, 2);
                    } else if (stateTick == 15) {
                        target.selectFrame(0);
                        target.setDisplayMode(1);

                        // Any counter damage takes the unit out: it joins the fallen list, rises
                        // from 40 below its slot, and every fallen unit eases into its slot.
                        if (exchangeDamage > 0) {
                            unit.addDodge(exchangeDamage);

                            fallenUnits[fallenCount++] = unit;

                            Point p = getSlotPosition(fallenCount - 1);

                            unit.setPosition(p.x, p.y + 40);

                            for (int i = 0; i < fallenCount; i++) {
                                p = getSlotPosition(i);
                                fallenUnits[i].moveTo(p.x, p.y, 10, 2, false);
                            }
                        }

                        state = 5;

                        setTick(0);
                    }

                    break;
                }
                case 9: {
                    // At frame 15, emptied groups are removed, and the battle ends on full
                    // progress, no groups left or every unit fallen.
                    if (stateTick == 15) {
                        hideGauge();
                        removeEmptyGroups();

                        if (progress >> 16 >= 1000 || groupCount == 0 || fallenCount == hunterCount) {
                            state = 10;
                            setTick(0);
                        }

                        break;
                    }

                    // Only frame 26 goes on; every other frame idles.
                    if (stateTick != 26) {
                        break;
                    }

                    finishEffectsByType(1);
                    finishEffectsByType(2);
                    finishEffectsByType(15);

                    // a nearby group may be wiped out along with the attacked one
                    if (groupCount > 2) {
                        // Checks the active group (10 percent), then the one before and the one
                        // after, wrapping; at most three checks, and the first wipe-out stops the
                        // loop.
                        int checks;

                        if (groupCount > 3) {
                            checks = 3;
                        } else {
                            checks = groupCount;
                        }

                        boolean wipedOut = false;
                        for (int i = 0; i < checks; i++) {
                            int groupIndex = 0;

                            switch (i) {
                                case 0:
                                    groupIndex = activeIndex;

                                    break;
                                case 1:
                                    groupIndex = activeIndex - 1;

                                    break;
                                case 2:
                                    groupIndex = activeIndex + 1;

                                    break;
                            }

                            if (groupIndex < 0) {
                                groupIndex = groupCount - 1;
                            }

                            if (groupIndex >= groupCount) {
                                groupIndex = 0;
                            }

                            // The scan only confirms that groupIndex is a valid group index before looking
                            // at that group.
                            for (int j = 0; j < groupCount; j++) {
                                if (j != groupIndex) {
                                    continue;
                                }

                                CircularMenu grp;
                                if ((grp = groups[groupIndex]) != null) {
                                    int memberCount;
                                    // A group with no members left in attrs[10] is skipped.
                                    if ((memberCount = grp.data[10]) > 0) {
                                        int wipeChance = 0;
                                        if (i == 0) {
                                            wipeChance = 10;
                                        }

                                        if (i > 0) {
                                            wipeChance = wipeOutChance[grp.getItem(0).getType()];
                                        }

                                        // On a wipe-out every member's health goes to 0, so state
                                        // 11 treats them as destroyed; the group is hidden and
                                        // removeEmptyGroups below removes it.
                                        if (GameScreen2.nextRandom() % 100 < wipeChance) {
                                            for (int m = 0; m < memberCount; m++) {
                                                grp.getItem(m).setValue(0);
                                            }

                                            grp.disableAll();
                                            wipedOut = true;
                                        }
                                    }
                                }

                                break;
                            }

                            if (wipedOut) {
                                break;
                            }
                        }
                    }

                    // Groups wiped out here are removed before the next round begins.
                    removeEmptyGroups();

                    if (groupCount == 0) {
                        state = 10;
                        setTick(0);
                        break;
                    }

                    GameState.transition.setColor(0);

                    GameState.transition.begin(1);

                    // Unit states are reset and the scene laid out again, then target selection
                    // reopens for the next round.
                    for (int i = 0; i < hunterCount; i++) {
                        hunters[i].restorePhase();
                    }

                    layoutGroups();
                    state = 2;
                    setTick(0);

                    break;
                }
                case 10: {
                    // The results wait three frames, then build the message once at frame 3.
                    if (stateTick < 3) {
                        break;
                    }

                    if (stateTick == 3) {
                        if (retreated) {
                            appendTextById(345);
                        }

                        // Loot is reported if any was taken; otherwise, unless retreating, one of
                        // two messages chosen by whether any target spawned.
                        if (lootValue > 0) {
                            appendTextById(346);

                            appendText(TextUtil.formatNumber(lootValue, 5, false, true));
                            appendTextById(347);
                        } else if (!retreated) {
                            if (targetCount == 0) {
                                appendTextById(348);
                            } else {
                                appendTextById(349);
                            }
                        }

                        if (suppliesUsed > 0) {
                            appendTextById(351);
                            appendText(TextUtil.formatNumber(suppliesUsed, 5, false, true));
                            appendTextById(350);
                        }

                        // The upgrade raises roster skill level attrs[50 + type] or art level
                        // attrs[58 + type] by one; its name is text 181 + kind * 8 + type.
                        if (upgradeType != -1) {
                            switch (upgradeKind) {
                                case 0:
                                    tribe.setFlag(upgradeType, tribe.data[50 + upgradeType] + 1);
                                    break;
                                case 1:
                                    tribe.setOption(upgradeType, tribe.data[58 + upgradeType] + 1);
                                    break;
                            }

                            appendTextById(352);

                            appendText(GameScreen2.getText(181 + (upgradeKind << 3) + upgradeType));
                        }

                        flushText();
                        GameScreen2.setLabel(0, null);

                        // Score is paid per destroyed target: its type's kill count times
                        // scorePerKill.
                        int killTotal = 0;
                        for (int i = 0; i < 8; i++) {
                            killTotal += killsByType[i];
                        }

                        if (killTotal > 0) {
                            for (int i = 0; i < 8; i++) {
                                if (killsByType[i] > 0) {
                                    GameState.setCanvasMode(killsByType[i] * scorePerKill[i]);
                                }
                            }
                        }
                    } else if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                        // Confirm clears each page of text; once the box closes, settlement
                        // follows.
                        clearText();
                    } else if (GameState.messageBox.isClosed()) {
                        state = 11;
                        setTick(0);
                    }

                    break;
                }
                case 11: {
                    // Settlement runs in a single call and ends the battle.
                    GameScreen2.stopSound();

                    for (int i = 0; i < hunterCount; i++) {
                        Creature hunter = hunters[i];
                        // attrs[45] counts the battles each unit has fought; every unit earns 2
                        // experience.
                        hunter.data[45]++;
                        hunter.addWeight(2);

                        // Recovery is 1, or 2 with item 20; item 24 gives 3 and wins over item 20
                        // because it is checked later.
                        int heal = 1;
                        if (tribe.hasFlag(20)) {
                            heal = 2;
                        }

                        if (tribe.hasFlag(24)) {
                            heal = 3;
                        }

                        hunter.addDodge(-heal);
                        // Every 4th battle raises strength and every 8th raises rank; going from 7
                        // to 8 battles does both.
                        if (hunter.data[45] % 4 == 0) {
                            hunter.boostPower(1);
                        }

                        if (hunter.data[45] % 8 == 0) {
                            hunter.boostDefense(1);
                        }
                    }

                    tribe.addScore(lootValue);

                    finishEffectsByType(1);
                    finishEffectsByType(2);
                    finishEffectsByType(15);

                    for (int i = 0; i < groupCount; i++) {
                        if (groups[i] != null) {
                            groups[i].remove();
                        }
                    }

                    // destroyed targets are removed from the board
                    for (int i = 0; i < targetCount; i++) {
                        // Only targets whose attrs[14] is exactly 0 lower the board's count for
                        // their type by one.
                        if (targets[i] != null) {
                            if (targets[i].data[14] == 0) {
                                int type;
                                type = targets[i].getType();
                                int remaining = huntCell.getStat(type) - 1;
                                huntCell.setStat(type, remaining);
                            }

                            targets[i].remove();
                        }
                    }

                    // Units return to the roster after settlement.
                    for (int i = 0; i < hunterCount; i++) {
                        tribe.restoreMember(hunters[i]);
                    }

                    GameState.transition.setColor(0);

                    GameState.transition.begin(1);
                    // Clearing the flag triggers teardown at the end of this call.
                    huntRunning = false;

                    break;
                }
            }

            // Camera ease: each frame moves from camStart toward camTarget by ease(...) / 256;
            // with start 160, target 320 and delta 128, (40960 + 20480) >> 8 = 240.
            if (!camDone) {
                camStep = camStep + 1;

                if (camStep < camSteps) {
                    int delta = GameScreen2.easeValue(camSteps, camStep, camEase);

                    setCamera(((camStart.x << 8) + (camTarget.x - camStart.x) * delta) >> 8, ((camStart.y << 8) + delta * (camTarget.y - camStart.y)) >> 8);
                } else {
                    // The last step snaps exactly to the target, so rounding cannot leave the
                    // camera off by a pixel.
                    setCamera(camTarget.x, camTarget.y);

                    camDone = true;
                }
            }

            int markerOffset;

            // 13107 / 65536 is about one fifth, so the marker sits (progress >> 16) / 5 pixels along;
            // 500 gives 99, and it stops at 200.
            markerOffset = 13107 * (progress >> 16) >> 16;

            if (markerOffset > 200) {
                markerOffset = 200;
            }

            huntSprites[3].setPosition(60 + markerOffset, 204);
            huntSprites[2].setPosition(60, 204);

            // Teardown: the view is reset, the same layout set chosen at setup is unloaded, the
            // buffers are dropped and scene 7 takes over.
            if (!huntRunning) {
                setCamera(0, 0);

                if (sprites != null) {
                    GameScreen2.releaseSprites(huntSprites);
                    huntSprites = null;
                }

                switch (huntCell.getTerrain()) {
                    case 5:
                    case 6:
                    case 7:
                        GameScreen2.releaseLevel(huntRowImages, null, null, null);
                        break;
                    default:
                        GameScreen2.releaseLevel(huntImages, null, null, null);
                        break;
                }
                hideScreen();
                knockbackPos = null;
                attackerHome = null;
                settlePos = null;
                restPos = null;
                camStart = null;
                camTarget = null;
                cursorTarget = null;
                killsByType = null;
                groups = null;
                targets = null;
                fallenUnits = null;
                hunters = null;

                changeState(7);
            }
        }
    }
/**
 * Runs three timed scene events (gathering, training and pairing), plus helpers that lay out unit
 * groups, compact the group array, clamp and pan the camera, and place a row of slots. Each event
 * method is called repeatedly. On the first call, while `initialized` is false, it collects
 * eligible actors from `roster`, detaches them and sets `initialized`. Later calls step a switch
 * on the shared `state`, and each phase compares `stateTick` against fixed values after every
 * `setTick(0)`. The last phase reattaches the actors and clears `initialized`. Every path,
 * including the case where no actor qualifies, ends in `changeState(7)`.
 */
    private static int mode;
    private static int trainingGain;
    private static Creature[] eventMembers;
    private static Creature firstPartner;
    private static Creature secondPartner;
    private static Sprite[] extraSprites;
    private static Spawn[] spawns;
    private static int pairIndex;
    private static int foodItems;
    private static int foodGathered;
    private static Point cameraPos = new Point(160, 120);

    // Resets every group and arranges the groups on screen; the first one stays in the centre.
    private static void layoutGroups() {
        for (int i = 0; i < groupCount; i++) {
            groups[i].snapToEnd();
            CircularMenu group = groups[i];
            // `group.data[10]` is used as the member count of the group.
            for (int q = 0; q < group.data[10]; q++) {
                group.getItem(q).setDepth(24576);
            }
            groups[i].enableAll();
        }
        if (groupCount == 1) {
            groups[0].setOrigin(180, 200);
        } else if (groupCount == 2) {
            groups[0].setOrigin(80, 200);
            groups[1].setOrigin(280, 200);
        } else if (groupCount == 3) {
            groups[0].setOrigin(180, 160);
            groups[1].setOrigin(290, 240);
            groups[2].setOrigin(70, 240);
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
                groups[i].setOrigin(180 + (GameScreen2.cosDeg(angle) * radiusX >> 8),
                        200 + (GameScreen2.sinDeg(angle) * radiusY >> 8));
            }
            groups[0].setOrigin(180, 200);
        }
    }

    // Destroys empty groups and compacts the remaining ones to the front of the array.
    private static void removeEmptyGroups() {
        int removed = 0;
        // Empty groups are destroyed and their slots set to null in a first pass, and `removed` counts
        // them so the compaction below runs only when something was removed.
        for (int i = 0; i < groupCount; i++) {
            if (groups[i].sumHealth() == 0) {
                groups[i].remove();
                groups[i] = null;
                removed++;
            }
        }
        if (removed > 0) {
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
            groupCount -= removed;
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
        GameScreen2.setCameraPos(160 - x, 120 - y);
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
        if (camDone) {
            setCamera(camTarget.x, camTarget.y);
        }
        camStart.x = cameraPos.x;
        camStart.y = cameraPos.y;
        camTarget.x = x;
        camTarget.y = y;
        camSteps = duration;
        camEase = panType;
        // The tick restarts and `camDone` is cleared; the code that advances the pan reads
        // `camSteps` and `camEase`.
        camStep = 0;
        camDone = false;
    }

    private static void hideBrackets() {
        huntSprites[0].setVisible(false);
        huntSprites[1].setVisible(false);
    }

    private static void hideGauge() {
        huntSprites[2].setVisible(false);
        huntSprites[3].setVisible(false);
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
        if (GameState.dirty) {
            changeState(7);
            return;
        }
        if (!initialized) {
            eventMembers = new Creature[16];
            spawns = new Spawn[20];
            foodItems = 0;
            foodGathered = 0;
            chiefBonus = 0;
            int gatherers = tribe.countByPhase(1);
            if (gatherers > 0) {
                unitCount = 0;
                for (int i = 0; i < gatherers; i++) {
                    Creature actor = tribe.findByPhase(1, i);
                    // Only available actors whose `data[41]` is 0 take part.
                    if (actor.isAlive() && actor.data[41] == 0) {
                        eventMembers[unitCount++] = actor;
                        if (actor.data[23] == 1) {
                            // Rounds `data[36] / 32` up: with 40, `(40 << 8) / 32 = 320`, then
                            // `320 + 255 = 575` and `575 >> 8` gives 2. A later qualifying actor
                            // overwrites the bonus rather than adding to it.
                            chiefBonus = (actor.data[36] << 8) / 32 + 255 >> 8;
                        }
                    }
                }
                if (unitCount > 0) {
                    tribe.hideUnits();
                    for (int i = 0; i < unitCount; i++) tribe.removeUnit(eventMembers[i]);
                    int cellFood = tribe.getCell().data[18];
                    int perMember = tribe.hasFlag(4) ? 3 : 2;
                    // Two points per unit, or three with upgrade 4, plus the bonus. For example, 3
                    // units, no upgrade and a bonus of 2 give 8, which is then capped at the
                    // cell's `data[18]`.
                    foodGathered = unitCount * perMember + chiefBonus;
                    if (foodGathered > cellFood) foodGathered = cellFood;
                    foodItems = foodGathered;
                    // The award count is capped at 20 because `spawns` holds 20 entries.
                    if (foodItems > 20) foodItems = 20;
                    int terrain = tribe.getCell().getTerrain();
                    // `terrainVariant` is 1 only for terrain types 5 and 6. It picks spawn variants 4..7
                    // instead of 0..3 and the result text `289 + terrainVariant`.
                    terrainVariant = terrain != 6 && terrain != 5 ? 0 : 1;
                    for (int i = 0; i < foodItems; i++) {
                        spawns[i] = (Spawn) GameScreen2.addScreen(
                                new Spawn((terrainVariant << 2) + GameScreen2.nextRandom() % 4), this);
                    }
                    applyLevelLayout(tribe.getCell(), 0);
                    showScreen();
                    hideSprites();
                    state = 0;
                    initialized = true;
                    setTick(0);
                }
            }
            // With no eligible actor, the arrays are dropped and the event ends without any phase
            // running.
            if (!initialized) {
                eventMembers = null;
                spawns = null;
                changeState(7);
            }
            // The setup call always returns here, so the first phase runs on the next call.
            return;
        }
        switch (state) {
        case 0: {
            for (int i = 0; i < unitCount; i++) {
                Creature actor = eventMembers[i];
                int angle = GameScreen2.nextRandom() % 360;
                actor.setOffset(0, 0);
                actor.restorePhase();
                // Actors start on an ellipse with radii 320 and 240 around (160,120) at a random
                // angle.
                actor.setPosition(160 + (GameScreen2.cosDeg(angle) * 320 >> 8),
                        120 + (GameScreen2.sinDeg(angle) * 240 >> 8));
                actor.show();
            }
            GameState.transition.begin(0);
            state = 1;
            setTick(0);
        }
            break;
        case 1: {
            if (stateTick == 0) {
                // On the first tick, spawns are scattered up to 80 pixels around (160,140).
                for (int i = 0; i < foodItems; i++) {
                    Spawn spawn = spawns[i];
                    int angle = GameScreen2.nextRandom() % 360;
                    int dist = GameScreen2.nextRandom() % 80;
                    spawn.setPosition(160 + (GameScreen2.cosDeg(angle) * dist >> 8),
                            140 + (GameScreen2.sinDeg(angle) * dist >> 8));
                    spawn.show();
                }
            } else if (stateTick >= 10 || foodGathered == 0) {
                state = 2;
                setTick(0);
            }
        }
            break;
        case 2: {
            if (stateTick == 0) {
                for (int i = 0; i < unitCount; i++) {
                    Creature actor = eventMembers[i];
                    // The first `foodItems` actors walk to a spot 4 pixels above their own
                    // spawn, and the rest wander to a random point in 20..219.
                    if (i < foodItems) {
                        Point p = spawns[i].getPosition();
                        actor.moveQuietly(p.x, p.y - 4,
                                8 + GameScreen2.nextRandom() % 4, 2);
                    } else {
                        actor.moveQuietly(20 + GameScreen2.nextRandom() % 200, 20 + GameScreen2.nextRandom() % 200,
                                8 + GameScreen2.nextRandom() % 4, 2);
                    }
                    actor.show();
                }
            } else if (stateTick == 8) {
                state = 3;
                setTick(0);
            }
        }
            break;
        case 3: {
            if (stateTick == 0) {
                // The message shows the gathered amount when positive and a different text
                // otherwise; both end with the `terrainVariant`-specific line.
                if (foodGathered > 0) {
                    appendText(GameScreen2.getText(287));
                    appendText(TextUtil.formatNumber(foodGathered, 5, false, true));
                    appendText(GameScreen2.getText(289 + terrainVariant));
                } else {
                    appendText(GameScreen2.getText(288));
                    appendText(GameScreen2.getText(289 + terrainVariant));
                }
                flushText();
            }
            // The dialog advances only while it is waiting and the key is pressed, and closing it
            // moves the event to its final phase.
            if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                clearText();
            }
            if (GameState.messageBox.isClosed()) {
                state = 4;
                setTick(0);
            }
        }
            break;
        case 4: {
            for (int i = 0; i < unitCount; i++) {
                Creature actor = eventMembers[i];
                // `data[43]` counts how many gatherings each actor has joined.
                actor.data[43]++;
                actor.addEnergy(1);
            }
            // Actors are reattached and spawns destroyed before the totals change, so nothing
            // detached outlives the event.
            for (int i = 0; i < unitCount; i++) tribe.addUnit(eventMembers[i]);
            for (int i = 0; i < foodItems; i++) spawns[i].finish(0);
            tribe.addCoins(foodGathered);
            // The running total in `data[70]` is kept within 0..32000.
            tribe.data[70] = tribe.data[70] + foodGathered;
            tribe.data[70] = tribe.data[70] < 0 ? 0 : tribe.data[70];
            tribe.data[70] = tribe.data[70] > 32000 ? 32000 : tribe.data[70];
            // `foodGathered` never exceeds the cell's `data[18]` here, because of the cap at setup,
            // and the cell's food is set to that value minus it.
            tribe.getCell().setHp(tribe.getCell().data[18] - foodGathered);
            GameState.transition.setColor(0);
            GameState.transition.begin(1);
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
            eventMembers = null;
            hideScreen();
            changeState(7);
        }
    }

    private void runTrainingEvent() {
        if (GameState.dirty) {
            changeState(7);
            return;
        }
        if (!initialized) {
            eventMembers = new Creature[16];
            chiefBonus = 0;
            int trainees = tribe.countByPhase(2);
            if (trainees > 0) {
                unitCount = 0;
                for (int i = 0; i < trainees; i++) {
                    Creature actor = tribe.findByPhase(2, i);
                    if (actor.isAlive() && actor.data[41] == 0) {
                        eventMembers[unitCount++] = actor;
                        if (actor.data[23] == 1) {
                            // Same round-up as the gathering bonus, but dividing by 8: a
                            // `data[36]` of 20 gives `(5120 / 8 + 255) >> 8`, which is 3.
                            chiefBonus = (actor.data[36] << 8) / 8 + 255 >> 8;
                        }
                    }
                }
                if (unitCount > 0) {
                    tribe.hideUnits();
                    for (int i = 0; i < unitCount; i++) tribe.removeUnit(eventMembers[i]);
                    applyLevelLayout(tribe.getCell(), 0);
                    showScreen();
                    hideSprites();
                    initialized = true;
                    state = 0;
                    setTick(0);
                }
            }
            if (!initialized) {
                eventMembers = null;
                changeState(7);
            }
            return;
        }
        switch (state) {
        case 0: {
            trainingGain = 0;
            for (int i = 0; i < unitCount; i++) {
                Creature actor = eventMembers[i];
                int power = actor.getPower();
                int level = actor.getLoad();
                // The divisor rises with the actor's level band, so a higher level earns fewer
                // points per unit of power.
                int divisor = 0;
                if (level == 0) divisor = 99;
                else if (level == 1) divisor = 99;
                else if (level == 2) divisor = 200;
                else if (level == 3) divisor = 300;
                else if (level == 4) divisor = 400;
                else if (level == 5) divisor = 500;
                else if (level == 6) divisor = 600;
                else if (level == 7) divisor = 700;
                else if (level == 8) divisor = 800;
                else if (level == 9) divisor = 900;
                else if (level >= 10 && level <= 19) divisor = 1000;
                else if (level >= 20 && level <= 29) divisor = 1100;
                else if (level >= 30 && level <= 39) divisor = 1200;
                else if (level >= 40 && level <= 49) divisor = 1250;
                else if (level >= 50 && level <= 69) divisor = 1300;
                else if (level >= 70 && level <= 89) divisor = 1350;
                else if (level >= 90 && level <= 99) divisor = 1380;
                // Adds `level * (power + chiefBonus) / divisor`, rounded up. With level 5, power 10 and bonus
                // 0, this is `12800 / 500 = 25`, then `(25 + 255) >> 8` gives 1.
                trainingGain += (level * (power + chiefBonus) << 8) / divisor + 255 >> 8;
            }
            // Without the facility, the total loses one point per unit and is floored at 0.
            if (!tribe.hasMildClimate()) {
                trainingGain -= unitCount;
                if (trainingGain < 0) trainingGain = 0;
            }
            if (unitCount > 0) {
                for (int i = 0; i < unitCount; i++) {
                    // Positions below are offsets from the anchor (160,120).
                    eventMembers[i].setOffset(160, 120);
                    eventMembers[i].restorePhase();
                    eventMembers[i].show();
                }
                if (unitCount == 1) {
                    eventMembers[0].setPosition(0, 0);
                } else if (unitCount == 2) {
                    eventMembers[0].setPosition(-24, 0);
                    eventMembers[1].setPosition(24, 0);
                } else if (unitCount == 3) {
                    eventMembers[0].setPosition(0, 0);
                    eventMembers[1].setPosition(40, 0);
                    eventMembers[2].setPosition(-40, 0);
                } else {
                    // With 4 or more units, they form an ellipse. With 4 units the radii are 44
                    // and 20, and the angles are -90, 0, 90 and 180, since `92160 / 4 * i >> 8` is
                    // `90 * i`.
                    int radiusX = 36 + (544 * unitCount >> 8);
                    int radiusY = 12 + (544 * unitCount >> 8);
                    for (int i = 0; i < unitCount; i++) {
                        int angle = -90 + (92160 / unitCount * i >> 8);
                        eventMembers[i].setPosition(GameScreen2.cosDeg(angle) * radiusX >> 8,
                                GameScreen2.sinDeg(angle) * radiusY >> 8);
                    }
                }
            }
            GameState.transition.begin(0);
            state = 1;
            setTick(0);
        }
            break;
        case 1: {
            if (stateTick < 15) {
                // An effect spawns 8 pixels above each actor at ticks 0, 7 and 14, one depth level
                // behind the actor; at tick 15 the event moves on.
                if (stateTick % 7 == 0) {
                    for (int i = 0; i < unitCount; i++) {
                        Point2 pos = eventMembers[i].getPosition();
                        pos.y -= 8;
                        spawnEffect(4, 0, pos,
                                eventMembers[i].getDrawDepth() - 1);
                    }
                }
            } else if (stateTick == 15) {
                state = 2;
                setTick(0);
            }
        }
            break;
        case 2: {
            if (stateTick == 0) {
                // The result text includes the earned amount when positive, or shows a single
                // alternative message when nothing was earned.
                if (trainingGain > 0) {
                    appendTextById(367);
                    appendText(TextUtil.formatNumber(trainingGain, 5, false, true));
                    appendTextById(350);
                } else {
                    appendTextById(368);
                }
                flushText();
            }
            if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                clearText();
            }
            if (GameState.messageBox.isClosed()) {
                state = 3;
                setTick(0);
            }
        }
            break;
        case 3: {
            for (int i = 0; i < unitCount; i++) {
                Creature actor = eventMembers[i];
                // `data[46]` counts completed trainings. Every second one grants a trait and every
                // eighth a skill.
                actor.data[46]++;
                // The level rises by 1, or by 2 with upgrade 11, and growth always rises by 2.
                int gain = tribe.hasFlag(11) ? 2 : 1;
                actor.setLoad(actor.getLoad() + gain);
                actor.setCharge(actor.getCharge() + 2);
                if (actor.data[46] % 8 == 0) {
                    actor.boostPower(1);
                }
                if (actor.data[46] % 2 == 0) {
                    actor.addWeight(1);
                }
            }
            tribe.addScore(trainingGain);
            // The running training total in `data[71]` is clamped to 0..32000, like `data[70]` for
            // gathering.
            tribe.data[71] = tribe.data[71] + trainingGain;
            tribe.data[71] = tribe.data[71] < 0 ? 0 : tribe.data[71];
            tribe.data[71] = tribe.data[71] > 32000 ? 32000 : tribe.data[71];
            for (int i = 0; i < unitCount; i++) tribe.addUnit(eventMembers[i]);
            GameState.transition.setColor(0);
            GameState.transition.begin(1);
            initialized = false;
        }
            break;
        default:
            break;
        }
        if (!initialized) {
            hideScreen();
            eventMembers = null;
            changeState(7);
        }
    }

    private void runPairingEvent() {
        if (GameState.dirty) {
            changeState(7);
            return;
        }
        if (!initialized) {
            eventMembers = new Creature[16];
            pairIndex = 0;
            // Pairing needs the facility and a positive `roster.data[9]`; otherwise `initialized`
            // stays false and control reaches `changeState(7)` at the end.
            if (tribe.hasMildClimate() && tribe.data[9] > 0) {
                unitCount = 0;
                int females = tribe.countBySex(1);
                for (int i = 0; i < females; i++) {
                    Creature female = tribe.findBySex(1, i);
                    // A resident qualifies only if it is adult, healthy, available, not yet paired
                    // and has a partner; the partner must then be adult, healthy and available
                    // too.
                    if (!female.canBreed() || !female.isIdle() || !female.isAlive() || female.isPregnant()
                            || female.getPartner() == null) continue;
                    Creature partner = female.getPartner();
                    if (!partner.canBreed() || !partner.isIdle() || !partner.isAlive()) continue;
                    int age = female.data[18];
                    // `ageBand` groups `data[18]` into ten bands, from 0 for values up to 5 to 9 for 29
                    // and above.
                    int ageBand = 0;
                    if (age <= 5) ageBand = 0;
                    else if (age == 6) ageBand = 1;
                    else if (age >= 7 && age <= 10) ageBand = 2;
                    else if (age >= 11 && age <= 15) ageBand = 3;
                    else if (age >= 16 && age <= 18) ageBand = 4;
                    else if (age >= 19 && age <= 21) ageBand = 5;
                    else if (age >= 22 && age <= 24) ageBand = 6;
                    else if (age >= 25 && age <= 27) ageBand = 7;
                    else if (age == 28) ageBand = 8;
                    else if (age >= 29) ageBand = 9;
                    int jobMatch = 0;
                    // `jobMatch` is 0 when both have `data[24]` equal to 3, 1 when the values match
                    // otherwise, and 2 when they differ.
                    if (female.data[24] == 3
                            && partner.data[24] == 3) jobMatch = 0;
                    else if (female.data[24] == partner.data[24]) jobMatch = 1;
                    else jobMatch = 2;
                    // The table index runs 0..29. For example, `data[18]` of 12 with differing
                    // `data[24]` gives `jobMatch` 2 and `ageBand` 3, so index 23.
                    int chanceIndex = jobMatch * 10 + ageBand;
                    if (GameScreen2.nextRandom() % 100 < pairingChances[chanceIndex]) {
                        // Each pair is stored as two consecutive entries, so `unitCount` stays
                        // even and the display phase takes two at a time through `pairIndex`.
                        eventMembers[unitCount++] = female;
                        eventMembers[unitCount++] = partner;
                        female.breed();
                    }
                }
                if (unitCount > 0) {
                    tribe.hideUnits();
                    for (int i = 0; i < unitCount; i++) tribe.removeUnit(eventMembers[i]);
                    showScreen();
                    hideSprites();
                    initialized = true;
                    // Pairing has no state 0; its display starts directly at state 1.
                    state = 1;
                    setTick(0);
                }
            }
            // A successful setup returns at once. A failed one drops the array and falls through
            // to `changeState(7)`.
            if (initialized) {
                return;
            }
            eventMembers = null;
        } else {
            switch (state) {
            case 1: {
                if (stateTick >= 2) {
                    // At tick 2 the next pair is shown facing each other at x 174 and 126, with an
                    // effect between them. The phase ends at tick 10 or earlier on a key press.
                    if (stateTick == 2) {
                        firstPartner = eventMembers[pairIndex++];
                        secondPartner = eventMembers[pairIndex++];
                        firstPartner.setPosition(174, 144);
                        firstPartner.snapToTarget();
                        firstPartner.setPhase(3);
                        firstPartner.show();
                        secondPartner.setPosition(126, 144);
                        secondPartner.snapToTarget();
                        secondPartner.setPhase(3);
                        secondPartner.show();
                        spawnEffectSimple(10, 0, 150, 104, 28671);
                        GameState.transition.begin(0);
                    } else if (stateTick == 10 || GameScreen2.isKeyPressed(1048576)) {
                        state = 2;
                        setTick(0);
                    }
                }
            }
                break;
            case 2: {
                if (stateTick == 0) {
                    appendText(firstPartner.getLabel(true));
                    appendTextById(407);
                    flushText();
                }
                if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                    clearText();
                    // Advancing the dialog also sets the timer to 1.
                    setTick(1);
                }
                if (GameState.messageBox.isClosed()) {
                    firstPartner.hide();
                    firstPartner.restorePhase();
                    secondPartner.hide();
                    secondPartner.restorePhase();
                    // While pairs remain, the pair is hidden, the audio and effects are reset, and
                    // control returns to state 1 to show the next pair.
                    if (pairIndex < unitCount) {
                        GameState.transition.setColor(0);
                        GameState.transition.begin(1);
                        finishEffectsByType(10);
                        state = 1;
                    } else {
                        state = 3;
                    }
                    setTick(0);
                }
            }
                break;
            case 3: {
                // All paired actors are reattached at once after the last pair has been shown.
                for (int i = 0; i < unitCount; i++) tribe.addUnit(eventMembers[i]);
                finishEffectsByType(10);
                GameState.transition.setColor(0);
                GameState.transition.begin(1);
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
                GameScreen2.releaseSprites(extraSprites);
                extraSprites = null;
            }
        }
        // Reached after a failed setup or after the final phase, never while an event is still
        // running.
        changeState(7);
    }

// Per-frame handlers for scripted tribe events (members leaving, births, random blessings,
// a disaster) and for stage advancement, together with the static state they share.
    /**
     * The first kind-4 member. It is out of the roster for the whole of updateBlessing and is put
     * back in that event's last state.
     */
    private static Creature hero;
    /**
     * Blessing drawn in updateBlessing state 0 as random() % 8. It is reset to 0 when the drawn
     * blessing cannot apply, so 0 always means the fallback text and the counter decrement.
     */
    private static int blessing;
    /**
     * Members struck in updateDisaster, with struckCount as the fill level. It is allocated with
     * 16 places on entry and set to null on exit.
     */
    private static Creature[] struckMembers;
    /**
     * Scratch list of up to 16 actors shared by the event handlers, with unitCount as its fill
     * level. It is allocated on entry and set to null on exit. In updateBirths it holds parent
     * and child in alternating slots.
     */
    private static Creature[] units;
    /**
     * Read position into units during updateBirths. It advances by two for each pair shown.
     */
    private static int birthPos;

    /**
     * Runs once per frame. The first call picks members to leave so that roster size plus expected
     * births fits into 16 places, and goes straight to screen 7 if nobody has to leave. Otherwise
     * state 1 shows the leavers, state 2 shows the message, and state 3 disposes them and fades
     * out.
     */
    private void updateLeaving() {
        // With events skipped, no member leaves and control returns to screen 7 at once.
        if (GameState.dirty) {
            changeState(7);
            return;
        }
        if (!initialized) {
            eventSprites = null;
            units = new Creature[16];
            unitCount = 0;
            // Roster flags 3 and 1 are set on every first call, even when nobody ends up leaving.
            tribe.setFlag(3, 1);
            tribe.setFlag(1, 1);
            int total = tribe.data[9];
            int needed;
            // members that have to leave so that the expected births still fit into 16 places
            if ((needed = total + tribe.countPregnant() - 16) > 0) {
                // Example: 14 members and 4 expected births give needed = 2, so this pass stops
                // once two actors are collected. It prefers pairs and members at stage 4 or above,
                // split by values[17].
                for (int i = 0; i < total; i++) {
                    Creature actor;
                    if (!containsActor(actor = tribe.getUnit(i))) {
                        // Kinds 0 and 1 differ only in where values[22] == 0 is tested: on the
                        // partner for kind 0, and on the actor itself for kind 1. In both kinds,
                        // values[23] equal to 1 excludes an actor or partner.
                        switch (actor.data[17]) {
                            case 0:
                                if (actor.data[23] != 1) {
                                    if (actor.getPartner() != null) {
                                        if (actor.getPartner().data[23] != 1 && actor.getPartner().data[22] == 0) {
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
                                if (actor.data[23] != 1 && actor.data[22] == 0) {
                                    if (actor.getPartner() != null) {
                                        if (actor.getPartner().data[23] != 1) {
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
                        Creature actor;
                        if (!containsActor(actor = tribe.getUnit(i)) && actor.data[23] != 1 && actor.data[22] == 0) {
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
                    tribe.hideUnits();
                    for (int i = 0; i < unitCount; i++) {
                        Creature actor = units[i];
                        // Leavers leave the roster now, but they stay in units until state 3
                        // disposes them.
                        tribe.removeUnit(actor);
                        actor.snapToTarget();
                        actor.setPhase(3);
                    }
                    // A single full-screen 320 by 240 sprite is added as the backdrop. It is
                    // removed in the exit block at the end.
                    GameScreen2.fillSprites(eventSprites = new Sprite[1]);
                    eventSprites[0].setSize(320, 240);
                    eventSprites[0].setColor(5406097);
                    eventSprites[0].setDepth(28672);
                    hideScreen();
                    hideSprites();
                    state = 1;
                    initialized = true;
                    setTick(0);
                }
            }
            if (!initialized) {
                units = null;
                changeState(7);
                return;
            }
        } else {
            switch (state) {
                case 1:
                    // On the first frame the leavers are centred on x 150, 30 pixels apart, at y
                    // 144. With 3 units, x is 120, 150 and 180.
                    if (stateTick == 0) {
                        for (int i = 0; i < unitCount; i++) {
                            Creature actor;
                            (actor = units[i]).setOffset(0, 0);
                            actor.setPosition(150 + i * 30 - (unitCount - 1) * 15, 144);
                            actor.show();
                        }
                        GameState.transition.begin(0);
                        break;
                    }
                    // The state advances at frame 8, or earlier when the key tested here is
                    // pressed.
                    if (stateTick != 8 && !GameScreen2.isKeyPressed(1048576)) {
                        break;
                    }
                    state = 2;
                    setTick(0);
                    break;
                case 2:
                    if (stateTick == 0) {
                        // The message names one leaver, two leavers, or the first leaver with a
                        // suffix for three or more. unitCount is at least 1 in this state.
                        if (unitCount == 1) {
                            appendText(units[0].getLabel(true));
                            appendText("\u25bd");
                            appendText("\u4e3a\u4e86\u8ffd\u6c42\u65b0\u7684\u751f\u6d3b\u800c\u79bb\u25bd\u5f00\u4e86\u90e8\u843d\u2026");
                        } else if (unitCount == 2) {
                            appendText(units[0].getLabel(true));
                            appendText("\u3000");
                            appendText(units[1].getLabel(true));
                            appendText("\u25bd");
                            appendText("\u4e3a\u4e86\u8ffd\u6c42\u65b0\u7684\u751f\u6d3b\u800c\u79bb\u25bd\u5f00\u4e86\u90e8\u843d\u2026");
                        } else if (unitCount >= 3) {
                            appendText(units[0].getLabel(true));
                            appendText("\u7b49\u4eba");
                            appendText("\u25bd");
                            appendText("\u4e3a\u4e86\u8ffd\u6c42\u65b0\u7684\u751f\u6d3b\u800c\u79bb\u25bd\u5f00\u4e86\u90e8\u843d\u2026");
                        }
                        flushText();
                    }
                    // A key press while the box waits clears the text. The state moves on only
                    // once the box reports closed.
                    if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                        clearText();
                    }
                    if (GameState.messageBox.isClosed()) {
                        state = 3;
                        setTick(0);
                    }
                    break;
                case 3:
                    // State 3 runs for a single frame: it disposes the leavers, starts the
                    // fade-out and ends the event.
                    for (int i = 0; i < unitCount; i++) {
                        units[i].remove();
                    }
                    GameState.transition.setColor(0);
                    GameState.transition.begin(1);
                    initialized = false;
                    break;
                default:
                    break;
            }
            // Exit path: the backdrop sprite and the list are released before leaving for screen
            // 7.
            if (!initialized) {
                GameScreen2.releaseSprites(eventSprites);
                eventSprites = null;
                units = null;
                changeState(7);
            }
        }
    }

    /**
     * Identity search over the first unitCount entries of units, used to keep an actor from being
     * listed twice.
     */
    private static boolean containsActor(Creature actor) {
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
    private void updateBirths() {
        if (!initialized) {
            eventSprites = null;
            birthPos = 0;
            units = new Creature[16];
            int expecting;
            // With nobody expecting, or no child created, initialized stays false and the method
            // falls through to the exit at the end.
            if ((expecting = tribe.countPregnant()) > 0) {
                unitCount = 0;
                for (int i = 0; i < expecting; i++) {
                    int found = 0;
                    int j = 0;
                    Creature candidate;
                    // find the i-th expecting member
                    while (true) {
                        if (j >= tribe.data[9]) {
                            candidate = null;
                            break;
                        }
                        Creature other;
                        // found grows only for expecting members, so i of 1 matches the second
                        // of them. candidate is null when the roster holds fewer.
                        if ((other = tribe.getUnit(j)).isPregnant() && found++ == i) {
                            candidate = other;
                            break;
                        }
                        j++;
                    }
                    birthParent = candidate;
                    // If addObject returns null, this parent is skipped and no child is made.
                    if (candidate != null && birthParent.isAlive() && birthParent.data[22] >= 4 && (newborn = (Creature) addObject(new Creature())) != null) {
                        units[unitCount++] = birthParent;
                        newborn.spawn(GameState.musicEnabled, 0, -1, birthParent);
                        tribe.addUnit(newborn);
                        // The roster's count for the child's kind is kept in step with the member
                        // just added.
                        tribe.setLimit(newborn.data[17], tribe.getStat(newborn.data[17]) + 1);
                        units[unitCount++] = newborn;
                    }
                }
                if (unitCount > 0) {
                    tribe.hideUnits();
                    for (int i = 0; i < unitCount; i++) {
                        // Each actor's state is saved before it gets action 3 and leaves the
                        // roster. State 2 restores the state and re-adds the actor.
                        units[i].savePhase();
                        units[i].setPhase(3);
                        tribe.removeUnit(units[i]);
                    }
                    showScreen();
                    hideSprites();
                    state = 0;
                    initialized = true;
                    setTick(0);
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
                    if (stateTick >= 2) {
                        if (stateTick == 2) {
                            // units holds parent and child in pairs
                            birthParent = units[birthPos++];
                            newborn = units[birthPos++];
                            // The parent's birth ends; it is placed at x 166 and the child at x 134,
                            // with effect type 10 between them at x 150.
                            birthParent.endPregnancy();
                            birthParent.setPosition(166, 144);
                            birthParent.show();
                            newborn.setPosition(134, 144);
                            newborn.show();
                            spawnEffectSimple(10, 0, 150, 104, 28671);
                            GameState.transition.begin(0);
                            break;
                        }
                        if (stateTick != 10 && !GameScreen2.isKeyPressed(1048576)) {
                            break;
                        }
                        state = 1;
                        setTick(0);
                    }
                    break;
                case 1:
                    if (stateTick == 0) {
                        GameState.messages[2] = newborn.getLabel(true);
                        // The child's name and a fixed suffix are joined in messages[2] before being
                        // queued as the message.
                        GameState.messages[2] = new StringBuffer(String.valueOf(GameState.messages[2])).append("\u25bd\u51fa\u751f\u4e86\uff01").toString();
                        appendText(GameState.messages[2]);
                        flushText();
                    }
                    if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                        clearText();
                        setTick(1);
                    }
                    if (GameState.messageBox.isClosed()) {
                        // birthPos moves in steps of two. With two pairs (unitCount 4), the first
                        // closed message returns to state 0 for the second pair, and the next one
                        // goes to state 2.
                        if (birthPos < unitCount) {
                            GameState.transition.setColor(0);
                            GameState.transition.begin(1);
                            // The effect and the shown pair are cleared so the next pair starts
                            // from an empty scene.
                            finishEffectsByType(10);
                            birthParent.hide();
                            newborn.hide();
                            state = 0;
                        } else {
                            hideScreen();
                            state = 2;
                        }
                        setTick(0);
                    }
                    break;
                case 2:
                    // Parents and new children all return to the roster with their saved state
                    // restored.
                    for (int i = 0; i < unitCount; i++) {
                        units[i].restorePhase();
                        tribe.addUnit(units[i]);
                    }
                    finishEffectsByType(10);
                    GameState.transition.setColor(0);
                    GameState.transition.begin(1);
                    initialized = false;
                    break;
                default:
                    break;
            }
            if (initialized) {
                return;
            }
            if (eventSprites != null) {
                GameScreen2.releaseSprites(eventSprites);
                eventSprites = null;
            }
        }
        // This is reached both when no birth applies and when the event ends, so units is dropped
        // either way.
        units = null;
        changeState(7);
    }

    /**
     * Takes the first kind-4 member as the hero, removes it from the roster and plays a random
     * blessing. State 0 draws blessing, state 1 shows the hero with thirteen type-12 effects,
     * state 2 applies the blessing and queues its text, and state 3 returns the hero. Skipped
     * events, or no active kind-4 member, go straight to screen 7.
     */
    private void updateBlessing() {
        if (!GameState.dirty) {
            if (!initialized) {
                if (tribe.countByPhase(4) > 0 && (hero = tribe.findByPhase(4, 0)).isAlive()) {
                    tribe.hideUnits();
                    tribe.removeUnit(hero);
                    hideScreen();
                    hideSprites();
                    GameScreen2.fillSprites(eventSprites = new Sprite[1]);
                    eventSprites[0].setSize(320, 240);
                    eventSprites[0].setColor(13820128);
                    eventSprites[0].setDepth(28672);
                    state = 0;
                    initialized = true;
                    setTick(0);
                }
                if (initialized) {
                    return;
                }
            } else {
                switch (state) {
                    case 0:
                        // Kind 0 has no case below, so it always takes the fallback path.
                        blessing = GameScreen2.nextRandom() % 8;
                        GameState.transition.begin(0);
                        state = 1;
                        setTick(0);
                        break;
                    case 1:
                        if (stateTick == 0) {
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
                        if (stateTick != 8 && !GameScreen2.isKeyPressed(1048576)) {
                            break;
                        }
                        state = 2;
                        setTick(0);
                        break;
                    case 2:
                        if (stateTick == 0) {
                            Unit cell = tribe.getCell();
                            int count = tribe.data[9];
                            Creature actor = hero;
                            Creature pick;
                            // count > 0 keeps the modulo from dividing by zero. An active random
                            // member becomes the target of the stat blessings; otherwise the hero
                            // itself is the target.
                            if (count > 0 && (pick = tribe.getUnit(GameScreen2.nextRandom() % count)).isAlive()) {
                                actor = pick;
                            }
                            // an event that has no effect falls back to kind 0
                            switch (blessing) {
                                case 1:
                                    {
                                        int applies = 0;
                                        // This blessing applies only when the board or one of its
                                        // four children has a positive stock 0 or a non-zero
                                        // values[10]. In that case all five are set to task 0,
                                        // progress 0, mode 3 and stock 0 of zero.
                                        if (cell.getStat(0) > 0 || cell.data[10] != 0) {
                                            applies = 1;
                                        }
                                        for (int i = 0; i < 4; i++) {
                                            Unit neighbour = cell.getSlot(i);
                                            if (neighbour.getStat(0) > 0 || neighbour.data[10] != 0) {
                                                applies = 1;
                                            }
                                        }
                                        if (applies != 0) {
                                            cell.resetAction(0);
                                            cell.clearTimer(0);
                                            cell.startCooldown(3);
                                            cell.setStat(0, 0);
                                            for (int i = 0; i < 4; i++) {
                                                Unit neighbour;
                                                (neighbour = cell.getSlot(i)).resetAction(0);
                                                neighbour.clearTimer(0);
                                                neighbour.startCooldown(3);
                                                neighbour.setStat(0, 0);
                                            }
                                            appendTextById(397);
                                            break;
                                        }
                                        blessing = 0;
                                        break;
                                    }
                                case 2:
                                    {
                                        int food = cell.data[18];
                                        int maxFood;
                                        // amount is 10 to 20, capped at the room below getMaxHp().
                                        // For example, values[18] = 95 and a limit of 100 give
                                        // room 5, so amount becomes 5. No room falls back to kind
                                        // 0.
                                        int room = (maxFood = cell.getMaxHp()) - food;
                                        int amount;
                                        if ((amount = 10 + GameScreen2.nextRandom() % 11) > room) {
                                            amount = room;
                                        }
                                        if (amount > 0) {
                                            cell.setHp(food + amount);
                                            int terrain;
                                            // variant is 1 for board kinds 5 and 6 and 0 otherwise.
                                            // It selects between text ids 393 and 394, and between
                                            // 395 and 396.
                                            int variant = (terrain = cell.getTerrain()) != 6 && terrain != 5 ? 0 : 1;
                                            appendTextById(398);
                                            appendTextById(variant + 393);
                                            appendTextById(399);
                                            appendText("");
                                            appendText(TextUtil.formatNumber(amount, 5, false, true));
                                            appendTextById(variant + 395);
                                            break;
                                        }
                                        blessing = 0;
                                        break;
                                    }
                                case 3:
                                    {
                                        int slot;
                                        // The draw repeats until it hits a slot whose minimum is
                                        // positive.
                                        do {
                                            slot = GameScreen2.nextRandom() % 8;
                                        } while (rewardRanges[slot << 1] <= 0);
                                        int max = cell.getMaxStat(slot);
                                        int cur = cell.getStat(slot);
                                        int room = max - cur;
                                        int amount;
                                        // amount is the minimum plus a random value from 0 to
                                        // span, capped at capacity minus current stock. For
                                        // example, a minimum of 3 and a span of 2 give 3 to 5.
                                        if ((amount = rewardRanges[slot << 1] + GameScreen2.nextRandom() % (1 + rewardRanges[(slot << 1) + 1])) > room) {
                                            amount = room;
                                        }
                                        if (amount > 0) {
                                            cell.setStat(slot, cur + amount);
                                            appendTextById(400);
                                            appendTextById(401);
                                            appendText(TextUtil.formatNumber(amount, 5, false, true));
                                            appendText("\u53ea");
                                            // The slot index selects its name among text ids 327
                                            // to 334.
                                            appendText(GameScreen2.getText(slot + 327));
                                            break;
                                        }
                                        blessing = 0;
                                        break;
                                    }
                                case 4:
                                    // Kinds 4 to 6 raise one stat of the chosen actor by 1, but
                                    // only while it is below 99. At 99 the fallback applies.
                                    if (actor.getPower() < 99) {
                                        actor.boostPower(1);
                                        appendText(actor.getLabel(true));
                                        appendTextById(402);
                                        break;
                                    }
                                    blessing = 0;
                                    break;
                                case 5:
                                    if (actor.getDefense() < 99) {
                                        actor.boostDefense(1);
                                        appendText(actor.getLabel(true));
                                        appendTextById(403);
                                        break;
                                    }
                                    blessing = 0;
                                    break;
                                case 6:
                                    if (actor.getSpeed() < 99) {
                                        actor.boostSpeed(1);
                                        appendText(actor.getLabel(true));
                                        appendTextById(404);
                                        break;
                                    }
                                    blessing = 0;
                                    break;
                                case 7:
                                    {
                                        int applies = 0;
                                        // This blessing applies if any active member has
                                        // values[41] or values[39] positive. Then every active
                                        // member has both statuses set to 0. The hero is out of
                                        // the roster at this point, so it is cleared separately.
                                        for (int i = 0; i < count; i++) {
                                            Creature member = tribe.getUnit(i);
                                            if (member.isAlive() && (member.data[41] > 0 || member.data[39] > 0)) {
                                                applies = 1;
                                                break;
                                            }
                                        }
                                        if (applies != 0) {
                                            for (int i = 0; i < count; i++) {
                                                Creature member;
                                                if ((member = tribe.getUnit(i)).isAlive()) {
                                                    member.setDodge(0);
                                                    member.setGuard(0);
                                                }
                                            }
                                            hero.setDodge(0);
                                            hero.setGuard(0);
                                            appendTextById(405);
                                            break;
                                        }
                                        blessing = 0;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Fallback: the hero's values[19] is lowered by one and text 406 is
                            // queued. Falling-back cases queue no text of their own.
                            if (blessing == 0) {
                                hero.setLifespan(hero.data[19] - 1);
                                appendTextById(406);
                            }
                            flushText();
                        }
                        if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                            clearText();
                        }
                        if (GameState.messageBox.isClosed()) {
                            state = 3;
                            setTick(0);
                        }
                        break;
                    case 3:
                        {
                            // State 3 raises the hero's values[44], sets mode 2 and phase 1, and
                            // returns the hero to the roster before the fade-out.
                            hero.data[44]++;
                            hero.setAnimation(2);
                            hero.setPhase(1);
                            tribe.addUnit(hero);
                            finishEffectsByType(12);
                            GameState.transition.setColor(0);
                            GameState.transition.begin(1);
                            initialized = false;
                            break;
                        }
                    default:
                        break;
                }
                if (initialized) {
                    return;
                }
                if (eventSprites != null) {
                    GameScreen2.releaseSprites(eventSprites);
                    eventSprites = null;
                }
            }
        }
        changeState(7);
    }

    /**
     * Needs a positive board stock 0 and a non-empty roster; otherwise it goes to screen 7. Setup
     * raises tribe values[79] by one, takes every member out of the roster and picks one to
     * three struck members. State 1 arranges members on an arc around a Menu, then flings them out
     * and marks the struck ones. State 2 names them, and state 3 returns everyone.
     */
    private void updateDisaster() {
        if (!initialized && (tribe.getCell().getStat(0) == 0 || tribe.data[9] == 0)) {
            changeState(7);
            return;
        }
        if (!initialized) {
            tribe.hideUnits();
            hideSprites();
            applyLevelLayout(tribe.getCell(), 0);
            showScreen();
            // The counter is raised by one and clamped to 0..9999 before being stored back.
            int disasters = tribe.data[79] + 1;
            if (disasters < 0) {
                disasters = 0;
            }
            if (disasters > 9999) {
                disasters = 9999;
            }
            tribe.data[79] = disasters;
            units = new Creature[16];
            struckMembers = new Creature[16];
            unitCount = 0;
            int total = tribe.data[9];
            for (int i = 0; i < total; i++) {
                units[unitCount++] = tribe.getUnit(i);
            }
            // Sound 158 plays for the whole event and is stopped in the exit block below.
            GameScreen2.loadBitmap(158, 7);
            tribe.setFlag(5, 0);
            // one to three members are struck
            int struck;
            // struck is 1 to 3 but never more than the member count.
            if ((struck = 1 + GameScreen2.nextRandom() % 3) > unitCount) {
                struck = unitCount;
            }
            struckCount = 0;
            for (int i = 0; i < struck; i++) {
                // The struck members are simply the first ones in the roster. This loop must run
                // before the removal loop below empties the roster that getUnit reads.
                struckMembers[struckCount++] = tribe.getUnit(i);
            }
            for (int i = 0; i < unitCount; i++) {
                tribe.removeUnit(units[i]);
                units[i].savePhase();
                units[i].setPhase(3);
            }
            beast = (Gauge) addObject(new Gauge(0));
            GameScreen2.playMidi(1, true);
            initialized = true;
            state = 1;
            setTick(0);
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
                    if (stateTick == 0) {
                        beast.moveTo(150, 100);
                        beast.show();
                        for (int i = 0; i < unitCount; i++) {
                            Creature actor;
                            (actor = units[i])
                                    .setPosition(150 + (100 * GameScreen2.cosDeg(90 - spread / 2 + (step * i >> 8)) >> 8),
                                    140 + (50 * GameScreen2.sinDeg(90 - spread / 2 + (step * i >> 8)) >> 8));
                            actor.show();
                        }
                        GameState.transition.begin(0);
                        break;
                    }
                    // At frame 10 the menu moves down to y 160 and switches to frame 2.
                    if (stateTick == 10) {
                        beast.glideTo(150, 160, 5, 2);
                        beast.selectFrame(2);
                        break;
                    }
                    // At frame 13 the screen flashes and members move out along their own angles
                    // to three times the radius. Struck members stop, get status 4, and a camera
                    // move starts toward each one.
                    if (stateTick == 13) {
                        GameState.transition.setColor(16711680);
                        GameState.transition.begin(2);
                        for (int i = 0; i < unitCount; i++) {
                            Creature actor;
                            (actor = units[i])
                                    .moveQuietly(150 + (300 * GameScreen2.cosDeg(90 - spread / 2 + (step * i >> 8)) >> 8),
                                    140 + (150 * GameScreen2.sinDeg(90 - spread / 2 + (step * i >> 8)) >> 8), 15, 2);
                        }
                        for (int i = 0; i < struckCount; i++) {
                            Creature actor;
                            (actor = struckMembers[i]).setDodge(4);
                            actor.snapToTarget();
                            spawnEffectSimple(3, 2, actor.getAbsolutePos().x, actor.getAbsolutePos().y - 10, 0);
                        }
                        break;
                    }
                    // State 2 starts at frame 15, two frames after the fling.
                    if (stateTick == 15) {
                        state = 2;
                        setTick(0);
                    }
                    break;
                }
            case 2:
                if (stateTick == 0) {
                    // The struck members are named, one, two, or the first with a suffix, before
                    // fixed text 392.
                    if (struckCount == 1) {
                        appendText(struckMembers[0].getLabel(true));
                        appendText("");
                    }
                    if (struckCount == 2) {
                        appendText(struckMembers[0].getLabel(true));
                        appendText("\u3000");
                        appendText(struckMembers[1].getLabel(true));
                        appendText("");
                    }
                    if (struckCount >= 3) {
                        appendText(struckMembers[0].getLabel(true));
                        appendText("\u7b49\u4eba");
                    }
                    appendTextById(392);
                    flushText();
                }
                if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                    clearText();
                }
                if (GameState.messageBox.isClosed()) {
                    state = 3;
                    setTick(0);
                }
                break;
            case 3:
                // Members are re-added and their saved state restored. beast is disposed,
                // since setup creates a new Menu each time.
                for (int i = 0; i < unitCount; i++) {
                    tribe.addUnit(units[i]);
                    units[i].restorePhase();
                }
                beast.remove();
                GameState.transition.setColor(0);
                GameState.transition.begin(1);
                initialized = false;
                break;
            default:
                break;
        }
        // Exit path: the sound stops and both lists are dropped before switching to screen 7.
        if (!initialized) {
            hideScreen();
            GameScreen2.releaseBitmap(158);
            struckMembers = null;
            units = null;
            changeState(7);
        }
    }

    /**
     * Updates the first objectCount objects, then checks the goal of the current stage.
     * Stage 0 needs tribe.hasFlag(16), and stages 1 to 6 need the highest member level to
     * reach levelThresholds[stage]. Stage 7 and above never advance. On advancing it sets the next
     * stage name and funds before raising GameState.unlockCount. It always syncs and switches to screen
     * 7.
     */
    private void advanceStage() {
        for (int i = 0; i < objectCount; i++) {
            objects[i].onTurnEnd();
        }
        int advance = 0;
        if (GameState.unlockCount == 0) {
            if (tribe.hasFlag(16)) {
                advance = 1;
            }
        } else if (GameState.unlockCount < 7) {
            int best = 0;
            // best starts at 0, so an empty roster only passes if the threshold is 0 or below.
            for (int i = 0; i < tribe.data[9]; i++) {
                Creature actor = tribe.getUnit(i);
                if (best < actor.getCost()) {
                    best = actor.getCost();
                }
            }
            if (best >= levelThresholds[GameState.unlockCount]) {
                advance = 1;
            }
        }
        if (advance != 0) {
            int next = GameState.unlockCount + 1;
            // The stage name is text id 319 plus the next stage, for example 321 when moving to
            // stage 2.
            GameState.showMessage(GameScreen2.getText(next + 319));
            int score;
            // Scores are stageScores[2n] minus difficulty times stageScores[2n+1], floored at 0.
            // For example, a base of 500, a step of 100 and difficulty 2 give 300.
            if ((score = stageScores[next << 1] - GameState.difficulty * stageScores[(next << 1) + 1]) < 0) {
                score = 0;
            }
            GameState.setCanvasMode(score);
            // syncGameState runs here while stage still holds the old value, and again below after
            // it is raised.
            syncGameState();
            GameState.unlockCount = next;
        }
        syncGameState();
        changeState(7);
    }
/**
 * Runs several scene flows as state machines that share static fields. updateDeaths takes unsettled
 * members off the field roster and shows them rank by rank with a funds change. startEncounter
 * builds a random enemy roster and picks the next scene. updateBattle plays a scripted skirmish
 * covering first strike, injuries and spoils. updateChiefChoice runs leader selection. Each update
 * method checks the shared turn flag: when it is false, the method allocates its working arrays
 * and sets it; later calls step through this.state, branching on stateTick; at the end it
 * clears initialized, drops its arrays and calls changeState.
 */
    /**
     * Assigned in battle stage 3 from firstStriker: 0 makes the field roster attack and the enemies
     * defend, 1 the reverse; both are null before that stage first runs.
     */
    private static Squad attackingSide;
    private static Squad defendingSide;
    private static int frame;
    private static boolean battleEnd;
    private static int s_timer;
    private static int s_timer2;
    private static int stageType;
    private static String battleMessage;
    /**
     * Defenders injured in the current battle, filled from index 0 up to injuredCount; entries
     * are compared by reference, so the same Actor is never stored twice.
     */
    private static Creature[] injured;
    private static int injuredCount;
    private static int memberSelectedIndex;
    private static int deathCause;
    /**
     * Chooses the first-striking side in updateBattle: 0 means the field roster attacks and gains
     * funds in stage 5, 1 (set as the default each battle) means the enemies do and the field
     * pays.
     */
    private static int firstStriker;
    private static ItemSelector chiefPicker;
    private static int rewardExp;
    /**
     * 16-slot working arrays for updateDeaths: deadMembers holds every unsettled member taken off
     * the field, and shownDead holds the subset of the rank currently shown.
     */
    private static Creature[] deadMembers;
    private static Creature[] shownDead;
    private static Sprite[] deathSprites;
    /**
     * Per shown member, a base position and a step counter; updateFloatingMembers derives each
     * frame's position from both.
     */
    private static Point[] floatBases;
    private static int[] floatSteps;
    private static int deadCount;
    private static int shownDeadCount;
    private static int comboCount;
    private static Point[] attackerBases;
    public static int newMember;
    public static int usedExp;
    public static int killCount;
    public static int existCount;
    public static int existExp;
    public static int existType;
    public static int existLevel;
    public static int existFlag;

    /**
     * Collects every field member that is still unsettled after updateDeathCause, removes them from
     * the field roster and walks them through ranks 1 to 4, each shown floating over a backdrop
     * with a message and a funds change. At most 16 unsettled members fit, because the working
     * arrays are fixed at 16. If none are found, the arrays are dropped and scene 7 is requested
     * on the same call, without turn ever being set.
     */
    private void updateDeaths() {
        if (!initialized) {
            this.deathSprites = null;
            this.deadMembers = new Creature[16];
            this.shownDead = new Creature[16];
            this.floatBases = new Point[16];
            this.floatSteps = new int[16];
            this.deathCause = 1;
            for (int i = 0; i < 16; i++) {
                this.floatBases[i] = new Point(0, 0);
            }
            int memberCount = tribe.data[9];
            this.deadCount = 0;
            for (int i = 0; i < memberCount; i++) {
                Creature member = tribe.getUnit(i);
                // updateDeathCause runs before isAlive so the check sees the updated state.
                member.updateDeathCause();
                if (!member.isAlive()) {
                    this.deadMembers[this.deadCount++] = member;
                }
            }
            // Removal waits until the scan has finished, so getUnit(i) for i below memberCount is not
            // disturbed while scanning.
            if (this.deadCount > 0) {
                tribe.hideUnits();
                for (int i = 0; i < this.deadCount; i++) {
                    Creature member = this.deadMembers[i];
                    tribe.removeUnit(member);
                    member.restorePhase();
                    member.setOffset(0, 0);
                }
                // Index 0 becomes a 320 by 240 backdrop that stays hidden until a rank is shown;
                // index 1 is only touched in the rank 4 branch.
                this.deathSprites = new Sprite[2];
                GameScreen2.fillSprites(this.deathSprites);
                this.deathSprites[0].setSize(320, 240);
                this.deathSprites[0].setDepth(28672);
                this.deathSprites[0].setVisible(false);
                hideScreen();
                hideSprites();
                this.state = 0;
                initialized = true;
                this.setTick(0);
            }
            // Still false only when no unsettled member was found.
            if (!initialized) {
                this.floatSteps = null;
                this.floatBases = null;
                this.shownDead = null;
                this.deadMembers = null;
                changeState(7);
            }
        } else {
            stages:
            switch (this.state) {
                case 0: {
                    // walk the ranks 1..4 and pick up the members that belong to the current one
                    do {
                        this.shownDeadCount = 0;
                        for (int i = 0; i < this.deadCount; i++) {
                            Creature member = this.deadMembers[i];
                            if (!member.isLocked(32)) {
                                // Every unflagged member is hidden on each pass, so only the
                                // current rank's group is shown again in stage 1.
                                member.hide();
                                if (member.getDeathCause() == this.deathCause) {
                                    this.shownDead[this.shownDeadCount++] = member;
                                    member.setChief(0);
                                    member.setLocked(32);
                                    member.setPhase(3);
                                    member.setAttack(0);
                                    member.setGuard(0);
                                    member.setDodge(0);
                                    member.setOffset(0, 0);
                                }
                            }
                        }
                        if (this.shownDeadCount > 0) {
                            // per-rank counter, kept within 0..9999
                            int count = tribe.getDeaths(this.deathCause) + this.shownDeadCount;
                            if (this.deathCause > 0) {
                                if (count < 0) {
                                    count = 0;
                                }
                                if (count > 9999) {
                                    count = 9999;
                                }
                                // Ranks 1 to 4 are stored in stats[66] to stats[69]; e.g.
                                // getDeaths of 9998 plus 3 members gives 10001, stored as 9999.
                                tribe.data[66 + (this.deathCause - 1)] = count;
                            }
                            this.state = 1;
                            this.setTick(0);
                            // Leaves both the do-while and the switch with deathCause still naming
                            // the rank found, which stages 1 and 2 read.
                            break stages;
                        }
                    } while (++this.deathCause < 5);
                    this.state = 3;
                    this.setTick(0);
                    break;
                }
                case 1: {
                    // Setup for the current rank: ranks 1 to 3 get a black backdrop, and rank 4
                    // gets a white one plus thirteen type 12 effects with ids 0 to 12 on layer
                    // 28671, numbered one below the backdrop's 28672.
                    if (stateTick == 0) {
                        switch (this.deathCause) {
                            case 1: 
                            case 2: 
                            case 3: {
                                this.deathSprites[0].setColor(0);
                                this.deathSprites[0].setDepth(28672);
                                this.deathSprites[0].setVisible(true);
                                break;
                            }
                            case 4: {
                                this.deathSprites[0].setColor(0xFFFFFF);
                                this.deathSprites[0].setDepth(28672);
                                this.deathSprites[0].setVisible(true);
                                this.deathSprites[1].setVisible(false);
                                spawnEffectRaw(12, 2, 178, 32, 28671, 0);
                                spawnEffectRaw(12, 2, 204, 104, 28671, 1);
                                spawnEffectRaw(12, 2, 126, 160, 28671, 2);
                                spawnEffectRaw(12, 2, 96, 210, 28671, 3);
                                spawnEffectRaw(12, 1, 244, 32, 28671, 4);
                                spawnEffectRaw(12, 1, 146, 64, 28671, 5);
                                spawnEffectRaw(12, 1, 88, 134, 28671, 6);
                                spawnEffectRaw(12, 1, 182, 200, 28671, 7);
                                spawnEffectRaw(12, 0, 82, 64, 28671, 8);
                                spawnEffectRaw(12, 0, 124, 104, 28671, 9);
                                spawnEffectRaw(12, 0, 216, 186, 28671, 10);
                                spawnEffectRaw(12, 0, 250, 162, 28671, 11);
                                spawnEffectRaw(12, 0, 270, 92, 28671, 12);
                                break;
                            }
                            default:
                                break;
                        }
                        for (int i = 0; i < this.shownDeadCount; i++) {
                            Creature member = this.shownDead[i];
                            member.show();
                            // Start x is 160 plus the column offset. Start y is 200 plus 40 per
                            // member plus random % 10, so member 2 starts near y 280 and drifts up
                            // from there.
                            this.floatBases[i].x = 120 + this.columnOffsets[i % 3] + 40;
                            this.floatBases[i].y = 200 + i * 40 + GameScreen2.nextRandom() % 10;
                            this.floatSteps[i] = GameScreen2.nextRandom() % 10;
                        }
                        GameState.transition.begin(0);
                    } else if (stateTick == 8 || GameScreen2.isKeyPressed(0x100000)) {
                        this.state = 2;
                        this.setTick(0);
                    }
                    // Runs on every call of stages 1 and 2, including the setup call, so positions
                    // update from the first frame.
                    updateFloatingMembers();
                    break;
                }
                case 2: {
                    if (stateTick == 0) {
                        // Builds the name line in GameState.texts[2]: one name, two names joined
                        // by a full-width space, or the first name plus a suffix for three or
                        // more.
                        if (this.shownDeadCount == 1) {
                            GameState.messages[2] = new StringBuffer(String.valueOf(this.shownDead[0].getLabel(true))).append("▽").toString();
                        } else if (this.shownDeadCount == 2) {
                            GameState.messages[2] = new StringBuffer(String.valueOf(this.shownDead[0].getLabel(true))).append("　").append(this.shownDead[1].getLabel(true)).append("▽").toString();
                        } else if (this.shownDeadCount >= 3) {
                            GameState.messages[2] = new StringBuffer(String.valueOf(this.shownDead[0].getLabel(true))).append("等人▽").toString();
                        }
                        this.appendText(GameState.messages[2]);
                        // Text id is 277 + deathCause, so ranks 1 to 4 use ids 278 to 281.
                        this.appendText(GameScreen2.getText(277 + this.deathCause));
                        this.flushText();
                    }
                    if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(0x100000)) {
                        this.clearText();
                    }
                    if (GameState.messageBox.isClosed()) {
                        // Per-member funds change indexed by rank; index 0 is never read because
                        // deathCause is at least 1 here. E.g. rank 2 with 3 members calls
                        // setCanvasMode(-150), and rank 4 with 2 members calls setCanvasMode(10).
                        int scorePerMember = new int[]{0, -200, -50, -100, 5}[this.deathCause];
                        GameState.setCanvasMode(scorePerMember * this.shownDeadCount);
                        // deathCause steps past this rank before returning to stage 0, so the next
                        // scan starts at the following rank.
                        this.deathCause++;
                        // Removes type 12 effects, such as the thirteen spawned for rank 4.
                        this.finishEffectsByType(12);
                        GameState.transition.setColor(0);
                        GameState.transition.begin(1);
                        for (int i = 0; i < this.shownDeadCount; i++) {
                            this.shownDead[i].hide();
                        }
                        this.state = 0;
                        this.setTick(0);
                    }
                    updateFloatingMembers();
                    break;
                }
                case 3: {
                    // Every collected member is disposed, including any whose rank was never 1 to
                    // 4 and so was never shown; all of them were already removed from the field
                    // roster.
                    for (int i = 0; i < this.deadCount; i++) {
                        this.deadMembers[i].remove();
                    }
                    GameState.transition.setColor(0);
                    GameState.transition.begin(1);
                    initialized = false;
                    break;
                }
                default:
                    break;
            }
            if (!initialized) {
                // deathSprites is released only on this path; the early exit in the init branch never
                // created it.
                GameScreen2.releaseSprites(deathSprites);
                this.deathSprites = null;
                this.floatSteps = null;
                this.floatBases = null;
                this.shownDead = null;
                this.deadMembers = null;
                changeState(7);
            }
        }
    }

    /**
     * Places each shown member at its base x plus a sine sway and 2 pixels above its base y per
     * counter step, then increments that member's counter. Platform.sin receives 10 times the
     * counter mod 360, so counter 9 gives sin(90), and the product with 20 is shifted right by 8,
     * i.e. divided by 256. shownDeadCount, shownDead, floatBases and floatSteps must already be filled,
     * as stage 1's setup does.
     */
    private static void updateFloatingMembers() {
        for (int i = 0; i < shownDeadCount; i++) {
            Creature member = shownDead[i];
            member.setPosition(floatBases[i].x + (20 * GameScreen2.sinDeg(10 * floatSteps[i] % 360) >> 8), floatBases[i].y - 2 * floatSteps[i]);
            floatSteps[i] = floatSteps[i] + 1;
        }
    }

    /**
     * Builds a random enemy roster for the field's area, increments stats[78], and requests scene
     * 21 or 20. If the area's value or the field member count is not positive, it requests scene 7
     * and creates nothing.
     */
    private void startEncounter() {
        if (tribe.getCell().getStat(0) <= 0 || tribe.data[9] <= 0) {
            changeState(7);
        } else {
            GameState.transition.setColor(0);
            GameState.transition.begin(1);
            rivalTribe = (Squad) this.addObject(new Squad());
            // cleanupEncounter later sets the value of the enemies' area to 0.
            rivalTribe.setCell(tribe.getCell());
            rivalTribe.addCoins(30 + GameScreen2.nextRandom() % 70);
            rivalTribe.addScore(30 + GameScreen2.nextRandom() % 100);
            // 4 + random % 12 followers; with a non-negative random that is 4 to 15, within the 16
            // slots the battle arrays hold.
            int memberCount = 4 + GameScreen2.nextRandom() % 12;
            int i = 0;
            while (i < memberCount) {
                Creature member = (Creature) this.addObject(new Creature());
                // Member 0 gets 15 + random % 15 as its second setup argument and role 1; the
                // others use random % 33 and alternate the third argument with i % 2.
                if (i == 0) {
                    member.spawn(GameScreen2.nextRandom() % 4, 15 + GameScreen2.nextRandom() % 15, GameScreen2.nextRandom() % 2, null);
                    member.setChief(1);
                } else {
                    member.spawn(GameScreen2.nextRandom() % 4, GameScreen2.nextRandom() % 33, i % 2, null);
                }
                // setStat is called with stats[18] + 2 only when stats[18] is above 27.
                if (member.data[18] > 27) {
                    member.setLifespan(member.data[18] + 2);
                }
                member.setPhase(3);
                member.setPower(3 + GameScreen2.nextRandom() % 29);
                // Types 0 and 2 keep the defense and agility that setup gave them; every other
                // type rerolls both to 3 + random % 29.
                switch (member.getSex()) {
                    case 0: 
                    case 2: {
                        break;
                    }
                    default: {
                        member.setDefense(3 + GameScreen2.nextRandom() % 29);
                        member.setSpeed(3 + GameScreen2.nextRandom() % 29);
                    }
                }
                rivalTribe.addUnit(member);
                ++i;
            }
            rivalTribe.sortUnits(1, true);
            rivalTribe.setFormation(1, 0);
            rivalTribe.hideUnits();
            // Clamped to 0..9999 after the increment.
            tribe.data[78] = tribe.data[78] + 1;
            if (tribe.data[78] < 0) {
                tribe.data[78] = 0;
            }
            if (tribe.data[78] > 9999) {
                tribe.data[78] = 9999;
            }
            int meeting = 0;
            // Only with event 13 can scene 21 be chosen. The bound falls in steps as the chief's
            // stats[36] rises, and the check passes when random % 100 is at least the bound. E.g.
            // stats[36] of 45 gives a bound of 50, about even odds. With no chief, chiefExperience is 0
            // and the bound is 95. At 100 or more the bound stays 100, and the check fails while
            // random is non-negative.
            if (tribe.hasFlag(13)) {
                int chiefExperience = 0;
                int bound = 100;
                if (tribe.findLeader() != null) {
                    chiefExperience = tribe.findLeader().data[36];
                }
                if (chiefExperience < 10) {
                    bound = 95;
                } else if (chiefExperience < 20) {
                    bound = 80;
                } else if (chiefExperience < 30) {
                    bound = 70;
                } else if (chiefExperience < 40) {
                    bound = 60;
                } else if (chiefExperience < 50) {
                    bound = 50;
                } else if (chiefExperience < 60) {
                    bound = 40;
                } else if (chiefExperience < 70) {
                    bound = 30;
                } else if (chiefExperience < 80) {
                    bound = 20;
                } else if (chiefExperience < 90) {
                    bound = 10;
                } else if (chiefExperience < 100) {
                    bound = 5;
                }
                if (GameScreen2.nextRandom() % 100 >= bound) {
                    // Requires two of four field conditions: food of 20 or more, stats[41] of 30
                    // or more, at least two of type 0, and at least two of type 1. Two of four
                    // enemy conditions must also hold; the last two enemy checks pair an enemy
                    // type count with the field's count of the other type.
                    int tribeChecks = 0;
                    if (tribe.sumFood() >= 20) {
                        ++tribeChecks;
                    }
                    if (tribe.data[41] >= 30) {
                        ++tribeChecks;
                    }
                    if (tribe.countBySex(0) >= 2) {
                        ++tribeChecks;
                    }
                    if (tribe.countBySex(1) >= 2) {
                        ++tribeChecks;
                    }
                    if (tribeChecks >= 2) {
                        int rivalChecks = 0;
                        if (rivalTribe.sumFood() >= 20) {
                            ++rivalChecks;
                        }
                        if (rivalTribe.data[41] >= 30) {
                            ++rivalChecks;
                        }
                        if (rivalTribe.countBySex(0) >= 2 && tribe.countBySex(1) >= 2) {
                            ++rivalChecks;
                        }
                        if (rivalTribe.countBySex(1) >= 2 && tribe.countBySex(0) >= 2) {
                            ++rivalChecks;
                        }
                        if (rivalChecks >= 2) {
                            meeting = 1;
                        }
                    }
                }
            }
            // meeting stays 0 unless every gate passed, so scene 20 is chosen in all other cases.
            changeState(meeting != 0 ? 21 : 20);
        }
    }

    /**
     * When stateTick is 0, zeroes the enemies' area value and disposes every enemy and then
     * the roster itself; a later call requests scene 7. rivalCount is read once before the loop, so
     * disposing members does not move its bound.
     */
    private void cleanupEncounter() {
        if (stateTick == 0) {
            rivalTribe.getCell().setStat(0, 0);
            int rivalCount = rivalTribe.data[9];
            for (int i = 0; i < rivalCount; i++) {
                rivalTribe.getUnit(i).remove();
            }
            rivalTribe.remove();
        } else {
            changeState(7);
        }
    }

    /**
     * Runs one skirmish between the field and enemy rosters: setup, entry animations, a
     * first-strike attack with injuries, enemy retreat, a spoils message, and then scene 19. There
     * is no stage 2; stage 1 goes straight to 3.
     */
    private void updateBattle() {
        if (!initialized) {
            // 16 slots each: injured holds at most three losers, and attackerBases holds one
            // base position per group 0 attacker.
            this.injured = new Creature[16];
            this.attackerBases = new Point[16];
            for (int i = 0; i < 16; i++) {
                this.attackerBases[i] = new Point(0, 0);
            }
            this.injuredCount = 0;
            this.applyLevelLayout(tribe.getCell(), 0);
            showScreen();
            hideSprites();
            initialized = true;
            this.state = 0;
            this.setTick(0);
        } else {
            switch (this.state) {
                case 0: {
                    tribe.setFormation(1);
                    int memberCount = tribe.data[9];
                    for (int i = 0; i < memberCount; i++) {
                        tribe.getUnit(i).savePhase();
                    }
                    // firstStriker starts at 1, meaning the enemies strike. The field can take the
                    // initiative only with at least one combatant and stats[41] at least equal to
                    // the enemy count. The chance is 10 percent, plus 50 for higher power and 40
                    // for higher speed; e.g. higher power alone gives 60, and both give 100.
                    this.firstStriker = 1;
                    int combatants = 0;
                    for (int i = 0; i < memberCount; i++) {
                        if (!tribe.getUnit(i).isInRange()) continue;
                        ++combatants;
                    }
                    if (combatants > 0 && tribe.data[41] >= rivalTribe.data[9]) {
                        int chance = 10;
                        if (tribe.averagePower() > rivalTribe.averagePower()) {
                            chance += 50;
                        }
                        if (tribe.averageSpeed() > rivalTribe.averageSpeed()) {
                            chance += 40;
                        }
                        if (GameScreen2.nextRandom() % 100 < chance) {
                            this.firstStriker = 0;
                        }
                    }
                    // Opened here and closed with CharIndex.end when the spoils message closes in
                    // stage 5.
                    GameScreen2.playMidi(1, true);
                    this.state = 1;
                    this.setTick(0);
                    break;
                }
                case 1: {
                    if (stateTick == 0) {
                        idleParty(tribe);
                        idleParty(rivalTribe);
                        GameState.transition.begin(0);
                    } else if (stateTick == 1) {
                        // At step 1 the field roster is placed at 320, 372 and each member moves
                        // to its base position offset along angle 225, scaled by 320 and 240 then
                        // shifted by 8. At step 5 the enemies do the same from -80, -80 along
                        // angle 45.
                        tribe.setPosition(320, 372);
                        tribe.refreshUnits();
                        int memberCount = tribe.data[9];
                        for (int i = 0; i < memberCount; i++) {
                            Creature member = tribe.getUnit(i);
                            Point2 p = member.getPosition();
                            member.moveTo(p.x + (GameScreen2.cosDeg(225) * 320 >> 8), p.y + (GameScreen2.sinDeg(225) * 240 >> 8), 12 + GameScreen2.nextRandom() % 4, 2, false);
                        }
                    } else if (stateTick == 5) {
                        rivalTribe.setPosition(-80, -80);
                        rivalTribe.refreshUnits();
                        int memberCount = rivalTribe.data[9];
                        for (int i = 0; i < memberCount; i++) {
                            Creature member = rivalTribe.getUnit(i);
                            Point2 p = member.getPosition();
                            member.moveTo(p.x + (GameScreen2.cosDeg(45) * 320 >> 8), p.y + (GameScreen2.sinDeg(45) * 240 >> 8), 12 + GameScreen2.nextRandom() % 4, 2, false);
                        }
                    } else if (stateTick == 6) {
                        this.appendText(GameScreen2.getText(308));
                        this.flushText();
                    }
                    // From step 7 on, key 0x100000 clears a waiting message; once it is closed the
                    // flow jumps to stage 3.
                    if (stateTick > 6) {
                        if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(0x100000)) {
                            this.clearText();
                        }
                        if (GameState.messageBox.isClosed()) {
                            this.state = 3;
                            this.setTick(0);
                        }
                    }
                    break;
                }
                case 3: {
                    if (stateTick == 0) {
                        // Pose 0 for combatants on both sides, then the sides are assigned from
                        // firstStriker.
                        resetPartyStatus(tribe);
                        resetPartyStatus(rivalTribe);
                        switch (this.firstStriker) {
                            case 0: {
                                this.attackingSide = tribe;
                                this.defendingSide = rivalTribe;
                                break;
                            }
                            case 1: {
                                this.attackingSide = rivalTribe;
                                this.defendingSide = tribe;
                                break;
                            }
                            default:
                                break;
                        }
                        // Each group 0 attacker runs at a random defender. Subtracting the
                        // attacking roster's origin from the target's center turns it into that
                        // roster's own coordinates for moveTo. attackerBases[j] keeps the base position
                        // that step 15 returns it to, so group 0 may hold at most 16. The
                        // defending side needs at least one member, since the modulus divides by
                        // nDefender.
                        int nAttacker = this.attackingSide.countByPhase(0);
                        int nDefender = this.defendingSide.data[9];
                        for (int j = 0; j < nAttacker; j++) {
                            Creature attacker = this.attackingSide.findByPhase(0, j);
                            Creature target = this.defendingSide.getUnit(GameScreen2.nextRandom() % nDefender);
                            Point2 p = target.getAbsolutePos();
                            Point2 q = this.attackingSide.currentPosition();
                            attacker.moveTo(p.x - q.x, p.y - q.y, 10, 1, false);
                            this.attackerBases[j].copyFrom(attacker.getPosition());
                        }
                        break;
                    }
                    if (stateTick == 6) {
                        // Step 6 spawns a type 3 effect at every defender's center.
                        int memberCount = this.defendingSide.data[9];
                        for (int i = 0; i < memberCount; i++) {
                            Creature member = this.defendingSide.getUnit(i);
                            Point2 q = member.getAbsolutePos();
                            this.spawnEffectSimple(3, 2, q.x, q.y, 0);
                        }
                        break;
                    }
                    if (stateTick == 15) {
                        // Step 15 first sends attackers back to their saved bases, then injures
                        // distinct defenders among the first three. A repeated pick skips through
                        // continue, which still tests the loop condition, so picking goes on until
                        // loserCount different members are stored, e.g. both defenders when there
                        // are 2. Each loser takes 1 + random % 3.
                        int nAttacker = this.attackingSide.countByPhase(0);
                        for (int j = 0; j < nAttacker; j++) {
                            Creature attacker = this.attackingSide.findByPhase(0, j);
                            attacker.moveTo(this.attackerBases[j].x, this.attackerBases[j].y, 12 + GameScreen2.nextRandom() % 4, 2, false);
                        }
                        int nDefender = this.defendingSide.data[9];
                        int loserCount = nDefender > 3 ? 3 : nDefender;
                        // pick distinct losers among the first defenders
                        do {
                            int pick = GameScreen2.nextRandom() % loserCount;
                            Creature loser = this.defendingSide.getUnit(pick);
                            boolean found = false;
                            for (int j = 0; j < this.injuredCount; j++) {
                                if (this.injured[j] != loser) continue;
                                found = true;
                                break;
                            }
                            if (found) continue;
                            this.injured[this.injuredCount++] = loser;
                            loser.addDodge(1 + GameScreen2.nextRandom() % 3);
                        } while (this.injuredCount < loserCount);
                        GameState.transition.setColor(0xFF0000);
                        GameState.transition.begin(2);
                        break;
                    }
                    // The stage waits for step 40 before moving on to the retreat.
                    if (stateTick != 40) break;
                    this.state = 4;
                    this.setTick(0);
                    break;
                }
                case 4: {
                    // The enemies retreat here whichever side struck, moving with 1 as the fourth
                    // argument where the entries used 2; step 15 moves on to spoils.
                    if (stateTick == 0) {
                        int memberCount = rivalTribe.data[9];
                        for (int i = 0; i < memberCount; i++) {
                            Creature member = rivalTribe.getUnit(i);
                            Point2 p = member.getPosition();
                            member.moveTo(p.x + (GameScreen2.cosDeg(225) * 320 >> 8), p.y + (GameScreen2.sinDeg(225) * 240 >> 8), 12 + GameScreen2.nextRandom() % 4, 1, false);
                        }
                        break;
                    }
                    if (stateTick != 15) break;
                    this.state = 5;
                    this.setTick(0);
                    break;
                }
                case 5: {
                    int foodStock;
                    // Both outcomes compute foodMoved as three per member of the counted side, capped by
                    // the paying side's food, and toolsSpent as half of foodMoved, capped by field stats[41].
                    // E.g. a field win with 5 members against enemy food of 12 gives foodMoved 12 rather
                    // than 15, and toolsSpent 6 or less. Nonzero amounts are applied and reported; zero
                    // amounts are left out of the message.
                    if (stateTick == 0) {
                        switch (this.firstStriker) {
                            case 0: {
                                int memberCount = tribe.data[9];
                                foodStock = rivalTribe.sumFood();
                                int tools = tribe.data[41];
                                int foodMoved = memberCount * 3;
                                if (foodMoved > foodStock) {
                                    foodMoved = foodStock;
                                }
                                int toolsSpent = foodMoved / 2;
                                if (toolsSpent > tools) {
                                    toolsSpent = tools;
                                }
                                if (foodMoved > 0) {
                                    tribe.addCoins(foodMoved);
                                    this.appendText(GameScreen2.getText(310));
                                    this.appendText(TextUtil.formatNumber(foodMoved, 5, false, true));
                                    this.appendText(GameScreen2.getText(309));
                                }
                                if (toolsSpent > 0) {
                                    tribe.subtractScore(toolsSpent);
                                    this.appendText(GameScreen2.getText(312));
                                    this.appendText(TextUtil.formatNumber(toolsSpent, 5, false, true));
                                    this.appendText(GameScreen2.getText(311));
                                }
                                this.appendText(GameScreen2.getText(313));
                                break;
                            }
                            case 1: {
                                // When the enemies struck, names the injured first: one name
                                // alone, or the first name plus text 314 for two or more, followed
                                // by text 315.
                                if (this.injuredCount > 0) {
                                    if (this.injuredCount == 1) {
                                        this.appendText(this.injured[0].getLabel(true));
                                    }
                                    if (this.injuredCount >= 2) {
                                        this.appendText(this.injured[0].getLabel(true));
                                        appendTextById(314);
                                    }
                                    appendTextById(315);
                                }
                                int memberCount = rivalTribe.data[9];
                                // Here foodMoved is capped by the field's own food and removed with
                                // spendFood.
                                foodStock = tribe.sumFood();
                                int tools = tribe.data[41];
                                int foodMoved = memberCount * 3;
                                if (foodMoved > foodStock) {
                                    foodMoved = foodStock;
                                }
                                int toolsSpent = foodMoved / 2;
                                if (toolsSpent > tools) {
                                    toolsSpent = tools;
                                }
                                if (foodMoved > 0) {
                                    tribe.spendFood(foodMoved);
                                    this.appendText(GameScreen2.getText(316));
                                    this.appendText(TextUtil.formatNumber(foodMoved, 5, false, true));
                                    this.appendText(GameScreen2.getText(309));
                                }
                                if (toolsSpent > 0) {
                                    tribe.subtractScore(toolsSpent);
                                    this.appendText(GameScreen2.getText(312));
                                    this.appendText(TextUtil.formatNumber(toolsSpent, 5, false, true));
                                    this.appendText(GameScreen2.getText(311));
                                }
                                this.appendText(GameScreen2.getText(317));
                                break;
                            }
                            default:
                                break;
                        }
                        this.flushText();
                        GameScreen2.setLabel(0, null);
                    }
                    if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(0x100000)) {
                        this.clearText();
                    }
                    // Closing the message also ends the CharIndex session opened in stage 0.
                    if (GameState.messageBox.isClosed()) {
                        GameScreen2.stopSound();
                        this.state = 6;
                        this.setTick(0);
                    }
                    break;
                }
                case 6: {
                    // Members leave battle before the fade; injured and attackerBases are
                    // dropped when turn is cleared, and scene 19 is requested.
                    int memberCount = tribe.data[9];
                    for (int i = 0; i < memberCount; i++) {
                        tribe.getUnit(i).restorePhase();
                    }
                    GameState.transition.setColor(0);
                    GameState.transition.begin(1);
                    initialized = false;
                    break;
                }
                default:
                    break;
            }
            if (!initialized) {
                this.hideScreen();
                this.injured = null;
                this.attackerBases = null;
                changeState(19);
            }
        }
    }

    /**
     * Only combatants get pose 0; other members keep their pose.
     */
    private static void resetPartyStatus(Squad party) {
        int memberCount = party.data[9];
        for (int i = 0; i < memberCount; i++) {
            Creature member = party.getUnit(i);
            if (member.isInRange()) {
                member.setPhase(0);
            }
        }
    }

    /**
     * Sets pose 3 on every member, combatant or not.
     */
    private static void idleParty(Squad party) {
        int memberCount = party.data[9];
        for (int i = 0; i < memberCount; i++) {
            Creature member = party.getUnit(i);
            member.setPhase(3);
        }
    }

    /**
     * Leader selection flow: attaches an ItemSelector, lays out members, may show one optional event
     * message, asks the player to pick a leader, then sets the title, options and formation and
     * requests scene 1.
     */
    private void updateChiefChoice() {
        if (!initialized) {
            hideHudPanels(3);
            this.chiefPicker = (ItemSelector) GameScreen2.addScreen(new ItemSelector(), this);
            initialized = true;
            this.state = 0;
            this.setTick(0);
        } else {
            switch (this.state) {
                case 0: {
                    if (stateTick == 0) {
                        tribe.slideTo(120, 210, 4, 2);
                        tribe.setFormation(0);
                        // Member 0 is the leader until the menu reports a change in stage 2.
                        GameState.currentUnit = tribe.getUnit(0);
                        break;
                    }
                    if (stateTick == 4) {
                        this.state = 1;
                        this.setTick(0);
                    }
                    break;
                }
                case 1: {
                    if (stateTick == 0) {
                        // open the first optional message whose condition is met
                        int i = 0;
                        while (i < 2) {
                            if (!this.checkUnlockCondition(this.chiefGuides[i << 2])) {
                                i++;
                                continue;
                            }
                            hideHudPanels(3);
                            GameState.messageBox.openWithIcon(1, 0, this.chiefGuides[(i << 2) + 1], this.chiefGuides[(i << 2) + 2], this.chiefGuides[(i << 2) + 3]);
                            GameScreen2.setLabel(0, null);
                            GameScreen2.setLabel(1, null);
                            break;
                        }
                        if (GameState.messageBox.isClosed()) {
                            this.state = 2;
                            this.setTick(0);
                        }
                    }
                    // Only a skippable message can be closed early with key 0x100000.
                    if (GameState.messageBox.isScrollDone() && GameState.messageBox.isIdle() && GameScreen2.isKeyPressed(0x100000)) {
                        GameState.messageBox.hide(1);
                    }
                    if (GameState.messageBox.isClosed()) {
                        this.state = 2;
                        this.setTick(0);
                    }
                    break;
                }
                case 2: {
                    if (stateTick == 0) {
                        this.chiefPicker.attachSquad(tribe);
                        GameState.messageBox.openWithText(2, 2, "请选择族长");
                        GameScreen2.setLabel(0, null);
                        GameScreen2.setLabel(1, null);
                    }
                    // The leader follows the menu selection live, and the status display refreshes
                    // on each change.
                    if (this.chiefPicker.hasChanged()) {
                        GameState.currentUnit = this.chiefPicker.getSelected();
                        GameState.hud.redraw();
                    }
                    if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(0x100000)) {
                        // Confirming lays members out again, gives the leader role 1, calls
                        // setStat(30) when stats[19] is below 30, then closes the menu and the
                        // prompt.
                        tribe.slideTo(120, 194, 4, 1);
                        GameState.currentUnit.setChief(1);
                        if (GameState.currentUnit.data[19] < 30) {
                            GameState.currentUnit.setLifespan(30);
                        }
                        this.chiefPicker.resetSelection();
                        this.hideMemberInfo();
                        GameState.messageBox.hide(2);
                    }
                    if (GameState.messageBox.isClosed()) {
                        this.state = 3;
                        this.setTick(0);
                    }
                    break;
                }
                case 3: {
                    // The title is a fixed prefix followed by the leader's name.
                    GameState.showMessage(new StringBuffer("族长・").append(GameState.currentUnit.getLabel(true)).toString());
                    tribe.setOption(2, 1);
                    tribe.setOption(1, 1);
                    tribe.setFormation(1, 6);
                    initialized = false;
                    break;
                }
                default:
                    break;
            }
            if (!initialized) {
                // The menu is released only when the flow ends, because stages 0 to 2 still use
                // it.
                this.chiefPicker.finish(0);
                this.chiefPicker = null;
                showHudPanels(5);
                this.changeState(1);
            }
        }
    }
/**
 * Runs two per-frame state machines that drive an encounter between tribe and rivalTribe and
 * the 3-by-3 board view around the cursor cell that leads into it. updateMigration draws the
 * neighbourhood of gridPos and lets the player pick an orthogonal neighbour or cancel. Picking a
 * neighbour sets GameState.dirty to true and changes to screen 7; cancelling sets it to
 * false and changes to screen 3. updateMeeting later reads that flag to decide which side acts
 * first, then steps through entry animation, both sides' action choices, resolution and exit
 * before changing to screen 19. Both methods share the static fields, so each one must set up its
 * own eventSprites, blinkFrame and state while initialized is false before its state cases run.
 */
   private static int queuedScreen;
   private static boolean suspended;
   private static int offsetX;
   private static int offsetY;
   private static int targetX;
   private static int targetY;
   private static String title;
   private static String message;
   /**
    * Index 0 to 8 into the 3-by-3 view, row-major, so column is boardCursor % 3 and row is
    * boardCursor / 3; it starts at 4, the centre cell.
    */
   private static int boardCursor;
   /**
    * Board cell the 3-by-3 view is centred on, taken from board.getCursor() when updateMigration
    * initialises.
    */
   private static Point2 gridPos;
   /**
    * Set to true when updateMigration leaves by entering a neighbour and to false when it leaves by
    * cancelling; it decides whether direction gets a value or -1.
    */
   private static boolean moveChosen;
   private static ItemSelector givePicker;
   private static int panelMode;
   /**
    * Frame counter used for blinking: battle states 3 and 4 show eventSprites[0] for 4 frames and hide
    * it for 4, and board state 2 shows the cursor for 3 and hides it for 3.
    */
   private static int blinkFrame;
   /**
    * In battle states 3 and 4 this is a frame deadline for the automatic confirm, not a level; for
    * a non-negative random value it is 24, 28, 32, 36 or 40.
    */
   private static int autoConfirmFrame;
   /**
    * Action picked by each side, indexed like sides; 0 and 1 fire a projectile and change attack
    * or defence, 2 and 3 move one actor into the opposing army.
    */
   private static int[] choices;
   /**
    * Side slots for the battle: sides[tribeSide] is tribe and sides[tribeSide ^ 1] is rivalTribe,
    * so index 0 is always the side that chooses first.
    */
   private static Squad[] sides;
   /**
    * Actor each side gives up for action 2 or 3; the opposing side's slot is filled randomly in
    * state 5, and the local side's slot is filled from the clan menu in state 6.
    */
   private static Creature[] givenMembers;
   /**
    * Percentage used in state 5: a random value mod 100 at or above it makes tribeSide 0
    * retreat. It starts from the leader's stats[36], or 0 when tribe has no leader.
    */
   private static int aiThreshold;
   /**
    * 0 when the player initiated the encounter, 1 otherwise; it picks which army sits in slot 0
    * and which text ids are shown.
    */
   private static int tribeSide;
   /**
    * Projectile start point per side, the first member of that side's army, in
    * position-plus-offset coordinates.
    */
   private static Point[] fromPos;
   /**
    * Projectile end point per side, the first member of the opposing army.
    */
   private static Point[] toPos;
   /**
    * Where a transferred actor is placed, expressed relative to the receiving army's origin.
    */
   private static Point[] stagePos;
   /**
    * True when the encounter ends without resolving actions; state 9 then shows text 303, and
    * state 10 skips setting each actor to state 4.
    */
   private static boolean retreat;
   public static int screenX;
   public static int screenY;
   public static int screenWidth;
   public static int screenHeight;
   public static int originX;
   public static int originY;
   public static int limitX;
   public static int limitY;

   /**
    * On the first call it only builds the battle, and later calls advance one state per frame.
    * States 3 through 5 collect both sides' choices, 6 lets the local side pick an actor, 7
    * resolves, 8 and 9 run the exit and summary, and 10 commits results and triggers the shared
    * teardown.
    */
   private void updateMeeting() {
      if (!initialized) {
         // This links to updateMigration: entering a neighbour sets dirty, and that makes
         // tribe side 0, so it chooses first.
         tribeSide = GameState.dirty ? 0 : 1;
         aiThreshold = 0;
         if (tribe.findLeader() != null) {
            aiThreshold = tribe.findLeader().data[36];
         }

         // Both rosters are prepared before any layout or positioning done in states 0 and 1.
         tribe.hideUnits();
         rivalTribe.hideUnits();
         sides = new Squad[2];
         givenMembers = new Creature[2];
         choices = new int[2];
         fromPos = new Point[2];
         toPos = new Point[2];
         stagePos = new Point[2];
         blinkFrame = 0;
         retreat = false;
         sides[tribeSide] = tribe;
         // XOR with 1 swaps 0 and 1, so the two slots always hold different rosters.
         sides[tribeSide ^ 1] = rivalTribe;
         // eventSprites[0] is the blinking selection marker; eventSprites[1] and [2] are the projectiles
         // for sides 0 and 1 in state 7.
         eventSprites = new Sprite[3];
         GameScreen2.fillSprites(eventSprites);
         eventSprites[0].setImageRegion(163, 0, new Rect(67, 0, 15, 14));
         eventSprites[0].setPosition(120, 120);
         eventSprites[0].setScale(512, 512);
         eventSprites[0].setDepth(8192);
         eventSprites[0].setVisible(false);
         buttons = new ChoiceSprite[2];

         // Each button is built with tribeSide and tied to a side later in state 3; the Point objects
         // are created once here and written in place during state 7.
         for(int i = 0; i < 2; ++i) {
            buttons[i] = (ChoiceSprite)GameScreen2.addScreen(new ChoiceSprite(tribeSide), this);
            fromPos[i] = new Point();
            toPos[i] = new Point();
            stagePos[i] = new Point();
         }

         setCamera(tribe.currentPosition().x, 0);
         showScreen();
         layoutSprites();
         initialized = true;
         // The switch runs from the next call onward, so state 0 never runs in the same frame as
         // the setup.
         state = 0;
         setTick(0);
      } else {
         switch(state) {
         case 0: {
            tribe.setFormation(1);
            rivalTribe.setFormation(1);
            // tribe.data[9] is used as the member count for getUnit(i), here and in the other
            // roster loops.
            int count = tribe.data[9];

            for(int i = 0; i < count; ++i) {
               Creature actor = tribe.getUnit(i);
               actor.snapToTarget();
               actor.setPhase(3);
            }

            state = 1;
            setTick(0);
            break;
         }
         case 1:
            // Entry is scripted by frame: the status panel switches at frame 0, tribe enters
            // at 1, rivalTribe at 5, the opening text appears at 6, and from 7 on the code waits
            // for the text to be dismissed.
            if (stateTick == 0) {
               GameState.transition.begin(0);
            } else if (stateTick == 1) {
               tribe.setPosition(160, 192);
               tribe.refreshUnits();
               int count = tribe.data[9];

               for(int i = 0; i < count; ++i) {
                  Creature actor = tribe.getUnit(i);
                  Point2 pos = actor.getPosition();
                  // Each actor is placed at an offset from its laid-out position (cos and sin of
                  // 45 scaled by 320 and 240, then shifted down 8 bits) and is then sent back
                  // toward pos with a speed argument of 12 to 15 for non-negative random values.
                  actor.setPosition(pos.x + (GameScreen2.cosDeg(45) * 320 >> 8), pos.y + (GameScreen2.sinDeg(45) * 240 >> 8));
                  actor.moveQuietly(pos.x, pos.y, 12 + GameScreen2.nextRandom() % 4, 2);
               }
            } else if (stateTick == 5) {
               rivalTribe.setPosition(80, 80);
               rivalTribe.refreshUnits();
               int count = rivalTribe.data[9];

               for(int i = 0; i < count; ++i) {
                  Creature actor = rivalTribe.getUnit(i);
                  Point2 pos = actor.getPosition();
                  // rivalTribe starts from the opposite angle, 225, using the same scaling; state 8
                  // walks it back out along this same offset.
                  actor.setPosition(pos.x + (GameScreen2.cosDeg(225) * 320 >> 8), pos.y + (GameScreen2.sinDeg(225) * 240 >> 8));
                  actor.moveQuietly(pos.x, pos.y, 12 + GameScreen2.nextRandom() % 4, 2);
               }
            } else if (stateTick == 6) {
               if (tribeSide == 0) {
                  appendTextById(295);
               } else {
                  appendTextById(296);
               }

               flushText();
            } else if (stateTick > 6) {
               if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                  clearText();
               }

               if (GameState.messageBox.isClosed()) {
                  state = 2;
                  setTick(0);
               }
            }
            break;
         case 2:
            if (stateTick == 0) {
               // If condition 27 is not met, the guide is skipped and the code goes straight to
               // state 3; otherwise it waits below until the guide is closed.
               if (checkUnlockCondition(27)) {
                  GameState.messageBox.openWithIcon(1, 0, 55, 54, 1);
               } else {
                  state = 3;
                  setTick(0);
               }
            }

            // Pages of the guide only advance on the key press once the box reports ready, which
            // stops one press from skipping several pages.
            if (GameState.messageBox.isIdle()) {
               if (GameState.messageBox.isScrollDone()) {
                  if (GameScreen2.isKeyPressed(1048576)) {
                     GameState.messageBox.hide(1);
                  }
               }
            }

            if (GameState.messageBox.isClosed()) {
               state = 3;
               setTick(0);
            }
            break;
         case 3:
            if (stateTick == 0) {
               buttons[0].setPosition(120, 76);
               buttons[0].setRoster(sides[0]);
               buttons[1].setPosition(120, 164);
               buttons[1].setRoster(sides[1]);
               // The deadline is rolled at frame 0 so that the automatic confirm later in this
               // state fires between 24 and 40 frames in.
               autoConfirmFrame = 24 + (GameScreen2.nextRandom() % 5 << 2);
            } else if (stateTick >= 3) {
               if (stateTick == 3) {
                  buttons[0].open();
                  if (tribeSide == 0) {
                     appendTextById(297);
                     flushText();
                     // The soft-key label is only set when the local side chooses here; state 8
                     // clears it again.
                     GameScreen2.setLabel(0, "\u4e2d\u6b62");
                  } else {
                     appendTextById(298);
                     flushText();
                  }
               }

               if (GameState.messageBox.isScrollDone()) {
                  // This key ends the encounter immediately as a retreat, without either side
                  // choosing.
                  if (GameScreen2.isKeyPressed(2097152)) {
                     retreat = true;
                     state = 8;
                     setTick(0);
                     clearText();
                  } else if (GameScreen2.isKeyPressed(1048576)) {
                     buttons[0].confirm();
                     choices[0] = buttons[0].getSelection();
                     state = 4;
                     setTick(0);
                     clearText();
                  }
               }

               // The computer side picks its action after a short random delay.
               if (tribeSide == 1 && stateTick >= autoConfirmFrame) {
                  // With stats[9] below 16 the automatic pick always confirms; at 16 or more it
                  // holds off while the highlighted option is 2 or 3, so it only confirms once the
                  // selection moves to something else.
                  boolean decide = false;
                  if (tribe.data[9] < 16) {
                     decide = true;
                  } else if (buttons[0].getSelection() != 2 && buttons[0].getSelection() != 3) {
                     decide = true;
                  }

                  if (decide) {
                     buttons[0].confirm();
                     choices[0] = buttons[0].getSelection();
                     clearText();
                     state = 4;
                     setTick(0);
                  }
               }
            }

            // Blink: with blinkFrame 0 to 3 the marker is visible and with 4 to 7 it is hidden,
            // repeating every 8 frames.
            eventSprites[0].setVisible(blinkFrame / 4 % 2 == 0);
            ++blinkFrame;
            break;
         case 4:
            if (stateTick == 0) {
               autoConfirmFrame = 24 + (GameScreen2.nextRandom() % 5 << 2);
            } else if (stateTick >= 3) {
               if (stateTick == 3) {
                  // Side 1's button starts on whatever side 0 confirmed.
                  buttons[1].setSelection(choices[0]);
                  if (tribeSide == 0) {
                     appendTextById(299);
                     flushText();
                     GameScreen2.setLabel(1, "\u8fd4\u56de");
                  } else {
                     appendTextById(300);
                     flushText();
                  }
               }

               if (GameState.messageBox.isScrollDone()) {
                  // This key goes back to state 3 so side 0 can choose again.
                  if (GameScreen2.isKeyPressed(4194304)) {
                     state = 3;
                     setTick(0);
                     clearText();
                  } else if (GameScreen2.isKeyPressed(1048576)) {
                     buttons[1].confirm();
                     choices[1] = buttons[1].getSelection();
                     state = 5;
                     setTick(0);
                     clearText();
                  }
               }

               // Unlike state 3 this uses ==, so the automatic confirm fires exactly on the
               // deadline frame whatever the selection.
               if (tribeSide == 1) {
                  if (stateTick == autoConfirmFrame) {
                     buttons[1].confirm();
                     choices[1] = buttons[1].getSelection();
                     clearText();
                     state = 5;
                     setTick(0);
                  }
               }
            }

            eventSprites[0].setVisible(blinkFrame / 4 % 2 == 0);
            ++blinkFrame;
            break;
         case 5:
            if (stateTick == 0) {
               eventSprites[0].setVisible(true);
            } else if (stateTick >= 3) {
               if (stateTick == 3) {
                  appendTextById(301);
                  flushText();
                  // Yes/no prompt: the 4194304 branch below backs out and the 2097152 branch
                  // resolves.
                  GameScreen2.setLabel(0, "\u662f");
                  GameScreen2.setLabel(1, "\u5426");
               }

               if (GameState.messageBox.isScrollDone()) {
                  if (GameScreen2.isKeyPressed(4194304)) {
                     // When side 0 is local, backing out goes back to side 1's choice; otherwise
                     // it hides the UI and ends as a retreat.
                     switch(tribeSide) {
                     case 0:
                        state = 4;
                        setTick(0);
                        break;
                     case 1:
                        buttons[0].hide();
                        buttons[1].hide();
                        eventSprites[0].setVisible(false);
                        retreat = true;
                        state = 8;
                        setTick(0);
                     }

                     GameScreen2.setLabel(0, null);
                     GameScreen2.setLabel(1, null);
                     clearText();
                  } else if (GameScreen2.isKeyPressed(2097152)) {
                     GameScreen2.setLabel(1, null);
                     clearText();
                     buttons[0].hide();
                     buttons[1].hide();
                     eventSprites[0].setVisible(false);
                     // The opposing side's actor is drawn here before any retreat roll, so
                     // givenMembers[tribeSide ^ 1] is set even if the encounter is then abandoned.
                     if (choices[tribeSide ^ 1] == 2 || choices[tribeSide ^ 1] == 3) {
                        int type = choices[tribeSide ^ 1] == 2 ? 0 : 1;
                        int typeCount = sides[tribeSide ^ 1].countBySex(type);
                        Creature target;

                        // Pick a random member of that type that is not excluded.
                        do {
                           // The draw repeats until it finds a member whose stats[23] is not 1; it
                           // relies on the type having at least one such member.
                           int index = GameScreen2.nextRandom() % typeCount;
                           target = sides[tribeSide ^ 1].findBySex(type, index);
                        } while(target.data[23] == 1);

                        givenMembers[tribeSide ^ 1] = target;
                     }

                     if (choices[tribeSide] != 2 && choices[tribeSide] != 3) {
                        // When the opponent transfers an actor, the local side attacks or defends,
                        // and the local army plus reserve reaches 16, the threshold drops to 0;
                        // with tribeSide 0 that makes the retreat check below pass for any
                        // non-negative random value.
                        if ((choices[tribeSide ^ 1] == 2 || choices[tribeSide ^ 1] == 3) && (choices[tribeSide] == 0 || choices[tribeSide] == 1)
                              && sides[tribeSide].data[9] + sides[tribeSide].countPregnant() >= 16) {
                           aiThreshold = 0;
                        }

                        // Example: aiThreshold 30 and a roll of 45 gives 45 >= 30, so with tribeSide
                        // 0 it retreats; a roll of 12 proceeds to resolution. With tribeSide 1 it always
                        // proceeds.
                        if (GameScreen2.nextRandom() % 100 >= aiThreshold && tribeSide != 1) {
                           retreat = true;
                           state = 8;
                        } else {
                           state = 7;
                        }

                        setTick(0);
                     } else {
                        // The local side chose 2 or 3 and must still pick which actor to give up
                        // before resolution.
                        state = 6;
                        setTick(0);
                     }
                  }
               }
            }
            break;
         case 6:
            // The menu is created lazily on the first frame of this state and cleared to null on
            // confirm, so re-entering state 6 always builds a fresh one.
            if (givePicker == null) {
               int menuMode = 1;
               // Action 2 opens the menu in mode 1 and action 3 in mode 2.
               if (choices[tribeSide] != 2) {
                  menuMode = 2;
               }

               givePicker = (ItemSelector)GameScreen2.addScreen(new ItemSelector(), this);
               givePicker.attachSquad(sides[tribeSide], menuMode);
               appendTextById(302);
               flushText();
               GameScreen2.setLabel(0, null);
            }

            if (givePicker.hasChanged()) {
               // Selecting an entry only records it and shows its page; the transfer is committed
               // by the separate confirm key below.
               GameState.currentUnit = givePicker.getSelected();
               GameState.hud.drawMemberCard(5);
            } else if (GameScreen2.isKeyPressed(1048576)) {
               // Actors whose stats[23] is 1 cannot be confirmed; the menu stays open until
               // another actor is chosen.
               if (GameState.currentUnit.data[23] != 1) {
                  givenMembers[tribeSide] = GameState.currentUnit;
                  givenMembers[tribeSide].setScale(256, 256);
                  givePicker.resetSelection();
                  givePicker.finish(0);
                  givePicker = null;
                  hideMemberInfo();
                  clearText();
                  state = 7;
                  setTick(0);
               }
            }
            break;
         case 7:
            // All effects are applied once, on frame 0; the rest of the state only animates the
            // projectiles.
            if (stateTick == 0) {
               for(int side = 0; side < 2; ++side) {
                  int action = choices[side];
                  if (action != 0 && action != 1) {
                     Creature actor = givenMembers[side];
                     Point2 offset = actor.getOffsetPos();
                     Point2 pos = actor.getPosition();
                     // The actor's screen point is position plus offset, minus the receiving
                     // army's origin, so it is placed at the same point relative to its new army.
                     stagePos[side].x = pos.x + offset.x;
                     stagePos[side].y = pos.y + offset.y;
                     Point2 origin = sides[side ^ 1].currentPosition();
                     stagePos[side].x -= origin.x;
                     stagePos[side].y -= origin.y;
                     sides[side].removeUnit(actor);
                     actor.setPositionFrom(stagePos[side]);
                  } else {
                     // Attack and defence shots fly from the first member of the acting army to
                     // the first member of the opposing army.
                     Creature attacker = sides[side].getUnit(0);
                     Point2 attackerOffset = attacker.getOffsetPos();
                     Point2 attackerPos = attacker.getPosition();
                     fromPos[side].x = attackerOffset.x + attackerPos.x;
                     fromPos[side].y = attackerOffset.y + attackerPos.y;
                     Creature defender = sides[side ^ 1].getUnit(0);
                     Point2 defenderOffset = defender.getOffsetPos();
                     Point2 defenderPos = defender.getPosition();
                     toPos[side].x = defenderOffset.x + defenderPos.x;
                     toPos[side].y = defenderOffset.y + defenderPos.y;
                     eventSprites[side + 1].setImageRegion(2, 8, projectileFrames[action]);
                     eventSprites[side + 1].placeAt(fromPos[side]);
                     eventSprites[side + 1].setVisible(true);
                     // The acting side gives and the other receives: action 0 hands over 20 food,
                     // action 1 30 tools.
                     if (action == 0) {
                        sides[side].spendFood(20);
                        sides[side ^ 1].addCoins(20);
                     }

                     if (action == 1) {
                        sides[side].subtractScore(30);
                        sides[side ^ 1].addScore(30);
                     }
                  }
               }

               // Transfers are added in a second pass, so every removal and every get(0) lookup in
               // the first pass sees the armies before any actor has changed sides.
               for(int side = 0; side < 2; ++side) {
                  int action = choices[side];
                  if (action == 2 || action == 3) {
                     sides[side ^ 1].addUnit(givenMembers[side], 15);
                     // Transferred actors also raise the receiving army's count for the kind
                     // stored in their stats[17] by one.
                     sides[side ^ 1].setLimit(givenMembers[side].data[17], sides[side ^ 1].getStat(givenMembers[side].data[17]) + 1);
                  }
               }
            }

            if (stateTick <= 15) {
               Point pos = new Point(0, 0);

               // Move each projectile along an arc from attacker to defender.
               for(int side = 0; side < 2; ++side) {
                  Sprite sprite = eventSprites[side + 1];
                  int lift = GameScreen2.sinDeg(12 * stateTick);
                  // Linear step in 8-bit fixed point: from x 40 to 200 the difference 160 becomes
                  // 40960, divided by 15 gives 2730, at frame 15 this is 40950, and shifting by 8
                  // gives 159, so x reaches 199.
                  pos.x = fromPos[side].x + ((toPos[side].x - fromPos[side].x << 8) / 15 * stateTick >> 8);
                  pos.y = fromPos[side].y + ((toPos[side].y - fromPos[side].y << 8) / 15 * stateTick >> 8);
                  // The angle 12 * stateTick runs from 0 to 180 over frames 0 to 15; the lift
                  // raises y by up to lift * 60 >> 8 and grows the sprite scale above 256.
                  pos.y -= lift * 60 >> 8;
                  sprite.placeAt(pos);
                  sprite.setScale(lift + 256, lift + 256);
               }
            } else if (stateTick == 30) {
               eventSprites[1].setVisible(false);
               eventSprites[2].setVisible(false);
               state = 8;
               setTick(0);
            }
            break;
         case 8:
            if (stateTick == 0) {
               buttons[0].hide();
               buttons[1].hide();
               eventSprites[0].setVisible(false);
               int count = rivalTribe.data[9];

               for(int i = 0; i < count; ++i) {
                  Creature actor = rivalTribe.getUnit(i);
                  Point2 pos = actor.getPosition();
                  // rivalTribe walks out along the same 225-degree offset it entered from, over the
                  // 15 frames before state 9.
                  actor.moveTo(pos.x + (GameScreen2.cosDeg(225) * 320 >> 8), pos.y + (GameScreen2.sinDeg(225) * 240 >> 8), 12 + GameScreen2.nextRandom() % 4, 1, false);
               }

               GameScreen2.setLabel(0, null);
            } else if (stateTick == 15) {
               state = 9;
               setTick(0);
            }
            break;
         case 9:
            if (stateTick >= 3) {
               if (stateTick == 3) {
                  // The summary text depends on how the encounter ended: 303 for a retreat,
                  // otherwise on the opponent's action, and for a transfer the transferred actor's
                  // name comes first.
                  if (retreat) {
                     appendTextById(303);
                  } else {
                     switch(choices[tribeSide ^ 1]) {
                     case 0:
                        appendTextById(304);
                        break;
                     case 1:
                        appendTextById(305);
                        break;
                     case 2:
                     case 3:
                        appendText(givenMembers[tribeSide ^ 1].getLabel(true));
                        appendTextById(306);
                     }
                  }

                  appendTextById(307);
                  flushText();
               }

               if (GameState.messageBox.isScrollDone() && GameScreen2.isKeyPressed(1048576)) {
                  clearText();
                  state = 10;
                  setTick(0);
               }
            }
            break;
         case 10: {
            int count = tribe.data[9];
            // State 4 is applied only after a resolved encounter; commit runs for every member
            // either way.
            if (!retreat) {
               for(int i = 0; i < count; ++i) {
                  tribe.getUnit(i).setPhase(4);
               }
            }

            for(int i = 0; i < count; ++i) {
               tribe.getUnit(i).savePhase();
            }

            GameState.transition.setColor(0);
            GameState.transition.begin(1);
            // Clearing the flag here is what makes the teardown block below run on this same
            // frame.
            initialized = false;
         }
         }

         // Only state 10 clears initialized, so the teardown runs once, releasing the buttons and
         // sprites and dropping the per-battle arrays before the screen change.
         if (!initialized) {
            hideScreen();

            for(int i = 0; i < 2; ++i) {
               buttons[i].finish(0);
            }

            if (eventSprites != null) {
               GameScreen2.releaseSprites(eventSprites);
               eventSprites = null;
            }

            buttons = null;
            stagePos = null;
            toPos = null;
            fromPos = null;
            sides = null;
            givenMembers = null;
            choices = null;
            changeState(19);
         }

      }
   }

   /**
    * Same pattern as updateBattle: the first call builds the view and returns, and later calls run
    * the states. State 0 draws the 3-by-3 neighbourhood, 1 shows an optional guide, 2 moves the
    * cursor, and 3 closes the message and records the outcome before the shared exit at the end.
    */
   private void updateMigration() {
      if (!initialized) {
         hideHudPanels(0);
         tribe.hideUnits();
         GameScreen2.addFlags(8);
         hideScreen();
         layoutSprites();
         GameState.tribe = null;
         gridPos = board.getCursor();
         boardCursor = 4;
         blinkFrame = 0;
         // Sprite layout: 0 to 8 are the nine tiles, 9 to 28 are twenty icon slots, 29 marks
         // gridPos and 30 is the blinking cursor.
         eventSprites = new Sprite[31];
         GameScreen2.fillSprites(eventSprites);
         eventSprites[30].setImage(98, 1);
         eventSprites[30].setDepth(24566);
         eventSprites[30].setVisible(false);
         GameScreen2.setBackColor(0);
         GameState.transition.setColor(0);
         GameState.transition.begin(1);
         GameScreen2.setLabel(1, null);
         state = 0;
         initialized = true;
         setTick(0);
         return;
      }

      switch(state) {
      case 0: {
         eventSprites[29].setVisible(false);
         int iconCount = 0;

         for(int cell = 0; cell < 9; ++cell) {
            // Cell index to grid: for example cell 5 is column 2, row 1, which is one right of
            // gridPos on the same row.
            int column = cell % 3;
            int row = cell / 3;
            int cellX = gridPos.x - 1 + column;
            int cellY = gridPos.y - 1 + row;
            // The board is 9 by 10 cells and wraps around at its edges.
            if (cellX < 0) {
               cellX += 9;
            }

            if (cellY < 0) {
               cellY += 10;
            }

            if (cellX >= 9) {
               cellX -= 9;
            }

            if (cellY >= 10) {
               cellY -= 10;
            }

            Unit tile;
            if ((tile = board.getCell(cellX, cellY)) != null) {
               int terrain = tile.getTerrain();
               // Tile sprite position is 44 + column * 75 and 40 + row * 51, so the centre cell
               // (column 1, row 1) is drawn at 119, 91.
               eventSprites[cell + 0].setImageRegion(99, 1, tileRegions[terrain]);
               eventSprites[cell + 0].setPosition(9 + column * 75 + 35, 40 + row * 51);
               eventSprites[cell + 0].setDepth(24576);
               int stance;
               if ((stance = tile.data[7]) != 0) {
                  // Icons are packed into slots 9 onward in drawing order, and iconCount tracks
                  // the next free slot across all nine cells.
                  eventSprites[iconCount + 9].setImageRegion(2, 1, tileRegions[stance + 9]);
                  eventSprites[iconCount + 9].setDepth(24575);
                  eventSprites[iconCount + 9].setPosition(9 + column * 75 + 52 + 35, 40 + row * 51 + 2);
                  eventSprites[iconCount + 9].setVisible(true);
                  ++iconCount;
               }

               int marker;
               if ((marker = tile.data[10]) != 0) {
                  // Marker, item and unit icons all use the same anchor, 46 + column * 75 + 35 by
                  // 62 + row * 51 + 2, shown at scale 512.
                  eventSprites[iconCount + 9].setImageRegion(2, 0, tileRegions[marker + 13]);
                  eventSprites[iconCount + 9].setDepth(24575);
                  eventSprites[iconCount + 9].setPosition(46 + column * 75 + 35, 62 + row * 51 + 2);
                  eventSprites[iconCount + 9].setScale(512, 512);
                  eventSprites[iconCount + 9].setVisible(true);
                  ++iconCount;
               }

               if (tile.getSilenced() > 0) {
                  eventSprites[iconCount + 9].setImageRegion(2, 0, new Rect(100, 0, 20, 20));
                  eventSprites[iconCount + 9].setDepth(24575);
                  eventSprites[iconCount + 9].setPosition(46 + column * 75 + 35, 62 + row * 51 + 2);
                  eventSprites[iconCount + 9].setScale(512, 512);
                  eventSprites[iconCount + 9].setVisible(true);
                  ++iconCount;
               }

               if (tile.getStat(0) > 0) {
                  eventSprites[iconCount + 9].setImageRegion(2, 0, new Rect(80, 0, 20, 20));
                  eventSprites[iconCount + 9].setDepth(24575);
                  eventSprites[iconCount + 9].setPosition(46 + column * 75 + 35, 62 + row * 51 + 2);
                  eventSprites[iconCount + 9].setScale(512, 512);
                  eventSprites[iconCount + 9].setVisible(true);
                  ++iconCount;
               }
            }

            if (gridPos.x == cellX && gridPos.y == cellY) {
               eventSprites[29].setImageRegion(162, 8, new Rect(0, 0, 24, 22));
               eventSprites[29].setDepth(24573);
               eventSprites[29].setPosition(46 + column * 75 + 35, 76 + row * 51);
               eventSprites[29].setVisible(true);
            }
         }

         // Slots past the last icon used are cleared and hidden, so icons left over from an
         // earlier draw do not remain.
         for(int slot = iconCount; slot < 20; ++slot) {
            eventSprites[slot + 9].setImage(-1);
            eventSprites[slot + 9].setVisible(false);
         }

         GameState.hud.hideMemberCard(0);
         state = 1;
         setTick(0);
         break;
      }
      case 1:
         if (stateTick == 0) {
            // With condition 24 met, the guide is shown and the soft keys and status panel are
            // cleared while it is open.
            if (checkUnlockCondition(24)) {
               GameState.messageBox.openWithIcon(1, 0, 49, 48, 13);
               GameScreen2.setLabel(0, null);
               GameScreen2.setLabel(1, null);
               GameState.transition.begin(0);
            }

            if (GameState.messageBox.isClosed()) {
               state = 2;
               setTick(0);
            }
         }

         if (GameState.messageBox.isIdle()) {
            if (GameState.messageBox.isScrollDone()) {
               if (GameScreen2.isKeyPressed(1048576)) {
                  GameState.messageBox.hide(1);
               }
            }
         }

         if (GameState.messageBox.isClosed()) {
            state = 2;
            setTick(0);
         }
         break;
      case 2: {
         if (stateTick == 0) {
            // Text 294 is shown on frame 0 and stays up until state 3 advances the message box.
            GameState.messageBox.openWithText(0, 2, GameScreen2.getText(294));
            GameScreen2.setLabel(1, "\u8fd4\u56de");
            GameScreen2.setLabel(0, null);
            GameState.hud.drawCellPanel(0, 1);
            GameState.hud.drawResourceStrip(0, 1);
            GameState.transition.begin(0);
         }

         boolean moved = false;
         boolean canEnter = false;
         // Movement stays inside the 3-by-3 view: column 0 blocks left, column 2 blocks right, row
         // 0 blocks up and row 2 blocks down; for example cursor 4 moves left to 3, but cursor 3
         // cannot move further left.
         if (GameScreen2.isKeyTapped(65536) && boardCursor % 3 != 0) {
            --boardCursor;
            moved = true;
         } else if (GameScreen2.isKeyTapped(262144) && boardCursor % 3 != 2) {
            ++boardCursor;
            moved = true;
         } else if (GameScreen2.isKeyTapped(131072) && boardCursor / 3 != 0) {
            boardCursor -= 3;
            moved = true;
         } else if (GameScreen2.isKeyTapped(524288) && boardCursor / 3 != 2) {
            boardCursor += 3;
            moved = true;
         }

         int dx = directions[boardCursor].x;
         int dy = directions[boardCursor].y;
         // The target is looked up with the raw offset from gridPos; only the focus cell below is
         // wrapped.
         Unit target = board.getCell(gridPos.x + dx, gridPos.y + dy);
         // Only the four direct neighbours can be entered.
         if (boardCursor == 1 || boardCursor == 3 || boardCursor == 5 || boardCursor == 7) {
            if (target != null) {
               // A neighbour can be entered only if it exists, its terrain is not 7 and its
               // stats[10] is not 1.
               if (target.getTerrain() != 7) {
                  if (target.data[10] != 1) {
                     canEnter = true;
                  }
               }
            }
         }

         if (moved) {
            blinkFrame = 0;
            // tribePosition is pointed at the wrapped cell under the cursor just long enough to redraw
            // the focus, then set back to gridPos.
            GameState.tribePosition.x = gridPos.x + dx;
            GameState.tribePosition.y = gridPos.y + dy;
            if (GameState.tribePosition.x < 0) {
               GameState.tribePosition.x += 9;
            }

            if (GameState.tribePosition.y < 0) {
               GameState.tribePosition.y += 10;
            }

            if (GameState.tribePosition.x >= 9) {
               GameState.tribePosition.x -= 9;
            }

            if (GameState.tribePosition.y >= 10) {
               GameState.tribePosition.y -= 10;
            }

            GameState.hud.drawCellPanel(0, 1);
            GameState.hud.drawResourceStrip(0, 1);
            GameState.tribePosition.x = gridPos.x;
            GameState.tribePosition.y = gridPos.y;
         }

         // This key always leaves without a move; the confirm key only leaves when the highlighted
         // cell passed the entry check.
         if (GameScreen2.isKeyPressed(4194304)) {
            moveChosen = false;
            state = 3;
            setTick(0);
         } else if (GameScreen2.isKeyPressed(1048576)) {
            if (canEnter) {
               moveChosen = true;
               state = 3;
               setTick(0);
            }
         }

         // The cursor sits 2 pixels left of and above the tile sprite of the same cell.
         int markerX = 7 + boardCursor % 3 * 75 + 35;
         int markerY = 38 + boardCursor / 3 * 51;
         eventSprites[30].setPosition(markerX, markerY);
         eventSprites[30].setVisible(blinkFrame / 3 % 2 == 0);
         ++blinkFrame;
         break;
      }
      case 3:
         if (stateTick == 0) {
            // The message box shown in state 2 is advanced once, and the code waits for it to
            // report closed before leaving.
            GameState.messageBox.hide(0);
         }

         if (GameState.messageBox.isClosed()) {
            initialized = false;
            GameScreen2.setLabel(0, null);
            GameScreen2.setLabel(1, null);
            GameState.hud.eraseResourceStrip(0, 1);
            GameState.hud.hideCellPanel(0);
            GameState.hud.hideMemberCard(0);
            if (moveChosen) {
               int count = tribe.data[9];

               for(int i = 0; i < count; ++i) {
                  Creature actor = tribe.getUnit(i);
                  // Entering a neighbour adds 3 fatigue to every member of tribe and puts each
                  // member in state 2.
                  actor.setEnergy(actor.getEnergy() + 3);
                  actor.setPhase(2);
               }

               // Only cursors 1, 3, 5 and 7 can pass the entry check, so one of these four cases
               // always applies when moveChosen is true.
               switch(boardCursor) {
               case 1:
                  direction = M_MOVE_U;
                  break;
               case 3:
                  direction = M_MOVE_L;
                  break;
               case 5:
                  direction = M_MOVE_R;
                  break;
               case 7:
                  direction = M_MOVE_D;
                  break;
               default:
                  break;
               }
            } else {
               direction = -1;
            }
         }
         break;
      default:
         break;
      }

      // Shared exit: sprites are released, the view is restored and tribe becomes the active
      // roster again before the screen changes.
      if (!initialized) {
         GameScreen2.releaseSprites(eventSprites);
         eventSprites = null;
         GameScreen2.setBackColor(0);
         GameState.tribe = tribe;
         setCamera(tribe.currentPosition().x, 0);
         showScreen();
         GameScreen2.clearFlag(8);
         tribe.refreshUnits();
         // Cancelling records an event, clears dirty, removes dead units and goes to
         // screen 3 instead of starting an encounter.
         if (direction == -1) {
            showHudPanels(0);
            GameState.dirty = false;
            syncGameState();
            changeState(3);
            return;
         }

         // dirty is read by updateMeeting when it chooses the side order; turnStep is
         // reset before changing to screen 7.
         GameState.dirty = true;
         turnStep = 0;
         changeState(7);
      }
   }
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
    /**
     * Current layout mode, set from modeByIndex; picks the background images, clips and scenery
     * layout in showScreen.
     */
    private static int layoutMode;
    /**
     * Backdrop type as of the last showScreen, which chose the ambient effects of types 6 to 8.
     */
    private static int shownBackdrop;
    /**
     * Overlay type as of the last showScreen; -1 means none has been loaded yet, so there are no
     * overlay images to release.
     */
    private static int shownOverlay;
    /**
     * Text gathered by appendText and appendTextById until flushText shows it.
     */
    private static String pendingText;
    private static DialogBox dialogBox;

    /**
     * Returns null and adds nothing when object is null or all 192 slots are full. The new
     * object's parent id comes from updatingObject's id, or is -1 when there is no active slot.
     */
    public final Entity addObject(Entity object) {
        int id;

        if (object == null) return null;
        if (objectCount >= 192) return null;
        objects[objectCount++] = object;
        object.data[2] = (updatingObject != null) ? updatingObject.data[1] : -1;
        // The object takes the previously reserved id; a new one unused by any object is reserved for the next call.
        id = GameState.nextObjectId;
        // Ids run from 1 to 32767 and wrap, skipping any id still held by an object. Example: with
        // nextObjectId at 32767 the object gets 32767, and the next id tried is 1. The loop only
        // ends when a free id is found.
        do {
            if (++GameState.nextObjectId > 32767)
                GameState.nextObjectId = 1;

            boolean isUnique = true;
            for (int i = 0; i < objectCount; i++) {
                Entity other = objects[i];
                if (other.data[1] == GameState.nextObjectId) {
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
        object.data[1] = id;
        object.onStart();
        setFlag(536870912);
        return object;
    }

    /**
     * Detaches every object whose parent id resolves to the given object. The object itself stays
     * in the table and objectCount is unchanged.
     */
    public static void removeChildren(Entity object) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && findObjectById(objects[i].data[2]) == object)
                objects[i].remove();
        }
    }

    /**
     * Linear scan that returns the first object with this id; -1 is the 'no parent' value and
     * always gives null.
     */
    public static Entity findObjectById(int id) {
        if (id == -1) return null;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].data[1] == id) return objects[i];
        }
        return null;
    }

    /**
     * Draws random entries until one is both unused and of the given sex, then marks it used so it is
     * not handed out again until releaseName. Passing -1 picks category 0 or 1 at random. The
     * loop only ends once such an entry is drawn.
     */
    public final String pickName(int sex) {
        TextSlot slot;
        if (sex == -1)
            sex = GameScreen2.nextRandom() % 2;
        do {
            int index = GameScreen2.nextRandom() % memberNames.length;
            slot = memberNames[index];
            // Used flags are packed 32 per int. Example: entry 37 uses word 1, bit 5.
            if ((GameState.abilityLevels[index / 32] & 1 << (index % 32)) != 0) continue;
            if (slot.category != sex) continue;
            GameState.abilityLevels[index / 32] |= 1 << (index % 32);
            return slot.text;
        } while (true);
    }

    /**
     * Clears the used bit of the first used entry whose text equals name. Nothing changes if no
     * used entry matches. name must be non-null because equals is called on it.
     */
    public final void releaseName(String name) {
        for (int i = 0; i < memberNames.length; i++) {
            TextSlot slot = memberNames[i];
            if ((GameState.abilityLevels[i / 32] & 1 << (i % 32)) != 0 && name.equals(slot.text)) {
                GameState.abilityLevels[i / 32] &= ~(1 << (i % 32));
                return;
            }
        }

    }

    /**
     * Does nothing while the screen is already shown, so a change of mode, backdrop or overlay
     * needs hideScreen first. Needs layoutMode, GameState.backdropType and GameState.overlayType
     * set beforehand, as applyLevelLayout does.
     */
    public final void showScreen() {
        if (screenShown) return;
        sprites[13].setVisible(true);
        sprites[14].setVisible(true);
        sprites[15].setVisible(true);
        sprites[16].setVisible(true);
        for (int i = 0; i < 10; i++)
            sprites[i + 17].setVisible(true);

        // The two background images are loaded from the per-mode tables only when the mode differs
        // from the one loaded last.
        if (loadedLayoutMode != layoutMode) {
            GameScreen2.loadBitmap(0, backgroundImages[layoutMode]);
            GameScreen2.loadBitmap(1, sceneryImages[layoutMode]);
            loadedLayoutMode = layoutMode;
        }
        // Even modes use only the top-left quadrant and clear the images of the other three. Odd
        // modes clip all four, to 320x240, 160x240, 320x120 and 160x120, so together they cover
        // 480x360.
        if (layoutMode % 2 == 0) {
            sprites[13].setImageRegion(0, 1, new Rect(0, 0, 320, 240));
            sprites[14].setImage(-1);
            sprites[15].setImage(-1);
            sprites[16].setImage(-1);
        } else {
            sprites[13].setImageRegion(0, 1, new Rect(0, 0, 320, 240));
            sprites[14].setImageRegion(0, 1, new Rect(0, 0, 160, 240));
            sprites[15].setImageRegion(0, 1, new Rect(0, 0, 320, 120));
            sprites[16].setImageRegion(0, 1, new Rect(0, 0, 160, 120));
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
            sprites[j + 17].startSequence(-1, 1);
            sprites[j + 17].setVisible(false);
            sprites[j + 17].stopSequence();
        }

        switch (layoutMode) {
            case 0:
                GameScreen2.applyLayouts(sprites, layoutMode0);
                break;

            case 2:
                GameScreen2.applyLayouts(sprites, layoutMode2);
                break;

            case 3:
                GameScreen2.applyLayouts(sprites, layoutMode3);
                break;

            case 4:
                GameScreen2.applyLayouts(sprites, layoutMode4);
                break;

            case 6:
                GameScreen2.applyLayouts(sprites, layoutMode6);
                break;

            case 8:
                GameScreen2.applyLayouts(sprites, layoutMode8);
                break;

            case 12:
                GameScreen2.applyLayouts(sprites, layoutMode12);
                break;

            case 14:
                GameScreen2.applyLayouts(sprites, layoutMode14);
                break;
        }
        // Scenery the layout left at depth 0 gets a depth from its y. Example: y = 100 gives 24576
        // - 1000 = 23576.
        for (int i = 0; i < 10; i++) {
            if (sprites[i + 17].getDepth() != 0)
                continue;
            Point position = sprites[i + 17].getPosition();
            sprites[i + 17].setDepth(24576 - position.y * 10);
        }

        // Old ambient effects are stopped before new ones spawn, so repeated shows do not stack
        // them.
        shownBackdrop = GameState.backdropType;
        finishEffectsByType(6);
        finishEffectsByType(7);
        finishEffectsByType(8);
        switch (shownBackdrop) {
            case 3: // '\003'
                // Backdrop 3 spreads 17 effects at x = 40, 65, ... 440 with random subtypes 0 to 2
                // and random last arguments, plus three type 7 effects at x = 50, 110 and 170.
                for (int i = 0; i < 17; i++)
                    spawnEffectRaw(6, 0 + GameScreen2.nextRandom() % 3, 40 + i * 25, 0, 18432, GameScreen2.nextRandom() % 10);

                for (int i = 0; i < 3; i++)
                    spawnEffectRaw(7, 0, 50 + i * 60, 0, 18432, i * 20);

                break;

            case 2: // '\002'
                for (int i = 0; i < 15; i++)
                    spawnEffectRaw(8, 2, 40 + i * 20, 0, 18432, GameScreen2.nextRandom() % 10);

                for (int i = 0; i < 5; i++)
                    spawnEffectRaw(8, 0, 80 + i * 40, 0, 18432, 5 + GameScreen2.nextRandom() % 10);

                break;
        }
        // Overlay images 8 to 12 are released only when the overlay type changes, and not on the
        // first show, when the cached type is still -1.
        if (shownOverlay != GameState.overlayType && shownOverlay != -1) {
            GameScreen2.releaseBitmap(8);
            GameScreen2.releaseBitmap(9);
            GameScreen2.releaseBitmap(10);
            GameScreen2.releaseBitmap(11);
            GameScreen2.releaseBitmap(12);
        }
        shownOverlay = GameState.overlayType;
        finishEffectsByType(9);
        finishEffectsByType(5);
        finishEffectsByType(13);
        finishEffectsByType(14);
        finishEffectsByType(16);
        switch (shownOverlay) {
            case 4: // '\004'
                GameScreen2.loadBitmap(11, 113);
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
                GameScreen2.loadBitmap(12, 114);
                // The overlay 6/7 effects spawn only for even layout modes. Odd modes get the
                // image but no effects.
                switch (layoutMode) {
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
                GameScreen2.loadBitmap(10, 117);
                // Four type 13 effects at x = 40, 120, 200 and 280, with subtypes 0, 2, 4 and 6
                // from i << 1.
                for (int i = 0; i < 4; i++)
                    spawnEffectRaw(13, i << 1, i * 80 + 40, 250, 18432, 0);

                for (int i = 0; i < 15; i++)
                    spawnEffectRaw(9, 2, 40 + i * 20, 0, 18432, GameScreen2.nextRandom() % 10);

                break;

            case 2: // '\002'
                GameScreen2.loadBitmap(8, 115);
                GameScreen2.loadBitmap(9, 116);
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
     * modeByIndex holds two modes per level, at terrain * 2 + variant. Example: terrain 3 with variant = 1
     * reads entry 7. Backdrop and overlay types come from the board's attributes 7 and 10 and only
     * take effect at the next showScreen.
     */
    private void applyLevelLayout(Unit cell, int variant) {
        int terrain = cell.getTerrain();

        layoutMode = modeByIndex[(terrain << 1) + variant];
        GameState.backdropType = cell.data[7];
        GameState.overlayType = cell.data[10];
    }

    public final int spawnEffect(int type, int subtype, Point2 point, int depth) {
        return spawnEffectRaw(type, subtype, point.x, point.y, depth, 0);
    }

    /**
     * Ignores its last two arguments and always passes depth 0 and a final argument of 0.
     */
    private int spawnEffectAt(int type, int subtype, Point point, int ignoredDepth, int ignoredDelay) {
        return spawnEffectRaw(type, subtype, point.x, point.y, 0, 0);
    }

    private int spawnEffectSimple(int type, int subtype, int x, int y, int depth) {
        return spawnEffectRaw(type, subtype, x, y, depth, 0);
    }

    /**
     * Takes the first inactive slot of the 40, sets position and depth, then starts it with
     * the given delay. Returns the slot index, or -1 when every slot is active
     * and nothing is spawned.
     */
    public static int spawnEffectRaw(int typeId, int subtype, int x, int y, int depth, int delay) {
        for (int i = 0; i < 40; i++) {
            if (!effects[i].isActive()) {
                effects[i].setOrigin(x, y);
                effects[i].setDepth(depth);
                effects[i].start(typeId, subtype, delay);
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
                effects[i].endEffect();
        }
    }

    /**
     * spriteLayout has 13 rows of five ints: x, y, the roster flag that must be set, tile, and
     * depth. A depth of 0 means one is derived from y. Example: y = 120 gives 24576 - 1200 =
     * 23376.
     */
    public static void layoutSprites() {
        for (int i = 0; i < 13; i++) {
            if (tribe.hasFlag(spriteLayout[i * 5 + 2])) {
                sprites[i + 0].startLoop(spriteLayout[i * 5 + 3]);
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
     * condition / 32 in GameState.upgradeLevels.
     */
    private boolean checkUnlockCondition(int condition) {
        boolean unlockConditionMet = false;
        if (isUnlocked(condition))
            return false;
        int actorCount = tribe.data[9];
        Unit cell = tribe.getCell();
        int cellCondition = cell.data[10];
        int cellStance = cell.data[7];
        int stage = GameState.unlockCount;
        switch (condition) {
            case 7: // '\007'
                if (tribe.data[40] > 0) unlockConditionMet = true;
                break;

            case 8: // '\b'
                if (!tribe.hasMildClimate()) unlockConditionMet = true;
                break;

            case 9: // '\t'
                if (stage == 1) unlockConditionMet = true;
                break;

            case 10: // '\n'
                if (stage == 2) unlockConditionMet = true;
                break;

            case 11: // '\013'
                if (stage == 3) unlockConditionMet = true;
                break;

            case 12: // '\f'
                if (stage == 4) unlockConditionMet = true;
                break;

            case 13: // '\r'
                if (stage == 5)
                    unlockConditionMet = true;
                break;

            case 14: // '\016'
                if (stage == 6)
                    unlockConditionMet = true;
                break;

            case 15: // '\017'
                if (stage == 7)
                    unlockConditionMet = true;
                break;

            case 16: // '\020'
                // Met if any roster member has attribute 18 equal to 0. Members are read from
                // index 0 up to the roster's attribute 9.
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    Creature actor = tribe.getUnit(actorIndex);
                    if (actor.data[18] == 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 17: // '\021'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    Creature actor = tribe.getUnit(actorIndex);
                    if (actor.data[40] > 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 18: // '\022'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    Creature actor = tribe.getUnit(actorIndex);
                    if (actor.getStage() == 1) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 19: // '\023'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    Creature actor = tribe.getUnit(actorIndex);
                    if (actor.getStage() == 5) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 20: // '\024'
                if (tribe.countPregnant() > 0) unlockConditionMet = true;
                break;

            case 21: // '\025'
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    Creature actor = tribe.getUnit(actorIndex);
                    if (actor.data[41] > 0 || actor.data[39] > 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 22: // '\026'
                if (tribe.findLeader() == null) unlockConditionMet = true;
                break;

            case 23: // '\027'
                if (cell.data[18] <= 10) unlockConditionMet = true;
                break;

            case 25: // '\031'
                if (cellStance == 2) unlockConditionMet = true;
                break;

            case 26: // '\032'
                if (cellStance == 1) unlockConditionMet = true;
                break;

            case 28: // '\034'
                // Met if any of the four neighbouring cells of the current board cell has a
                // nonzero count(0).
                for (int slot = 0; slot < 4; slot++) {
                    Unit neighbour = cell.getSlot(slot);
                    if (neighbour.getStat(0) > 0) {
                        unlockConditionMet = true;
                        break;
                    }
                }

                break;

            case 29: // '\035'
                if (cellCondition == 2) unlockConditionMet = true;
                break;

            case 30: // '\036'
                if (cellCondition == 4) unlockConditionMet = true;
                break;

            case 31: // '\037'
                if (cellCondition == 7 || cellCondition == 6) unlockConditionMet = true;
                break;

            case 32: // ' '
                if (cellCondition == 3) unlockConditionMet = true;
                break;

            case 34: // '"'
                if (cellCondition == 1) unlockConditionMet = true;
                // Met if the current cell's attribute 10 is 1 or any of the four neighbours has
                // it. All four neighbours are always checked.
                for (int slot = 0; slot < 4; slot++) {
                    Unit neighbour = cell.getSlot(slot);
                    if (neighbour.data[10] == 1) unlockConditionMet = true;
                }

                break;

            case 35: // '#'
                if (board.data[4] >= 130) unlockConditionMet = true;
                break;

            case 36: // '$'
                if (cellStance == 3) unlockConditionMet = true;
                break;

            case 38: // '&'
                if (tribe.countBySex(0) == 0 || tribe.countBySex(1) == 0) unlockConditionMet = true;
                break;

            case 39: // '\''
                if (tribe.hasFlag(13)) unlockConditionMet = true;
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
                if (tribe.hasFlag(3)) unlockConditionMet = true;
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
            GameState.upgradeLevels[condition / 32] |=
                    1 << (condition % 32);
        }
        return unlockConditionMet;
    }

    /**
     * Tests bit condition % 32 of word condition / 32. Example: condition 40 is bit 8 of word 1.
     */
    private static boolean isUnlocked(int condition) {
        if ((GameState.upgradeLevels[condition / 32] & 1 << (condition % 32)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets the given event in all five record flag sets. hideHudPanels clears it in the same
     * five.
     */
    private static void showHudPanels(int eventId) {
        GameState.hud.showCellPanel(eventId);
        GameState.hud.showCounters(eventId);
        GameState.hud.showBoard(eventId);
        GameState.hud.showDatePanel(eventId);
        GameState.hud.showResourceStrip(eventId);
    }

    private static void hideHudPanels(int eventId) {
        GameState.hud.hideCellPanel(eventId);
        GameState.hud.hideCounters(eventId);
        GameState.hud.hideBoard(eventId);
        GameState.hud.hideDatePanel(eventId);
        GameState.hud.hideResourceStrip(eventId);
    }

    private void hideMemberInfo() {
        GameState.hud.hideMemberCard(3);
    }

    /**
     * Publishes the board, date, roster score and status to GameState every call. The stats block
     * is only refreshed while the level is not done, so the last values before completion stay in
     * place. The stats indices do not follow the getDeaths and getCount argument order, so keep
     * the mapping when editing.
     */
    private void syncGameState() {
        GameState.board = board;
        GameState.musicEnabled = board.data[5];
        GameState.year = board.data[4];
        GameState.foodCount = tribe.sumFood();
        GameState.stoneCount = tribe.data[41];
        GameState.tribe = tribe;
        if (!isLevelDone()) {
            GameState.statsTable[0] = tribe.getStat(0);
            GameState.statsTable[1] = tribe.getStat(1);
            GameState.statsTable[2] = tribe.getStat(2);
            GameState.statsTable[3] = tribe.getDeaths(4);
            GameState.statsTable[5] = tribe.getDeaths(1);
            GameState.statsTable[6] = tribe.getDeaths(2);
            GameState.statsTable[4] = tribe.getDeaths(3);
            GameState.statsTable[7] = tribe.data[70];
            GameState.statsTable[8] = tribe.data[71];
            GameState.statsTable[9] = tribe.getCount(4);
            GameState.statsTable[10] = tribe.getCount(3);
            GameState.statsTable[11] = tribe.getCount(2);
            GameState.statsTable[12] = tribe.getCount(1);
            GameState.statsTable[13] = tribe.getCount(6);
            GameState.statsTable[14] = tribe.getCount(5);
            GameState.statsTable[15] = tribe.getCount(7);
            GameState.statsTable[16] = tribe.getCount(0);
            GameState.statsTable[17] = tribe.getCount(8);
            GameState.statsTable[18] = tribe.data[76];
        }
    }

    /**
     * Writes the board, then all 90 board cells (columns 0 to 8 of rows 0 to 9), the roster, and
     * then each roster member into GameState.dataTable. Each copyOut call gets the running
     * value in offset as its offset, and its return value is added to that value. Bit 0 of
     * GameState.flagBits records whether the field is not empty, and then save slot 1 is written.
     */
    private void saveGame() {
        int offset = 0;
        offset = board.copyOut(GameState.dataTable, 0);
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                Unit cell = board.getCell(col, row);
                offset += cell.copyOut(GameState.dataTable, offset);
            }
        }

        offset += tribe.copyOut(GameState.dataTable, offset);
        int actorCount = tribe.data[9];
        for (int i = 0; i < actorCount; i++) {
            Creature actor = tribe.getUnit(i);
            offset += actor.copyOut(GameState.dataTable, offset);
        }

        if (isTribeEmpty())
            GameState.flagBits &= ~1;
        else
            GameState.flagBits |= 1;
        GameState.writeState(1);
    }

    /**
     * Plays music track 2 when the roster has flag 8, otherwise track 3.
     */
    public static void playMapMusic() {
        if (tribe.hasFlag(8))
            GameScreen2.playMidi(2, true);
        else
            GameScreen2.playMidi(3, true);
    }

    public static void stopMusic() {
        GameScreen2.stopSound();
    }

    /**
     * Flag 8 allows only one insertion. The first call puts the score above the first lower entry,
     * shifts the rest down and drops the last. Example: [500,400,300,200,100] with 350 becomes
     * [500,400,350,300,200] and returns 2. A score higher than none returns 5. Later calls only
     * look up the score's rank, searching from the bottom, with 5 meaning not listed.
     */
    private static int insertHighScore(int score) {
        if ((GameState.flagBits & 8) == 0) {
            GameState.flagBits |= 8;
            int tempScores[] = new int[5];
            for (int i = 0; i < 5; i++)
                tempScores[i] = GameState.highScores[i];

            for (int rank = 0; rank < 5; rank++) {
                if (GameState.highScores[rank] < score) {
                    GameState.highScores[rank] = score;
                    for (int j = rank + 1; j < 5; j++)
                        GameState.highScores[j] = tempScores[j - 1];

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
     * The log holds up to 90 entries in 20-character slots of GameState.textBuffer, starting at
     * logCount * 20; a longer caption is cut at 20 characters. Entry 89 always gets a fixed closing
     * caption instead of text. Calls after the level is done or after 90 entries are ignored.
     */
    public final void appendStatusLine(String text) {
        if (isLevelDone()) return;

        if (GameState.logCount >= 90) {
            return;
        }

        if (GameState.logCount == 89)
            caption = "截止为止...";
        else
            caption = (new StringBuffer(String.valueOf(TextUtil.formatNumber(GameState.year, 3, true, true)))).append("年").append(TextUtil.quarterName(GameState.musicEnabled)).append(" ").append(text).toString();

        int captionLength = caption.length();
        for (int i = 0; i < captionLength && i < 20; i++) {
            int index = GameState.logCount * 20 + i;
            GameState.textBuffer[index] = caption.charAt(i);
        }
        GameState.logCount++;
    }

    /**
     * Text accumulates in pendingText until flushText shows it. clearText empties the buffer, so call it
     * before building a new message.
     */
    public static void appendTextById(int messageId) {
        pendingText = (new StringBuffer(String.valueOf(pendingText))).append(GameScreen2.getText(messageId)).toString();
    }

    public static void appendText(String text) {
        pendingText = (new StringBuffer(String.valueOf(pendingText))).append(text).toString();
    }

    /**
     * Counts U+25BD characters as line breaks, except one in the last position. Example: "a▽b▽"
     * counts only the first, so lines is 2 and the box gets 3 as its size argument.
     */
    public static void flushText() {
        int textLength = pendingText.length();
        int lines = 1;
        for (int i = 0; i < textLength; i++) {
            if (pendingText.charAt(i) == 0x25BD && i + 1 < textLength)
                lines++;
        }

        // The size argument is always lines + 1.
        GameState.messageBox.openWithText(2, (lines + 2) - 1, pendingText);
    }

    /**
     * Hides the text box and empties the buffer, so the next message starts fresh.
     */
    public static void clearText() {
        GameState.messageBox.hide(2);
        pendingText = "";
    }

    public static boolean isTextDone() {
        return GameState.messageBox.isScrollDone();
    }

    public static boolean isTextClosed() {
        return GameState.messageBox.isClosed();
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
