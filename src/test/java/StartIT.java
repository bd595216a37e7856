import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Starts the built MIDlet JAR in MicroEmulator (headless), the way a phone loads it: the game's
 * classes and resources come from the JAR alone, through MicroEmulator's own class loader.
 */
public class StartIT {
    @Test
    public void theJarStartsAndTheGameThreadRuns() throws Exception {
        String jar = System.getProperty("midlet.jar");
        assertTrue("no JAR at " + jar, new File(jar).isFile());
        List<URL> emulator = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("microemu") || entry.contains("asm-")) {
                emulator.add(new File(entry).toURI().toURL());
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(output, true));
        ClassLoader loader = new URLClassLoader(emulator.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] { "--rms", "memory", "--resizableDevice", "240", "320", jar });
        Object midlet = null;
        for (long end = System.currentTimeMillis() + 20000; midlet == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        }
        assertTrue("MankeyMan did not start:\n" + output, midlet != null && midlet.getClass().getName().equals("MankeyMan"));
        Field frames = midlet.getClass().getClassLoader().loadClass("GameScreen2").getDeclaredField("frameCount");
        frames.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (frames.getInt(null) < 30 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.setOut(out);
        String text = GameHarness.withoutHostAudio(output.toString());
        out.print(output);
        assertTrue("the game thread ran " + frames.getInt(null) + " frames", frames.getInt(null) >= 30);
        assertTrue("the game printed:\n" + text, !text.contains("Exception") && !text.contains("Error:"));
    }
}
