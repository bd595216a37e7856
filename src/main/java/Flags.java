/**
 * Holds bit flags in one int that setFlag sets, clearFlag clears and hasFlag tests.
 */
class Flags {
    protected int flags;

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public Flags() {
		flags = 0;
	}
}
