/**
 * Bit set in one int: set, clear and test masks, where hasFlag is true if any masked bit is set.
 */
class FlagHolder {
    protected int flags = 0;

    public FlagHolder() {}

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
