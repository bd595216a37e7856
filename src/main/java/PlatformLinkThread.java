import javax.microedition.midlet.MIDlet;

public final class PlatformLinkThread extends Thread {

    private boolean delayedCallback = false;

    public PlatformLinkThread(boolean delayed) {
        // the argument is ignored; the delayed callback is always enabled
        this.delayedCallback = true;
    }

    public final void run() {
        // Any exception, including an interrupted sleep, ends the thread silently without calling
        // quit.
        try {
            ((MIDlet) GameScreen2.INSTANCE).platformRequest("http://vendor.example");
            if (delayedCallback) {
                // Waits 1000 ms after platformRequest returns before calling quit.
                Thread.sleep(1000);
                GameScreen2.INSTANCE.quit();
            }
        } catch (Exception e) {
        }
    }
}
