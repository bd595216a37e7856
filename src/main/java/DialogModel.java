/**
 * What the * key opens on the map (BattleScene state 26). It holds only the two ways out that its
 * caller tells apart: the left soft key ends it with result 6, on which the scene itself ends
 * (result 4), and the right soft key ends it with result 0, which goes back to the map.
 */
final class DialogModel extends Screen {
    @Override
    public final boolean activate() {
        setPriority(1792);
        return true;
    }

    @Override
    public final void tick() {
        if (nextTick() == 0) {
            GameScreen2.setLabel(0, "确定");
            GameScreen2.setLabel(1, "返回");
            return;
        }

        if (GameScreen2.isKeyPressed(2097152)) {
            GameScreen2.setLabel(0, null);
            GameScreen2.setLabel(1, null);
            finish(6);
        } else if (GameScreen2.isKeyPressed(4194304)) {
            GameScreen2.setLabel(0, null);
            GameScreen2.setLabel(1, null);
            finish(0);
        }
    }
}
