import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's own jobs, played with the keys on one new game: the clan list with its member panel,
 * then the migration map (last, as moving to a neighbour leads into the turn).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapScreensTest {
    @BeforeClass
    public static void reachTheMap() {
        GameHarness.start();
        GameHarness.toTheMap();
        GameHarness.waitFrames(10);
    }

    @Test
    public void a_fireOpensTheClanListWhoseMemberPanelTakesItsKeys() {
        Squad clan = (Squad) GameHarness.read(BattleScene.class, "tribe");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> subState() == 2 && list() != null && list().getState() == 1, 5000);
        assertNotNull("the member panel opens with the list", GameHarness.screen(DialogBox.class));
        assertEquals("出发", GameHarness.label(0));
        assertEquals("返回", GameHarness.label(1));

        // Right in the list picks the next member, whose card the HUD shows.
        GameHarness.press(GameHarness.RIGHT);
        assertSame(clan.getUnit(1), list().getSelected());
        assertSame(clan.getUnit(1), GameState.currentUnit);
        assertTrue("member card up", (hudFlags() & 0x02) != 0);

        // FIRE opens the panel on that member. Its job's first use shows the job's script (the
        // job is locked until then), after which the list comes back.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> subState() == 3 && panel().getState() == 1, 5000);
        assertEquals(clan.getUnit(1).data[24], panel().getIndex());
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("a locked job shows its script", 1, subState());
        GameHarness.pressUntil(GameHarness.FIRE, () -> subState() == 2, 10);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> subState() == 3 && panel().getState() == 1, 5000);

        // In the panel left/right change the member and the panel follows it.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(3, subState());
        assertSame(clan.getUnit(2), GameState.currentUnit);
        assertEquals(clan.getUnit(2).data[24], panel().getIndex());
        GameHarness.press(GameHarness.LEFT);
        assertSame(clan.getUnit(1), GameState.currentUnit);

        // Down steps the member's job to the next one it can take.
        Creature member = clan.getUnit(1);
        int job = member.data[24];
        int next = job;
        for (int i = 1; i <= 5; i++) {
            if (member.canPerform((job + i) % 5)) {
                next = (job + i) % 5;
                break;
            }
        }
        GameHarness.press(GameHarness.DOWN);
        assertEquals(next, member.data[24]);
        assertEquals(next, panel().getIndex());
        assertSame("up/down leave the member as it is", member, GameState.currentUnit);

        // 返回 closes the panel and the list and goes back to the map.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 3, 5000);
        assertNull(GameHarness.screen(ItemSelector.class));
        assertNull(GameHarness.screen(DialogBox.class));
        assertEquals("迁徙", GameHarness.label(1));
        GameHarness.waitFrames(10);
        assertEquals("member card down, map panels up", 0x7C, hudFlags());
        GameHarness.assertClean();
    }

    @Test
    public void b_migrateOpensTheThreeByThreeMapAndLeadsIntoTheTurn() {
        Point2 start = new Point2(GameState.tribePosition.x, GameState.tribePosition.y);
        // A tap on the drawn 迁徙 button (y 302 to 319) acts as the right soft key.
        tap(230, 305);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 6, 5000);
        GameHarness.pressUntil(GameHarness.FIRE, () -> "返回".equals(GameHarness.label(1)), 10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 3, 5000);
        openMigrationMap();
        assertEquals("the tile panel and strip replace the map panels", 0x44, hudFlags());

        // Left moves the cursor onto the western neighbour; the party stays where it is.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(3, GameHarness.read(BattleScene.class, "boardCursor"));
        assertEquals(start.x, GameState.tribePosition.x);

        // 返回 goes back to the map unmoved, with the map's panels and no member card.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 3, 5000);
        assertEquals("迁徙", GameHarness.label(1));
        assertEquals(start.x, GameState.tribePosition.x);
        assertEquals(start.y, GameState.tribePosition.y);
        assertFalse(GameState.dirty);
        GameHarness.waitFrames(10);
        assertEquals(0x7C, hudFlags());

        // Moving onto an open neighbour and pressing FIRE leaves for the turn with that move.
        PuzzleBoard board = (PuzzleBoard) GameHarness.read(BattleScene.class, "board");
        int[][] moves = { { GameHarness.UP, 0, -1, 0 }, { GameHarness.LEFT, -1, 0, 2 },
                { GameHarness.RIGHT, 1, 0, 3 }, { GameHarness.DOWN, 0, 1, 1 } };
        int[] move = null;
        for (int[] m : moves) {
            Unit cell = board.getCell(start.x + m[1], start.y + m[2]);
            if (cell.getTerrain() != 7 && cell.data[10] != 1) {
                move = m;
                break;
            }
        }
        assertNotNull("no open neighbour", move);
        openMigrationMap();
        GameHarness.press(move[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() != 6, 5000);
        assertTrue("a move is pending", GameState.dirty);
        assertEquals(move[3], GameHarness.read(BattleScene.class, "direction"));
        assertTrue("in the turn", GameHarness.scene().getState() >= 7);
        GameHarness.assertClean();
    }

    private static void openMigrationMap() {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() == 6, 5000);
        // The first visit shows a guide first; FIRE closes it.
        GameHarness.pressUntil(GameHarness.FIRE, () -> "返回".equals(GameHarness.label(1)), 10);
        assertEquals(4, GameHarness.read(BattleScene.class, "boardCursor"));
    }

    private static void tap(int x, int y) {
        GameHarness.canvas().pointerPressed(x, y);
        GameHarness.waitFrames(2);
        GameHarness.canvas().pointerReleased(x, y);
        GameHarness.waitFrames(8);
    }

    private static int subState() {
        return (Integer) GameHarness.read(BattleScene.class, "state");
    }

    private static ItemSelector list() {
        return GameHarness.screen(ItemSelector.class);
    }

    private static DialogBox panel() {
        return GameHarness.screen(DialogBox.class);
    }

    private static int hudFlags() {
        try {
            Field f = GameScreen.class.getDeclaredField("shownPanels");
            f.setAccessible(true);
            return f.getInt(GameState.hud);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
