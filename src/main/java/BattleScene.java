/**
 * A final subclass of Screen that holds a battle view's working state, nearly all of it in static
 * fields. Every instance therefore shares one set of rosters, sprites, cursors, counters, camera
 * points and lookup tables, and those values survive from one instance to the next unless
 * something assigns them again. Only the sprite and label lists, a few flags, the billing
 * reference, the message strings and the retry counters belong to each instance. The spawn table,
 * cost tables, angles and frame rectangles are filled when the class loads, while the other arrays
 * stay null until assigned. Being final, the class cannot be subclassed.
 */
final class BattleScene extends Screen {

    /**
     * Object references in this block start as null when the class loads, so code that reads one
     * before it is assigned gets a NullPointerException on first use.
     */
    private static AudioPlayer board;
    private static ActorRoster battleField;
    private static ActorRoster enemyArmy;
    private static ActorRoster attackerParty;
    private static ActorRoster defenderParty;
    private static GameObject[] actorSprites;
    private static GameObject activeSlot;
    /**
     * Static int fields start at zero and static booleans start false, because the language
     * supplies those defaults. Being static, they are not reset when a new instance is built, so
     * values left over from an earlier battle carry into the next.
     */
    private static int frameCounter;
    private static int frameCount;
    private static int cycle;
    private static boolean paused;
    private static int frameCount2;
    private static int cursor;
    private static int direction;
    private static int coinCount;
    private static int pendingInput;
    private static int delay;
    private static String caption;
    private static String hintB;
    /**
     * Each array field here starts as null, not empty, so any length check or indexing needs it
     * assigned first.
     */
    private static Sprite[] sprites;
    private static GridModel gridModel;
    private static Effect[] effects;
    private static Dialog dialog;
    private static MenuScreen cameraModel;
    private static int frameIndex;
    private static int bonus;
    private static Actor hero;
    private static Menu inventory;
    private static int eventKind;
    private static Actor[] chosenActors;
    private static int chosenCount;
    private static int boardCursor;
    private static int combo;
    private static int bonus2;
    private static Point chooser;
    private static boolean pauseFlagAlt;
    private static DialogBox soundPlayer;
    private static Panel panel;
    private static int buildCost;
    private static int buildLimit;
    private static int cursorIndex;
    private static int upgradeLevel;
    private static int[] choices;
    private static ActorRoster[] armies;
    private static Actor[] units;
    private static Actor[] alliedUnits;
    private static Actor[] enemyUnits;
    private static Actor leftFighter;
    private static Actor rightFighter;
    private static Actor firstActor;
    private static Actor selectedUnit;
    private static Sprite[] sprites2;
    private static TextLabel[] attackers;
    private static Point[] decorTypes;
    private static Marker[] effects2;
    private static int[] cellIndices;
    /**
     * These counters and indices share the same single static copy as the fields above them.
     */
    private static int state;
    private static int unitCount;
    private static int cursorPos;
    private static int activeCount;
    private static int countdown;
    private static int happiness;
    private static int hunger;
    private static int nextState;
    private static int aiThreshold;
    private static int choice;
    private static Point[] slotPositions;
    private static Button[] buttons;
    private static Point[] fromPos;
    private static Point[] roadTiles;
    private static Point[] stagePos;
    private static boolean retreat;
    private static boolean initialized;
    private static EventBus eventBus;
    private static Actor[] outpostArray;
    private static int outpostCount;
    private static Actor[] fallenUnits;
    private static int fallenCount;
    private static Menu[] buildingArray;
    private static int buildingCount;
    private static Group[] groups;
    private static int groupCount;
    private static int bestUnitType;
    private static int bestUnitKind;
    private static int activeIndex;
    private static int selectedId;
    private static int stageTimer;
    private static int shotIndex;
    private static int stageBonus;
    private static int blinkTimer;
    private static int accum;
    private static int accumStep;
    private static int accumLimit;
    private static int kills;
    private static int averageStat;
    private static boolean gameOver;
    private static boolean retreated;
    private static int bonusLevel;
    private static int cursorY;
    private static int[] cursorPath;
    private static GameObject attacker;
    private static GameObject defender;
    private static Point shotPos;
    private static Point downButton;
    private static Point confirmButton;
    private static Point cancelButton;
    private static Point camStart;
    private static Point camTarget;
    private static Point cursorTarget;
    private static int camSteps;
    private static int camStep;
    private static int camSeed;
    private static boolean camDone;
    private static int focusIndex;
    private static Sprite[] buttons2;

    /** Pairs of numbers, in a fixed order. */
    private static SpawnEntry[] unitSpawnTable = {
        new SpawnEntry(2,0),new SpawnEntry(3,108),new SpawnEntry(4,92),new SpawnEntry(5,106),new SpawnEntry(6,109),new SpawnEntry(13,119),
        new SpawnEntry(14,118),new SpawnEntry(19,59),new SpawnEntry(20,102),new SpawnEntry(21,91),new SpawnEntry(22,29),new SpawnEntry(99,93),
        new SpawnEntry(7,94),new SpawnEntry(16,101),new SpawnEntry(17,124),new SpawnEntry(18,105),new SpawnEntry(98,56),new SpawnEntry(145,110),
        new SpawnEntry(148,95),new SpawnEntry(149,123),new SpawnEntry(206,4),new SpawnEntry(205,1),new SpawnEntry(204,2),new SpawnEntry(203,3),new SpawnEntry(202,5)
    };

    /**
     * This has five entries, so valid indices run 0 to 4, and the values never fall as the index
     * rises. The final modifier fixes only the reference, so code can still overwrite individual
     * elements.
     */
    private static final int[] levelCosts    = {1, 1, 2, 3, 3};
    /**
     * This has six entries, so indices run 0 to 5. The last value, 10, is five times the first,
     * which is 2.
     */
    private static final int[] resourceTable = {2, 1, 1, 1, 1, 10};
    /** Four diagonal angles in degrees. */
    private static final int[] directionAngles = {225, 315, 45, 135};

    /**
     * Both rectangles are 20 by 20 and lie on the top row, where y is 0. Index 0 starts at x 120
     * and index 1 starts at x 20, so order in the array does not follow position along x.
     */
    private static final Rect[] frames  = {new Rect(120, 0, 20, 20), new Rect(20, 0, 20, 20)};

    /**
     * The lookup tables from here down have no initializer and stay null until assigned, unlike
     * the tables just above.
     */
    private static int[] pathIndexes;
    private static int[] pathXs;
    private static int[] modeByIndex;
    private static int[] scrollXTable;
    private static int[] scrollYTable;
    private static int[] spriteLayout;
    private static int[] cellTable;
    private static int[] offsetTable;
    private static Layer[] layers;
    private static TextDef[] headerTexts;
    private static TextDef[] bodyTexts;
    private static TextDef[] footerTexts;
    private static TextDef[] labelTexts;
    private static TextDef[] buttonTexts;
    private static TextDef[] titleTexts;
    private static TextDef[] captionTexts;
    private static TextDef[] noteTexts;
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
     * These two arrays are separate from unitSpawnTable and are null until assigned. Filling one
     * does not change the fixed table.
     */
    private static SpawnEntry[] entries;
    private static SpawnEntry[] extraEntries;

    /**
     * These public static fields can be read or written by any class with no guard around them,
     * and each starts at zero.
     */
    public static int baseX;
    public static int gridTop;
    public static int baseY;
    public static int cameraY;
    public static int expEarned;
    public static int foodCount;
    public static int fadeLevel;
    public static int blinkTimer2;

    /**
     * This list and the one below belong to each instance, unlike the shared static arrays, and
     * they start as null.
     */
    private Sprite[] spriteList;
    private TextLabel[] labelList;

	//////////////////////////////////////////////////////属性/////////////////////////////////////////////////
    private boolean active;
    /**
     * This flag starts false for each new instance until it is set.
     */
    private boolean networkOnline;
    /**
     * This reference is null until assigned, so any call through it must come after that
     * assignment.
     */
    private Billing  billing;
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
    private boolean cs = false;
    /**
     * Both retry fields start at zero for every instance, so they carry no limit until maxRetries
     * is assigned.
     */
    private int retryCount;
    private int maxRetries;

}
