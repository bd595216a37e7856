import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MankeyMan in MicroEmulator inside the test's JVM (one game a JVM: surefire forks per
 * class) and drives it as a player does: keys go to the canvas, the game thread does the rest.
 * Everything printed and every uncaught exception is kept, so a test can fail on them.
 */
final class GameHarness {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int STAR = '*';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int UP = '2';
    static final int DOWN = '8';

    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    static Throwable uncaught;

    private GameHarness() {
    }

    /** Starts the game with an empty in-memory record store and waits for its first frames. */
    static void start() {
        start("memory");
    }

    /**
     * Starts the game with the given record store ("memory", or "file", which MicroEmulator keeps
     * under user.home) and waits for its first frames.
     */
    static void start(String rms) {
        PrintStream both = new PrintStream(new Tee(System.out, output), true);
        System.setOut(both);
        System.setErr(both);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            uncaught = e;
            e.printStackTrace();
        });
        Headless.main(new String[] { "--appclassloader", "system", "--rms", rms,
                "--resizableDevice", "240", "320", "MankeyMan" });
        waitUntil(() -> LoadState.ready && frames() > 10, 20000);
    }

    /** Presses FIRE through a new game's choice of chief and its opening script, up to the map. */
    static void toTheMap() {
        pressUntil(FIRE, () -> scene().getState() == 3, 20);
    }

    static GameScreen2 canvas() {
        return (GameScreen2) Display.getDisplay(GameScreen2.midlet).getCurrent();
    }

    /** The live screen of the given class, or null. */
    static <T extends Screen> T screen(Class<T> type) {
        Screen[] screens = (Screen[]) read(GameScreen2.class, "screens");
        for (Screen s : screens) {
            if (s != null && type.isInstance(s) && s.isAlive()) {
                return type.cast(s);
            }
        }
        return null;
    }

    /** The main scene. */
    static BattleScene scene() {
        return screen(BattleScene.class);
    }

    /** The soft-key label (0 left, 1 right) as the canvas draws it. */
    static String label(int index) {
        return ((String[]) read(GameScreen2.class, "menuLabels"))[index];
    }

    /** Frames the game thread has run. */
    static int frames() {
        return (Integer) read(GameScreen2.class, "frameCount");
    }

    /** Holds the key for two frames, then lets it go for eight, about a player's pace. */
    static void press(int key) {
        canvas().keyPressed(key);
        waitFrames(2);
        canvas().keyReleased(key);
        waitFrames(8);
    }

    /**
     * Presses the key the MIDlet ends on, and does not release it: once the MIDlet has ended, the
     * game thread waits on a repaint of a canvas that is no longer shown, so no frame follows.
     */
    static void pressToEnd(int key) {
        canvas().keyPressed(key);
    }

    /** Whether MicroEmulator has dropped the game's MIDlet, as notifyDestroyed makes it. */
    static boolean midletEnded() {
        return MIDletBridge.getMIDletContext((MIDlet) GameScreen2.midlet) == null;
    }

    static void waitFrames(int n) {
        int end = frames() + n;
        waitUntil(() -> frames() >= end, 10000 + n * 200);
    }

    static void waitUntil(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; output:\n" + output);
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses key until the condition holds, once every few frames. */
    static void pressUntil(int key, Condition condition, int tries) {
        for (int i = 0; i < tries && !condition.holds(); i++) {
            press(key);
        }
        if (!condition.holds()) {
            throw new AssertionError("still waiting after " + tries + " presses; output:\n" + output);
        }
    }

    static Object read(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An instance field of an object of the game, declared in its class or a superclass. */
    static Object field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Fails when the game threw or printed an exception. */
    static void assertClean() {
        if (uncaught != null) {
            throw new AssertionError("uncaught exception", uncaught);
        }
        String text = withoutHostAudio(output.toString());
        if (text.contains("Exception") || text.contains("Error:")) {
            throw new AssertionError("the game printed:\n" + text);
        }
    }

    /**
     * Drops the stack traces MicroEmulator prints when the machine has no sound device to play
     * MIDI on; the game catches that failure and plays on in silence.
     */
    static String withoutHostAudio(String text) {
        StringBuilder kept = new StringBuilder();
        boolean skipping = false;
        for (String line : text.split("\n")) {
            if (line.startsWith("javax.sound.midi.MidiUnavailableException")) {
                skipping = true;
            } else if (skipping && (line.startsWith("\t") || line.startsWith("Caused by:"))) {
                continue;
            } else {
                skipping = false;
                kept.append(line).append('\n');
            }
        }
        return kept.toString();
    }

    interface Condition {
        boolean holds();
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
