import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting saves and a new start continues the saved game. Each start is its own JVM (one game a
 * JVM), and both use the same file record store under one user.home.
 */
public class ContinueIT {
    @Test
    public void aNewStartContinuesTheGameSavedOnQuit() throws Exception {
        File home = Files.createTempDirectory("continue").toFile();
        String quit = snapshotOf(runChild(ContinueIT.class, "playATurnAndQuit", home));
        String restart = snapshotOf(runChild(ContinueIT.class, "startAgain", home));
        assertEquals("the restarted game is not the one that was quit", quit, restart);
    }

    /** First start: a new game, one turn (its end is a checkpoint), then the player quits. */
    static void playATurnAndQuit() throws Exception {
        GameHarness.start("file");
        toMap();
        assertEquals("a new game", 0, GameHarness.read(BattleScene.class, "startMode"));
        GameScreen2.setSeed(7);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitUntil(() -> GameHarness.scene().getState() != 3, 5000);
        toMap();
        assertTrue("nothing may be stored before the quit", RecordStore.listRecordStores() == null);
        System.out.println("SNAPSHOT " + snapshot());
        MIDletBridge.getMIDletAccess((MIDlet) GameScreen2.midlet).destroyApp(true);
        GameHarness.assertClean();
    }

    /** Second start on the same store: the game goes on where it was quit. */
    static void startAgain() {
        GameHarness.start("file");
        assertEquals("the start did not continue the saved game", 1, GameHarness.read(BattleScene.class, "startMode"));
        toMap();
        System.out.println("SNAPSHOT " + snapshot());
        GameHarness.assertClean();
    }

    /**
     * The map (board with its calendar, and its 90 cells), the tribe's place on it, the roster and
     * its members. Member names are compared as the chars they are: the save keeps 16 bits.
     */
    static String snapshot() {
        PuzzleBoard board = (PuzzleBoard) GameHarness.read(BattleScene.class, "board");
        Squad roster = (Squad) GameHarness.read(BattleScene.class, "tribe");
        StringBuilder b = new StringBuilder("at " + GameState.tribePosition.x + "," + GameState.tribePosition.y);
        b.append(" board ").append(Arrays.toString(board.data));
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 9; column++) {
                b.append(" cell ").append(Arrays.toString(board.getCell(column, row).data));
            }
        }
        b.append(" roster ").append(Arrays.toString(roster.data));
        for (int i = 0; i < roster.data[9]; i++) {
            b.append(" member ").append(Arrays.toString(withNamesAsChars(roster.getUnit(i).data)));
        }
        return b.toString();
    }

    static int[] withNamesAsChars(int[] member) {
        int[] copy = member.clone();
        for (int i = 4; i < 8; i++) {
            copy[i] = (char) copy[i];
        }
        return copy;
    }

    /**
     * Presses FIRE through chief choice, script and turn messages until the map stays up, one
     * press every 20 frames: the end-of-turn report starts its slide-out again on each FIRE.
     */
    static void toMap() {
        for (int i = 0; i < 150; i++) {
            if (GameHarness.scene() != null && GameHarness.scene().getState() == 3) {
                GameHarness.waitFrames(10);
                if (GameHarness.scene().getState() == 3) {
                    return;
                }
            } else {
                GameHarness.press(GameHarness.FIRE);
                GameHarness.waitFrames(10);
            }
        }
        throw new AssertionError("the map never came back: state " + GameHarness.scene().getState() + ", keys "
                + GameHarness.label(0) + "|" + GameHarness.label(1) + "; output:\n" + GameHarness.output);
    }

    static String snapshotOf(String output) {
        for (String line : output.split("\n")) {
            if (line.startsWith("SNAPSHOT ")) {
                return line;
            }
        }
        throw new AssertionError("no snapshot in:\n" + output);
    }

    /**
     * Runs scenario (a static method of type) in a new JVM with user.home = home, and returns what
     * it printed; fails when it fails. The child runs the game from the class path, as the tests
     * do, so the game reads its /dcn.bin from there.
     */
    static String runChild(Class<?> type, String scenario, File home) throws Exception {
        File log = new File(home, scenario + ".log");
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                ContinueIT.class.getName(), type.getName(), scenario)
                .redirectErrorStream(true).redirectOutput(log).start();
        if (!child.waitFor(240, TimeUnit.SECONDS)) {
            child.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertEquals(scenario + " failed:\n" + GameHarness.withoutHostAudio(output), 0, child.isAlive() ? -1 : child.exitValue());
        return output;
    }

    /** The child's entry: args are the class and the scenario method. */
    public static void main(String[] args) {
        int code = 0;
        try {
            java.lang.reflect.Method scenario = Class.forName(args[0]).getDeclaredMethod(args[1]);
            scenario.setAccessible(true);
            scenario.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace(System.out);
            code = 1;
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            code = 1;
        }
        System.out.flush();
        System.exit(code);
    }

}
