/**
 * Builds a screen from five sprites and one text label, then reacts to input by screen state.
 * loadResources places a marker sprite on a row picked by rank and builds one text from five
 * entries of GameState.values, storing it in GameState.texts[2]. update reads tick once per
 * call and switches on getState(). State 0 sets soft keys by mode and opens dialog 1. State
 * 1 waits for a mode-specific key and blinks the marker. State 2 leaves for screen 0.
 * release frees both arrays, so update must not run after it.
 */
final class MenuScreen extends Screen {
    private Sprite[] sprites;
    private TextLabel[] labels;
    private int tick;
    private int mode;
    private int rank;

    public MenuScreen(int mode, int rank) {
        this.mode = mode;
        this.rank = rank;
    }

    public final boolean loadResources() {
        setFlags(1792);
        sprites = new Sprite[5];
        Platform.createAll(sprites);
        sprites[0].setColor(15854563);
        sprites[0].setSize(320, 240);
        sprites[0].setPosition(0, 0);
        sprites[0].setSpeed(28672);
        sprites[2].setFrame(42, 0);
        sprites[2].setPosition(268, 228);
        sprites[2].setSpeed(28671);
        sprites[3].setFrame(79, 1);
        sprites[3].setPosition(242, 228);
        sprites[3].setSpeed(28671);
        sprites[4].setFrame(90, 2);
        sprites[4].setPosition(216, 228);
        sprites[4].setSpeed(28671);
        sprites[1].setFrameRect(162, 0, new Rect(0, 0, 24, 22));
        sprites[1].setSpeed(28671);
        // Rows are 28 pixels apart starting at y 66, so rank 2 puts the marker at y 122.
        sprites[1].setPosition(40, 66 + rank * 28);
        // Mode 2, or rank 5 and above, moves the 24-pixel-wide marker to x -30, which is
        // fully left of the screen.
        if (mode == 2 || rank >= 5) {
            sprites[1].setPosition(-30, 35);
        }
        labels = new TextLabel[1];
        Platform.createAll(labels);
        // texts[2] is reset here before the appends, so loading the screen again does not stack a
        // second copy of the text.
        GameState.texts[2] = Platform.getString(131);
        // Each pass appends entry i + 1 formatted to width 5, a string, GameState.values[i]
        // formatted to width 6, and another string, so values needs at least five entries.
        for (int i = 0; i < 5; i++) {
            GameState.texts[2] += CharIndex.format(i + 1, 5, false, true);
            GameState.texts[2] += Platform.getString(132);
            GameState.texts[2] += CharIndex.format(GameState.values[i], 6, true, true);
            GameState.texts[2] += Platform.getString(133);
        }
        // A single ideographic space ends the text.
        GameState.texts[2] += "\u3000";
        labels[0].setColor(8879214);
        labels[0].setMargin(12, 28);
        labels[0].setPosition(56, 24);
        labels[0].setSpeed(28671);
        labels[0].setText(GameState.texts[2]);
        return true;
    }

    public final void release() {
        // Both arrays are nulled, so update in state 1 would throw on sprites[1] after release.
        Platform.destroy(labels);
        labels = null;
        Platform.destroy(sprites);
        sprites = null;
    }

    public final void update() {
        tick = readKeyCode();
        switch (getState()) {
            case 0:
                // Soft keys are set only when tick is 0. Modes 0 and 1 set only key 0,
                // mode 2 sets only key 1, and any other value leaves both unchanged.
                if (tick == 0) {
                    switch (mode) {
                        case 0:
                        case 1:
                            Platform.setSoftKey(1, null);
                            Platform.setSoftKey(0, "\u7ee7\u7eed");
                            break;
                        case 2:
                            Platform.setSoftKey(1, "\u8fd4\u56de");
                            Platform.setSoftKey(0, null);
                            break;
                        default:
                            break;
                    }
                }
                if (tick == 3) {
                    openDialog(1);
                    return;
                }
                break;
            case 1:
                // && binds tighter than ||. Mode 2 checks mask 4194304, modes 0 and 1
                // check 2097152, and other modes never open dialog 2.
                if (mode == 2 && Platform.isKeyPressed(4194304) || mode == 1 && Platform.isKeyPressed(2097152) || mode == 0 && Platform.isKeyPressed(2097152)) {
                    openDialog(2);
                }
                // The marker is shown when tick / 2 is even: 0 and 1 show it, 2 and 3 hide it,
                // and 4 shows it again.
                sprites[1].setVisible(tick / 2 % 2 == 0);
                return;
            case 2:
                if (tick == 2) {
                    // Clears the soft key that state 0 may have set before leaving the screen.
                    Platform.setSoftKey(1, null);
                    goToScreen(0);
                }
                break;
            default:
                break;
        }
    }
}
