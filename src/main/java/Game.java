import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Starts the game: shows the canvas, loads the save, the text table and the music, creates the
 * message box and the fader that every scene shares, adds the main scene (a saved game goes on,
 * otherwise a new one starts) and lets the game thread run.
 */
final class Game {
    private static final int[] MIDIS = { 0, 1, 2, 3 };

    public Game(GameMidlet midlet, GameScreen2 canvas) {
        Display.getDisplay(midlet).setCurrent(canvas);
        GameState.loadFromStore();
        GameScreen2.loadLevel(null, MIDIS, loadTexts("/text.txt"), null, true);
        GameState.messageBox = (MessageBox) GameScreen2.addScreen(new MessageBox());
        GameState.transition = (Transition) GameScreen2.addObject(new Transition());
        GameState.transition.setDepth(0);
        GameScreen2.addScreen(new BattleScene((GameState.flagBits & 1) != 0 ? 1 : 0));
        LoadState.soundDisabled = false;
        LoadState.ready = true;
    }

    /**
     * Reads the text table: one "id=text" line per text, in UTF-8.
     */
    private static Tag[] loadTexts(String name) {
        Vector tags = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(Game.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1 || line.length() > 0; c = reader.read()) {
                if (c == -1 || c == '\n') {
                    String text = line.toString();
                    int split = text.indexOf('=');
                    if (split > 0) {
                        tags.addElement(new Tag(Integer.parseInt(text.substring(0, split)), text.substring(split + 1)));
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
        }
        Tag[] table = new Tag[tags.size()];
        tags.copyInto(table);
        return table;
    }
}
