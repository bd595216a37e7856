import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * One MIDI track read from the JAR; sequence stays null when the file is missing.
 */
final class MidiTrack {
    public byte[] sequence;

    public MidiTrack(String resName, int id) {
        try {
            InputStream in = getClass().getResourceAsStream(resName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            sequence = out.toByteArray();
        } catch (Exception e) {
            sequence = null;
        }
    }
}
