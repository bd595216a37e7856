/**
 * Set by Game once the start has loaded what the game needs; the game thread waits for ready.
 */
final class LoadState {
    public static boolean ready;
    public static boolean soundDisabled;
}
