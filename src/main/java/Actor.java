/**
 * Base class for scene objects. It has empty lifecycle hooks for subclasses to override, a removal
 * mark kept in the sign bit of a private flag word, and copying of the first count entries of
 * values to or from a shared int array.
 */
abstract class Actor {
    protected int count;
    public int[] values;
    private int flags;

    public Actor() {
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void update() {
    }

    public void onTurnEnd() {
    }

    public void destroy() {
        // Sets the removal mark before the main scene is flagged and the actor is cancelled with
        // GameScreen.
        flags |= Integer.MIN_VALUE;
        GameData.mainScene.setFlag(1073741824);
        GameScreen.cancel(this);
    }

    public final boolean isRemoved(int mask) {
        return (flags & Integer.MIN_VALUE) != 0;
    }

    public final void setAttr(int value) {
        values[3] = value;
        if (GameData.mainScene != null) {
            GameData.mainScene.setFlag(536870912);
        }
    }

    public final int copyValuesTo(int[] target, int offset) {
        // Copies exactly count entries, so target needs room up to offset + count; returning count
        // lets callers advance their offset.
        for (int i = 0; i < count; i++) {
            target[i + offset] = values[i];
        }
        return count;
    }

    public final int loadValues(int[] source, int offset) {
        for (int i = 0; i < count; i++) {
            values[i] = source[i + offset];
        }
        return count;
    }
}
