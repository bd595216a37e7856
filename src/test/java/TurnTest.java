import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The turn: 出发 (depart) on the map runs BattleScene state 7 through the sub-states of its turnSequence
 * table (moving, events, the hunt, gathering, training, the end-of-turn report, pairing, births,
 * next month, end of turn) and comes back to the map. One game for the class; each test starts
 * and ends on the map.
 */
public class TurnTest {
    @BeforeClass
    public static void startOnTheMap() {
        GameHarness.start();
        GameHarness.toTheMap();
    }

    static PuzzleBoard board() {
        return (PuzzleBoard) GameHarness.read(BattleScene.class, "board");
    }

    static Squad tribe() {
        return (Squad) GameHarness.read(BattleScene.class, "tribe");
    }

    /**
     * Presses FIRE about once a second (the hunt and the messages ask for it) until the map is
     * back. The report slides its members out for 14 frames after a key and starts again on the
     * next key, so a faster pace would keep it waiting.
     */
    static void finishTurn() {
        for (int i = 0; i < 300 && GameHarness.scene().getState() != 3; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFrames(6);
        }
        assertEquals("back on the map", 3, GameHarness.scene().getState());
    }

    @Test
    public void departRunsATurnAndReturnsToTheMapAMonthLater() {
        int quarter = board().data[5];
        int year = board().data[4];

        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue("the turn started", GameHarness.scene().getState() != 3);
        finishTurn();

        assertEquals((quarter + 1) % 4, board().data[5]);
        assertEquals(quarter == 3 ? year + 1 : year, board().data[4]);
        // the HUD's date is published from the board
        assertEquals(board().data[5], GameState.musicEnabled);
        assertEquals("出发", GameHarness.label(0));
        assertEquals("迁徙", GameHarness.label(1));
        GameHarness.assertClean();
    }

    @Test
    public void endOfTurnReportWaitsForTheKeyThenGivesTheMembersBack() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        // Members of job 3 (every member of a new game) are shown in the report (state 12); its
        // last phase names them and waits for the player.
        for (int i = 0; i < 200 && GameHarness.screen(GameScreen3.class) == null; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFrames(6);
        }
        assertEquals(12, GameHarness.scene().getState());
        GameScreen3 report = GameHarness.screen(GameScreen3.class);
        assertNotNull(report);
        // the report takes its members out of the tribe while it runs
        Creature[] shown = java.util.Arrays.copyOf((Creature[]) GameHarness.read(GameScreen3.class, "members"),
                (Integer) GameHarness.read(GameScreen3.class, "memberCount"));
        int[] turnsSeen = new int[shown.length];
        for (int i = 0; i < shown.length; i++) {
            turnsSeen[i] = shown[i].data[42];
        }
        GameHarness.waitUntil(() -> report.getState() == 12, 20000);
        GameHarness.waitFrames(60);
        assertEquals("the message stays until the key", 12, report.getState());
        assertTrue(report.isAlive());

        for (int i = 0; i < 20 && report.isAlive(); i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFrames(20);
        }
        assertNull(GameHarness.screen(GameScreen3.class));
        finishTurn();
        // back in the tribe, each a turn older in the report's count
        for (int i = 0; i < shown.length; i++) {
            assertEquals(tribe().data[1], shown[i].data[29]);
            assertEquals(turnsSeen[i] + 1, shown[i].data[42]);
        }
        GameHarness.assertClean();
    }
}
