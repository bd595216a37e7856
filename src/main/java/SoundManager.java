/*
 * All state is static, so every instance and the static methods share one player. play and stop
 * set the remembered slot and loop flag, and start builds a fresh Player from that slot's MIDI
 * bytes each time. init sets the listener that each new player gets.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one of GameScreen2's MIDI tracks at a time. pause stops the running track but remembers
 * it, so resume can start it again; stop also forgets it. Nothing plays while disabled.
 */
final class SoundManager {
    private static PlayerListener listener;
    private static Player player;
    private static int track = -1;
    private static boolean looping;
    private static boolean enabled = true;

    public static void init(PlayerListener playerListener) {
        listener = playerListener;
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static void pause() {
        close();
    }

    public static void resume() {
        if (player == null) {
            start();
        }
    }

    public void play(int slot, boolean loop) {
        close();
        track = slot;
        looping = loop;
        start();
    }

    public void stop() {
        close();
        track = -1;
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            close();
        }
    }

    private static void start() {
        MidiTrack midi = GameScreen2.getMidi(track);
        // Returns with player still null, so isPlaying reports false and a later resume tries
        // again.
        if (!enabled || midi == null || midi.sequence == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(midi.sequence), "audio/midi");
            player.addPlayerListener(listener);
            player.realize();
            if (looping) {
                // A loop count of -1 makes the player repeat the track without end.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // A failure at any step closes the half-built player, leaving player null.
            close();
        }
    }

    private static void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            // Cleared even when close throws, so resume sees no player and starts again.
            player = null;
        }
    }
}
