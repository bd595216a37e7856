import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How a game ends, on one new game: the level clear (the seventh era reached, state 28) opens
 * the high-score table (state 31, MenuScreen2) and 继续 goes back to the map, whose HUD shows the
 * new era's piece; then game over (the tribe gone, state 27) shows its message and ends the scene
 * with result 3, and the MIDlet with it. Reaching the seventh era or losing every member takes
 * many turns, so the era and the tribe are set directly. Between the two, the portal link opened
 * without its exit must leave the game running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
    @BeforeClass
    public static void reachTheMap() {
        GameHarness.start();
        GameHarness.toTheMap();
        GameHarness.waitFrames(10);
    }


    @Test
    public void a_levelClearOpensTheHighScoreTableAtTheNewRankAndContinueGoesBackToTheMapOfTheNewEra() {
        assertArrayEquals(new int[] { 5000, 4000, 3000, 2000, 1000 }, GameState.highScores);
        Sprite eraPiece = ((Sprite[]) GameHarness.field(GameState.hud, "sprites"))[69];
        assertSame("era 0's piece", GameScreen2.getBitmap(206), GameHarness.field(eraPiece, "image"));
        GameState.score = 3500;
        GameState.unlockCount = 7;

        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 28 && "继续".equals(GameHarness.label(0)), 10000);
        // the score takes the third place and pushes the lower ones down
        assertArrayEquals(new int[] { 5000, 4000, 3500, 3000, 2000 }, GameState.highScores);
        assertEquals(2, GameState.rank);

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.screen(MenuScreen2.class) != null, 10000);
        MenuScreen2 table = GameHarness.screen(MenuScreen2.class);
        assertEquals(31, GameHarness.scene().getState());
        assertEquals("the row marked", 2, GameHarness.field(table, "rank"));
        String shown = GameState.messages[2];
        assertTrue(shown, shown.contains("３５００"));
        GameHarness.waitUntil(() -> table.getState() == 1, 10000);
        assertEquals("继续", GameHarness.label(0));

        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 3, 10000);
        assertFalse(table.isAlive());
        assertEquals("出发", GameHarness.label(0));
        assertEquals("迁徙", GameHarness.label(1));
        GameHarness.waitFrames(20);
        assertSame("era 7's piece", GameScreen2.getBitmap(202), GameHarness.field(eraPiece, "image"));
        assertEquals("the level clear comes once", 3, GameHarness.scene().getState());
        GameHarness.assertClean();
    }

    @Test
    public void ab_theLinkOpenedWithoutExitLeavesTheGameRunning() throws Exception {
        LinkLauncher link = new LinkLauncher(false);
        link.start();
        link.join(5000);
        assertFalse(link.isAlive());
        assertFalse(GameHarness.midletEnded());
        assertTrue(GameHarness.scene().isAlive());
        GameHarness.assertClean();
    }

    @Test
    public void b_gameOverShowsItsMessageAndEndsTheSceneWithResult3AndTheMidlet() {
        BattleScene scene = GameHarness.scene();
        Squad tribe = (Squad) GameHarness.read(BattleScene.class, "tribe");
        while (tribe.data[9] > 0) {
            Creature member = tribe.getUnit(0);
            tribe.removeUnit(member);
            member.remove();
        }

        GameHarness.waitUntil(() -> scene.getState() == 27, 10000);
        GameHarness.waitFrames(5);
        assertFalse("the message is up", GameState.messageBox.isClosed());
        assertEquals("", GameHarness.label(0));
        assertEquals("", GameHarness.label(1));
        // The score goes into the table once a game: the level clear put it there already.
        assertArrayEquals(new int[] { 5000, 4000, 3500, 3000, 2000 }, GameState.highScores);
        assertEquals(2, GameState.rank);
        GameHarness.waitFrames(30);
        assertTrue("the message waits for the key", scene.isAlive());

        assertFalse(GameHarness.midletEnded());
        GameHarness.pressToEnd(GameHarness.FIRE);
        GameHarness.waitUntil(() -> !scene.isAlive(), 10000);
        assertEquals(3, scene.getResult());
        GameHarness.waitUntil(GameHarness::midletEnded, 10000);
        assertNull(GameHarness.scene());
        GameHarness.assertClean();
    }
}
