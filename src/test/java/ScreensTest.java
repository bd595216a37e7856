import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shared screens over the map, on one new game: the message box on the first script, the
 * HUD on the map, the pooled effects, and last the dialog that * opens (its 确定 ends the scene
 * and the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    /** Seven lines: the script box shows five at a time, so it has two pages. */
    static final String LONG_TEXT = "1\u25BD2\u25BD3\u25BD4\u25BD5\u25BD6\u25BD7\u25BD";

    @BeforeClass
    public static void startAGame() {
        GameHarness.start();
        // The texts are empty placeholders, so the first script (text 1) gets a two-page text of
        // the test's own, and the party is put on the map's corner column and row, so the HUD's
        // 3x3 board must wrap. Both are written while the chief is being chosen, before the
        // first frame of the map, which places the party itself.
        ((String[]) GameHarness.read(GameScreen2.class, "texts"))[1] = LONG_TEXT;
        GameState.tribePosition.x = 8;
        GameState.tribePosition.y = 9;
    }

    @Test
    public void a_messageBoxOpensPagesOnFireAndCloses() {
        MessageBox box = GameState.messageBox;
        GameHarness.pressUntil(GameHarness.FIRE,
                () -> GameHarness.scene().getState() == 1 && box.isIdle(), 20);
        ScrollText body = ((ScrollText[]) GameHarness.field(box, "texts"))[0];
        assertEquals(LONG_TEXT, GameHarness.field(body, "text"));
        assertEquals(0, GameHarness.field(body, "firstLine"));
        assertFalse(box.isScrollDone());

        // With a scroll delay, a text shows one more character every that many frames.
        ScrollText slow = new ScrollText();
        slow.setText("ab", 2);
        slow.update();
        assertEquals(0, GameHarness.field(slow, "visibleChars"));
        slow.update();
        assertEquals(1, GameHarness.field(slow, "visibleChars"));

        GameHarness.press(GameHarness.FIRE);
        assertEquals("FIRE turns to the next five lines", 5, GameHarness.field(body, "firstLine"));
        assertTrue("the box stays open on the last page", box.isIdle());
        assertTrue(box.isScrollDone());

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> box.isClosed() || GameHarness.field(body, "text") != LONG_TEXT, 5000);
        GameHarness.toTheMap();
        GameHarness.assertClean();
    }

    @Test
    public void b_hudShowsTheMapPanelsAndTheWrappedBoardAroundTheParty() {
        GameHarness.waitFrames(15);
        GameScreen hud = GameState.hud;
        assertEquals("tile panel, counters, board, date and tile strip", 0x7C, GameHarness.field(hud, "shownPanels"));
        Sprite[] sprites = (Sprite[]) GameHarness.field(hud, "sprites");
        Rect[] cellRects = (Rect[]) GameHarness.read(GameScreen.class, "cellRects");
        PuzzleBoard board = (PuzzleBoard) GameHarness.read(BattleScene.class, "board");
        int[] columns = { 7, 8, 0 };
        int[] rows = { 8, 9, 0 };
        for (int i = 0; i < 9; i++) {
            Rect expected = cellRects[board.getCell(columns[i % 3], rows[i / 3]).getTerrain()];
            Point2 region = (Point2) GameHarness.field(sprites[27 + i], "regionOrigin");
            assertEquals("board cell " + i, expected.x + "," + expected.y, region.x + "," + region.y);
            assertEquals(224 + (i % 3) * 27, sprites[27 + i].getPosition().x);
            assertEquals(5 + (i / 3) * 19, sprites[27 + i].getPosition().y);
            assertTrue(sprites[27 + i].isVisible());
        }
        // The date panel: the year in three digits.
        Rect[] digitRects = (Rect[]) GameHarness.read(GameScreen.class, "digitRects");
        int year = GameState.year;
        for (int i = 0; i < 3; i++) {
            int digit = (i == 0 ? year / 100 : i == 1 ? year / 10 : year) % 10;
            assertEquals(digitRects[digit].x, ((Point2) GameHarness.field(sprites[72 + i], "regionOrigin")).x);
        }
        assertEquals(4, sprites[69].getPosition().y);
        GameHarness.assertClean();
    }

    @Test
    public void c_pooledEffectsRunAndFreeTheirSlot() {
        // No state of the map plays an effect, so they are started through the scene's pool as
        // the turn's events start them; the engine then runs them.
        EffectPlayer[] pool = (EffectPlayer[]) GameHarness.read(BattleScene.class, "effects");
        int slot = BattleScene.spawnEffectRaw(2, 42, 120, 160, 0x4000, 3);
        assertTrue(slot >= 0);
        EffectPlayer number = pool[slot];
        Sprite[] digits = (Sprite[]) GameHarness.field(number, "sprites");
        assertTrue(number.isActive());
        assertEquals(2, number.getType());
        GameHarness.waitFrames(8);
        assertTrue("two digits rise", digits[0].isVisible() && digits[1].isVisible());
        assertTrue(digits[0].getPosition().y < 160);
        GameHarness.waitUntil(() -> !number.isActive(), 3000);
        assertFalse(digits[0].isVisible());
        assertEquals("the freed slot is the first taken again", slot, BattleScene.spawnEffectRaw(8, 0, 120, 160, 0x4000, 0));

        // A sparkle loops until the scene ends every effect of its type.
        GameHarness.waitFrames(40);
        assertTrue(number.isActive());
        BattleScene.finishEffectsByType(8);
        GameHarness.waitFrames(2);
        assertFalse(number.isActive());
        GameHarness.assertClean();
    }

    @Test
    public void d_starOpensTheDialogWhoseBackReturnsAndWhoseOkEndsTheSceneAndTheMidlet() {
        GameHarness.press(GameHarness.STAR);
        GameHarness.waitUntil(() -> GameHarness.screen(DialogModel.class) != null && "确定".equals(GameHarness.label(0)), 5000);
        assertEquals(26, GameHarness.scene().getState());
        assertEquals("返回", GameHarness.label(1));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 3, 5000);
        assertNull(GameHarness.screen(DialogModel.class));
        assertEquals("迁徙", GameHarness.label(1));

        GameHarness.press(GameHarness.STAR);
        GameHarness.waitUntil(() -> GameHarness.screen(DialogModel.class) != null && "确定".equals(GameHarness.label(0)), 5000);
        BattleScene scene = GameHarness.scene();
        GameHarness.pressToEnd(GameHarness.LEFT_SOFT);
        GameHarness.waitUntil(() -> !scene.isAlive(), 5000);
        assertEquals(4, scene.getResult());
        GameHarness.waitUntil(GameHarness::midletEnded, 5000);
        assertNull(GameHarness.scene());
        assertNotNull(GameState.messageBox);
        GameHarness.assertClean();
    }
}
