/**
 * One step of a sprite sequence: the region-less constructor always yields duration 0 and anchor
 * 0, the region one anchor 8; both ignore their anchor and transform codes.
 */
final class Frame {
    public boolean hasRegion;
    public Rect region;
    public int imageId;
    public int duration;
    public int transform;
    public int anchor;

    public Frame(int delay, int index, int anchorCode, int transformCode) {
        duration = 0;
        imageId = index;
        anchor = 0;
        transform = 0;
        hasRegion = false;
    }

    public Frame(int delay, int index, Rect region, int anchorCode, int transformCode) {
        duration = delay;
        imageId = index;
        anchor = 8;
        transform = 0;
        this.region = region;
        hasRegion = true;
    }
}
