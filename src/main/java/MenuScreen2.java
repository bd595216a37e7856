// Screen showing the list of the five best scores.
final class MenuScreen2 extends Screen {
    /**
     * Slot 0 is the full-screen background, slot 1 is the blinking rank marker, and slots 2 to 4
     * are images along the bottom row at y = 288.
     */
    private Sprite[] sprites;
    private ScrollText[] labels;
    private int tick;
    /**
     * Sets which softkey labels are shown and which key leaves the screen: modes 0 and 1 wait on
     * key 2097152, and mode 2 waits on 4194304.
     */
    private int mode;
    private int rank;

    public MenuScreen2(int mode, int rank) {
        this.mode = mode;
        this.rank = rank;
    }

    @Override
    public final boolean activate() {
        setPriority(1792);
        this.sprites = new Sprite[5];
        GameScreen2.fillSprites(this.sprites);

        this.sprites[0].setColor(15854563);
        // The background fills the whole 240 by 320 area at depth 28672, and every other element
        // here uses 28671.
        this.sprites[0].setSize(240, 320);
        this.sprites[0].setPosition(0, 0);
        this.sprites[0].setDepth(28672);

        this.sprites[2].setImage(42, 0);
        this.sprites[2].setPosition(208, 288);
        this.sprites[2].setDepth(28671);

        this.sprites[3].setImage(79, 1);
        this.sprites[3].setPosition(182, 288);
        this.sprites[3].setDepth(28671);

        this.sprites[4].setImage(90, 2);
        this.sprites[4].setPosition(156, 288);
        this.sprites[4].setDepth(28671);

        this.sprites[1].setImageRegion(162, 0, new Rect(0, 0, 24, 22));
        this.sprites[1].setDepth(28671);
        // Marker rows are 33 pixels apart starting at y = 73, so rank 4 gives 205.
        this.sprites[1].setPosition(20, 73 + this.rank * 33);
        // In mode 2, or for rank 5 and above, the marker goes to x = 300, past the 240-pixel
        // background, so no row is marked.
        if (this.mode == 2 || this.rank >= 5) {
            this.sprites[1].setPosition(300, 0);
        }

        this.labels = new ScrollText[1];
        GameScreen2.fillTexts(this.labels);

        // The table is built in messages[2]: text 131 comes first, then for each row the rank 1 to
        // 5 at width 5, text 132, the score at width 6 and text 133.
        GameState.messages[2] = GameScreen2.getText(131);
        for (int i = 0; i < 5; i++) {
            GameState.messages[2] += TextUtil.formatNumber(i + 1, 5, false, true);
            GameState.messages[2] += GameScreen2.getText(132);
            GameState.messages[2] += TextUtil.formatNumber(GameState.highScores[i], 6, true, true);
            GameState.messages[2] += GameScreen2.getText(133);
        }

        // A full-width space is appended after the fifth row.
        GameState.messages[2] += "　";
        this.labels[0].setColor(8879214);
        // The 33-pixel line step equals the marker's 33-pixel row step.
        this.labels[0].setSpacing(12, 33);
        this.labels[0].setPosition(36, 24);
        this.labels[0].setDepth(28671);
        this.labels[0].setText(GameState.messages[2]);
        return true;
    }

    @Override
    public final void release() {
        // Both arrays are nulled here, so tick must not run after release.
        GameScreen2.releaseTexts(this.labels);
        this.labels = null;
        GameScreen2.releaseSprites(this.sprites);
        this.sprites = null;
    }

    @Override
    public final void tick() {
        this.tick = nextTick();

        // State 0 sets the labels and moves on when tick reads 3. State 1 waits for a key and
        // blinks the marker. State 2 clears a label and finishes.
        switch (getState()) {
        case 0:
            // Labels are set only on tick 0; other modes leave them unchanged.
            if (this.tick == 0) {
                switch (this.mode) {
                default:
                    break;

                case 0:
                case 1:
                    GameScreen2.setLabel(1, null);
                    GameScreen2.setLabel(0, "继续");
                    break;

                case 2:
                    GameScreen2.setLabel(1, "返回");
                    GameScreen2.setLabel(0, null);
                    break;
                }
            }

            if (this.tick == 3) {
                changeState(1);
            }
            break;

        case 1:
            // Any mode other than 0, 1 or 2 matches no key here, so the screen stays in state 1.
            if ((this.mode == 2 && GameScreen2.isKeyPressed(4194304)) || (this.mode == 1 && GameScreen2.isKeyPressed(2097152)) || (this.mode == 0 && GameScreen2.isKeyPressed(2097152)))
            {
                changeState(2);
            }
            // Blinks the marker: visible for ticks 0 and 1, hidden for 2 and 3, and so on.
            this.sprites[1].setVisible(this.tick / 2 % 2 == 0);
            break;

        case 2:
            // Label 1 is cleared before the screen finishes.
            if (this.tick == 2) {
                GameScreen2.setLabel(1, null);
                finish(0);
            }
            break;
        }
    }
}
