final class Frame {
    public boolean hasRegion;
    public Rect region;
    public int frameIndex;
    public int repeatCount;
    public int nextIndex;
    public int frameLength;

    public Frame(int delay, int index, int anchor, int alpha) {
        repeatCount = 0;
        frameIndex = index;
        frameLength = 0;
        nextIndex = 0;
        hasRegion = false;
    }

    public Frame(int repeat, int index, Rect region, int anchor, int alpha) {
        repeatCount = repeat;
        frameIndex = index;
        frameLength = 8;
        nextIndex = 0;
        this.region = region;
        hasRegion = true;
    }
}
