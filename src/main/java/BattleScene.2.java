/**
 * A battle screen whose static fields hold all of its state, so constructing or loading a second
 * instance overwrites the first one's data. The constructor only records its argument, and the
 * real setup happens in load. load zeroes the shared counters, makes this scene
 * GameState.activeScene, clears the dialog, grid and camera references, and loads images. It then
 * creates 27 sprites, a 192-slot actor-sprite array, a registered GameScreen and 40 registered
 * effects. unload undoes this in reverse: it disposes actor sprites below frameCounter, releases
 * sprites and images, and clears activeScene. The constant tables below are fixed data that load
 * and unload never read.
 */
final class BattleScene extends Screen {

	private static AudioPlayer board;

	/* state */

	private static GameObject[] actorSprites;
	/**
	 * Neither load nor unload assigns this, so it keeps whatever value it held before.
	 */
	private static GameObject	  activeSlot;
	/**
	 * Count of the used slots at the front of actorSprites. load resets it to 0, and unload
	 * disposes only the indices below it.
	 */
	private static int frameCounter;
	/**
	 * Holds the constructor's argument. load never resets it, so it survives loading until another
	 * BattleScene is constructed.
	 */
	private static int frameCount;
	private static int tickCount;
	private static boolean paused;
	private static int frameCount2;
	/**
	 * load sets this to -2, a separate starting value from the -1 given to frameCount2.
	 */
	private static int cursor;
	private static int rowIndex;
	private static int columnIndex;
	private static String caption;
	private static String hintB;
	/**
	 * Created by load with exactly 27 entries and released and nulled by unload, so it is null
	 * outside a load/unload pair.
	 */
	private static Sprite[] sprites;

	/* core objects */

	private static GridModel gridModel;

	/**
	 * Filled by load with 40 Effect objects, each registered with this scene. unload drops the
	 * array but does not release the individual effects here.
	 */
	private static Effect[] effects;

	private static Dialog dialog;

	private static MenuScreen cameraModel;

	private static Actor[] alliedUnits;
	private static Actor[] bombSlots;
	private static Actor leftFighter;

	/**
	 * Like most fields in this block, neither load nor unload assigns these, so they carry over
	 * between scenes.
	 */
	private static int[] slotValues;
	private static int state;
	private static int happiness;

	private static Point[] fromPos;

	/**
	 * load sets this to false. Nothing shown here sets it to true.
	 */
	private static boolean initialized;

	/* lookup tables */

	// five values per entry
	private static int[] pathIndexes = {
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
	private static int[] pathXs = { 8, 30, 22, 25, 24, 18, 24, 15, 9, 24, 10, 11, 12, 13, 23, 14, 16, 24, 17, };
	/**
	 * 18 entries. Every value from 0 to 15 appears at least once, and 12 and 13 each appear twice.
	 */
	private static int[] modeByIndex = {
		 0,  1,  2,  3, 8, 9,  6,  7,
		 4,  5, 12, 13, 12, 13, 10, 11,
		14, 15
	};
	/**
	 * Parallel to scrollYTable: both have 16 entries, so they must stay the same length when
	 * either one is edited.
	 */
	private static int[] scrollXTable = { 16, 16, 15, 15, 19, 19, 17, 17, 20, 20, 18, 18, 14, 18, 17, 17 };
	private static int[] scrollYTable = { 22, 22, 21, 21, 25, 25, 23, 23, 26, 26, 24, 24, 24, 24, 23, 23 };
	// five values per entry
	private static int[] spriteLayoutData = {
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
	private static int[] levelThresholds = { 0, 600, 800, 1000, 1200, 1300, 1450, 0 };
	/**
	 * Reads as eight pairs: even indexes rise from 0 to 50000, and each is followed by a small
	 * value that also rises, from 0 to 30.
	 */
	private static int[] levelCurveA = { 0, 0, 1500, 1, 3000, 2, 5000, 3, 10000, 5, 20000, 10, 30000, 15, 50000, 30 };
	/**
	 * Each slot pairs a two-character string with a flag of 0 or 1. All the 0 entries come before
	 * all the 1 entries, so the position where the flag changes splits the table into two groups.
	 */
	private static TextSlot[] mapLayers =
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
	private static Layout[] iconLayers =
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
	 * Same corner pattern as iconLayers but at 360 by 360, and every rect is zero-sized.
	 */
	private static Layout[] buttonLayers =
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
	private static Layout[] dialogLayers =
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
	 * The first nine regions are 74 by 50 cells on a grid whose x values are 0, 74, 148 and 222
	 * and whose y values are 0 and 50; indexes 3 and 8 are the same cell. The zero-sized rects at
	 * indexes 9 and 13 separate the groups of 20 by 20 cells that follow.
	 */
	private static Rect[] cursorRegions =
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
	 * Offsets for a 3 by 3 neighbourhood in row-major order, so index = (dy+1)*3 + (dx+1). For
	 * example, (1,-1) gives 0*3 + 2 = 2, and index 4 is the zero offset (0,0).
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
	private static int[] rewardRanges = { 0, 0, 2, 2, 3, 3, 4, 4, 6, 6, 6, 6, 6, 6, 2, 2 };
	/**
	 * 30 values arranged as three rows of ten. Reading index r*10 + c selects column c of row r.
	 */
	private static int[] catchChances = {
		5, 20, 60, 50, 30, 20, 5, 3, 2, 1,
		0,  0,  8,  6,  3,  1, 0, 0, 0, 0,
		0,  0,  5,  3,  1,  0, 0, 0, 0, 0
	};
	private static int[] menuPositions = { 5, 3, 2, 1, 22, 45, 44, 1 };
	/**
	 * 20 values laid out as four rows of five.
	 */
	private static int[] unitRanges = {
			1,  5,  4,  3,  0,
			7,  6,  2,  3,  9,
			8,  4,  2, 11, 10,
		   22,  4, 13, 12,  6,
	};
	/**
	 * A permutation of 0 to 4 that swaps 0 with 1 and 2 with 3 and leaves 4 in place. Applying it
	 * twice gives back the original index.
	 */
	private static int[] exitTable = { 1, 0, 3, 2, 4 };
	private static int[] columnOffsets = { 0, -50, 50 };
	/**
	 * 36 values forming 12 triples. The first member of each triple falls steadily from 27 to 16.
	 */
	private static int[] hitTable = { 27, 18, 18, 26, 17, 17, 25, 16, 16, 24, 15, 15, 23, 11, 13, 22, 10, 12, 21, 9, 11,
		20, 8, 10, 19, 4, 8, 18, 3, 7, 17, 2, 6, 16, 1, 5 };
	private static int[] dodgeThreshold = { 180, 120, 160, 100, 80, 120, 60, 0 };
	private static int[] damageRange = { 2, 3, 1, 3, 2, 2, 0, 3, 0, 2, 1, 3, 0, 2, 0, 3 };
	private static int[] goldPerUnit = { 300, 30, 30, 1, 1, 1, 1, 50 };
	/**
	 * Has seven entries, while the spawn and bonus tables below have eight, so the same index
	 * reaches one position further in those tables than in this one.
	 */
	private static int[] spawnTypes = { 4, 3, 2, 1, 5, 6, 7 };
	private static int[] spawnChance = { 0, 20, 30, 50, 80, 40, 80, 10 };
	private static int[] spawnMax = { 1, 4, 8, 6, 7, 6, 6, 4 };
	private static int[] spawnStack = { 1, 2, 2, 4, 6, 4, 6, 1 };
	private static int[] killBonus = { 0, 20, 5, 30, 40, 40, 60, 90 };
	private static int[] rowSize = { 5, 5, 6 };
	private static ImageRef[] layoutNormal =
	{
		new ImageRef( 158, 7 ),
		new ImageRef( 157, 10 ),
		new ImageRef( 156, 12 ),
		new ImageRef( 155, 9 ),
		new ImageRef( 154, 11 ),
	};
	private static ImageRef[] exitPoints =
	{
		new ImageRef( 153, 13 ),
		new ImageRef( 152, 6 ),
		new ImageRef( 151, 8 ),
		new ImageRef( 144, 104 )
	};
	/**
	 * These public statics start at 0, except blinkTimer2, which starts at -1. load and unload
	 * never assign them.
	 */
	public static int baseX = 0;
	public static int gridTop = 0;
	public static int baseY = 0;
	public static int cameraY = 0;
	public static int expEarned = 0;
	public static int foodCount = 0;
	public static int fadeLevel = 0;
	public static int blinkTimer2 = -1;

	/* constructor */

	public BattleScene( int lev )
	{
		frameCount = lev;
	}

	public final boolean load()
	{
		// 2048 is bit 11. unload clears bit 28 and does not clear this bit.
		addFlags( 2048 );

		// Zeroes only the first 36 counters, so GameState.counters must hold at least 36 entries
		// or this throws an ArrayIndexOutOfBoundsException.
		for ( int i = 0; i < 36; i++ )
			GameState.counters[ i ] = 0;

		// Set before anything else is built, and cleared as the very last step of unload.
		GameState.activeScene = this;
		dialog = null;
		gridModel = null;
		cameraModel = null;
		paused = false;
		frameCount2 = -1;
		// Evaluates to -2.
		cursor = -1 - 1;
		caption = "";
		hintB = "";
		initialized = false;
		// unload releases the images with the same null arguments.
		Platform.loadImages( images, null, null, null, false );
		// The array is assigned inside the call, so sprites already refers to it when
		// createSprites fills it.
		Platform.createSprites( sprites = new Sprite[ 27 ] );

		// setFlags is called on every slot, so createSprites must have filled all 27 entries or
		// this throws a NullPointerException.
		for ( int i = 0; i < 27; i++ )
		{
			sprites[ i ].setFlags( 0x40000000 );
		}

		// A fresh 192-slot array whose slots stay null until something fills them. frameCounter is
		// reset next so that unload only looks at slots that were actually used.
		actorSprites = new GameObject[ 192 ];
		frameCounter = 0;
		// Registering the GameScreen under this scene ties it to the scene, and the cast assumes
		// register returns the same type it was given.
		GameState.gameScreen = ( GameScreen )Platform.register( new GameScreen(), this );
		effects = new Effect[ 40 ];

		// Every effect is registered with this scene before load returns.
		for ( int i = 0; i < 40; i++ )
		{
			effects[ i ] = ( Effect )Platform.register( new Effect(), this );
		}

		Platform.setLayer( 0 );
		// The player's state is set to 0 before its mode is set to 1, in that order.
		GameState.player.setState( 0 );
		GameState.player.setMode( 1 );

		return true;
	}

	public final void unload()
	{
		// Cleared first, before any sprite or image used by this scene is released.
		Overlay.clear();
		removeFlags( 1 << 28 );

		// Slots at or beyond frameCounter are never visited, and null slots below it are skipped.
		for ( int i = 0; i < frameCounter; i++ )
			if ( actorSprites[ i ] != null )
				actorSprites[ i ].dispose();

		// Runs after the disposals but while actorSprites still points to the array. The array
		// reference is dropped on the next line.
		updateSprites();
		actorSprites = null;
		effects = null;
		// Releases the same array that createSprites filled in load, then drops the reference to
		// it.
		Platform.releaseSprites( sprites );
		sprites = null;
		Platform.releaseImages( images, null, null, null );
		caption = null;
		hintB = null;
		GameState.activeScene = null;
	}
}
