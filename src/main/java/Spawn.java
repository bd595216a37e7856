/**
 * One food item laid out during a gathering (BattleScene.6). variant 0 to 3 is used on most map
 * cells and 4 to 7 on cells of kind 5 and 6. Each is a 20x20 icon of bitmap 2, at the regions the
 * HUD's resource icons use, standing on its bottom centre; it is drawn in front of what stands
 * higher on the map. It stays hidden until show, and the gathering ends it with finish.
 */
final class Spawn extends Screen {
    private static final Rect[] icons = {
        new Rect(80, 0, 20, 20), new Rect(40, 20, 20, 20),
        new Rect(20, 20, 20, 20), new Rect(0, 20, 20, 20),
        new Rect(140, 20, 20, 20), new Rect(80, 20, 20, 20),
        new Rect(60, 20, 20, 20), new Rect(100, 20, 20, 20)
    };
    private int variant;
    private Sprite[] sprites;

    public Spawn(int variant) {
        this.variant = variant;
    }

    public final void setPosition(int x, int y) {
        sprites[0].setPosition(x, y);
        sprites[0].setDepth(24576 - y * 10);
    }

    public final Point getPosition() {
        return sprites[0].getPosition();
    }

    public final void show() {
        sprites[0].setVisible(true);
    }

    @Override
    public final boolean activate() {
        setPriority(1792);
        sprites = new Sprite[1];
        GameScreen2.fillSprites(sprites);
        sprites[0].setImageRegion(2, 8, icons[variant]);
        sprites[0].setVisible(false);
        return true;
    }

    @Override
    public final void release() {
        GameScreen2.releaseSprites(sprites);
        sprites = null;
    }
}
