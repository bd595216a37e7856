/**
 * One animation sequence to load: its id, below 200, and its cells.
 */
final class TileData {
    public short id;
    public Frame[] frames;

    public TileData(int id, Frame[] frames) {
        this.id = (short) id;
        this.frames = frames;
    }
}
