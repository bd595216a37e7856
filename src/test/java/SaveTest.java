import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The save: the image a checkpoint builds holds every entity of the game, and what the store gives
 * back equals what was written.
 */
public class SaveTest {
    @Test
    public void aSaveReadBackEqualsWhatWasWritten() {
        GameHarness.start();
        // Grid event 18 is a checkpoint: the map builds the image and stores it.
        PurchaseTest.reachGate();

        // The image lists the board, its 90 cells, the roster and each member, in that order.
        PuzzleBoard board = (PuzzleBoard) GameHarness.read(BattleScene.class, "board");
        Squad roster = (Squad) GameHarness.read(BattleScene.class, "tribe");
        int[] entities = board.data.clone();
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 9; column++) {
                entities = join(entities, board.getCell(column, row).data);
            }
        }
        entities = join(entities, roster.data);
        int members = roster.data[9];
        for (int i = 0; i < members; i++) {
            entities = join(entities, roster.getUnit(i).data);
        }
        assertArrayEquals("the image does not hold the entities", entities,
                Arrays.copyOf(GameState.dataTable, entities.length));

        String written = saved();
        int[] table = GameState.dataTable.clone();
        // Clears what the load must give back (only what the idle map does not read meanwhile).
        Arrays.fill(GameState.dataTable, 0);
        Arrays.fill(GameState.textBuffer, '\0');
        Arrays.fill(GameState.statsTable, 0);
        Arrays.fill(GameState.highScores, 0);
        GameState.tribePosition.set(0, 0);
        GameState.logCount = 0;
        BattleScene.baseX = 0;
        GameState.loadFromStore();
        assertEquals(written, saved());
        assertArrayEquals("the entities did not come back", namesAsChars(table, entities.length, members),
                namesAsChars(GameState.dataTable, entities.length, members));
        assertEquals("the field is saved as not empty", 1, GameState.flagBits & 1);
        GameHarness.assertClean();
    }

    private static String saved() {
        return "purchase " + BattleScene.baseX + "," + BattleScene.gridTop + "," + BattleScene.baseY
                + " flags " + GameState.flagBits + " scores " + Arrays.toString(GameState.highScores)
                + " level " + GameState.score + "," + GameState.unlockCount
                + " at " + GameState.tribePosition.x + "," + GameState.tribePosition.y
                + " found " + Arrays.toString(GameState.upgradeLevels) + Arrays.toString(GameState.abilityLevels)
                + " log " + GameState.logCount + ":" + new String(GameState.textBuffer)
                + " stats " + Arrays.toString(GameState.statsTable);
    }

    private static int[] join(int[] a, int[] b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Member names (slots 4 to 7 of each 59-slot member, the last records before end) as the chars
     * they are: the save keeps 16 bits of each value.
     */
    private static int[] namesAsChars(int[] table, int end, int members) {
        int[] copy = table.clone();
        for (int m = 1; m <= members; m++) {
            for (int i = 4; i < 8; i++) {
                copy[end - m * 59 + i] = (char) copy[end - m * 59 + i];
            }
        }
        return copy;
    }
}
