import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void newGameReachesTheMap() {
        GameHarness.start();
        GameHarness.pressUntil(GameHarness.FIRE, () -> GameHarness.scene().getState() == 3, 20);
        assertEquals("出发", GameHarness.label(0));
        assertEquals("迁徙", GameHarness.label(1));
        GameHarness.assertClean();
    }
}
