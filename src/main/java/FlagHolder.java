class FlagHolder {
    protected int flags = 0;

    public FlagHolder() {}

    public final void setFlag(int f) {
        flags |= f;
    }

    public final void clearFlag(int f) {
        flags &= ~f;
    }

    public final boolean hasFlag(int f) {
        return (flags & f) != 0;
    }
}
