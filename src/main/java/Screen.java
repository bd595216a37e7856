/**
 * Base of every screen that GameScreen2 registers with addScreen and ticks once a frame, in
 * ascending priority. The flag word is the screen's own: bit 1 << 2 keeps the engine from
 * ticking it. A screen counts its ticks since the last state change, and ends with finish, after
 * which the engine's sweep releases it and ends the screens it owns.
 */
abstract class Screen extends Flags {
    private Screen owner;
    private int priority;
    private int state;
    private int tick;
    private int result;
    private boolean alive;

    public final void init(Screen owner) {
        this.owner = owner;
        state = 0;
        tick = 0;
        result = 0;
        alive = true;
    }

    /**
     * Called once when the screen is added; returning false refuses it.
     */
    public boolean activate() {
        return true;
    }

    public void tick() {
    }

    /**
     * Called once by the engine's sweep after finish.
     */
    public void release() {
    }

    public final Screen getOwner() {
        return owner;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
        GameScreen2.addFlags(0x100);
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Returns the ticks counted since the last state change or setTick, and counts this one.
     */
    public final int nextTick() {
        return tick++;
    }

    public final void setTick(int tick) {
        this.tick = tick;
    }

    public final int getState() {
        return state;
    }

    public final void changeState(int state) {
        this.state = state;
        tick = 0;
    }

    public final void finish(int result) {
        this.result = result;
        alive = false;
        GameScreen2.addFlags(0x80);
    }

    public final boolean isAlive() {
        return alive;
    }

    public final int getResult() {
        return result;
    }
}
