/**
 * One bitmap to load: the slot it goes into and the number of its file "/<frame>.png".
 */
final class Key {
    public int bitmapId;
    public int frame;

    public Key(int bitmapId, int frame) {
        this.bitmapId = bitmapId;
        this.frame = frame;
    }
}
